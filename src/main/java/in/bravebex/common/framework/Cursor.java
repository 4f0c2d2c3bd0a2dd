/*
 * Draws a ring cursor for a head-mounted view and turns pointing into touch events. Each frame,
 * update polls a connected controller, turns its orientation quaternion into
 * controllerOrientation, and eases the ring between its idle and active look. setHoveredControl,
 * fed with the control under the pointer, runs a dwell timer that fills progressRing and then
 * fires a synthetic press and release. getPointerRay and drawForEye use controllerOrientation
 * while a controller is connected and fixed values otherwise. initialize must run before update,
 * because the focus easing writes to cursorRing.
 */
package in.bravebex.common.framework;

import android.opengl.Matrix;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.animation.DecelerateInterpolator;

import com.google.vr.sdk.controller.Controller;
import com.google.vr.sdk.controller.Orientation;

import in.bravebex.common.components.Ray;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.RingControl;

import java.util.Arrays;

class Cursor extends FrameLayout {
    private static final String TAG = Cursor.class.getSimpleName();

    /**
     * Single ray instance that getPointerRay overwrites and returns on every call, so every caller
     * shares it.
     */
    private final Ray pointerRay = new Ray(0, 0, 0, 0, 0, 1);
    /**
     * Homogeneous vector reused by getPointerRay; update also reads its first three components as
     * coordinates for controller button events.
     */
    private final float[] rayDirection = new float[4];

    private RingControl cursorRing = null;
    private RingControl progressRing = null;
    /**
     * Wall-clock millis when the current dwell began, or -1 when no dwell runs; setHoveredControl
     * treats values above zero as a running dwell.
     */
    private long hoverStartTime = -1L;
    private Control hoveredControl = null;
    private ControllerEventsManager eventsManager = null;
    /**
     * Wall-clock time of the last connected update, 0 until the first one; heldTime sums the
     * elapsed millis to pace button polling.
     */
    private long lastUpdateTime = 0;
    private long heldTime = 0;
    private boolean controllerWasActive = false;

    private float[] controllerOrientation = new float[16];
    private float[] defaultView = new float[16];
    private final float[] tempMatrix = new float[16];
    private final float[] tempMatrix2 = new float[16];
    private final float[] rightEyeOffset = new float[16];
    private final float[] leftEyeOffset = new float[16];

    private float eyeSeparation = 0f;

    /**
     * RGBA used at zero focus progress; activeColor is used at full progress and also colors
     * progressRing.
     */
    private float[] idleColor = new float[] {0.5f, 0.5f, 0.5f, 0.7f};
    private float[] activeColor = new float[] {0.97f, 0.55f, 0.13f, 1f};

    private float idleScale = 0.1f;
    private float activeScale = 0.4f;
    /**
     * Starts at -1 so the setFocusProgress(0) call in initialize differs from it and applies the
     * idle look.
     */
    private float progress = -1;
    private final boolean[] buttonStates;
    private final TouchListener touchListener;
    private final DecelerateInterpolator interpolator;

    Cursor(@NonNull final ResourcesManager resourcesManager, @NonNull TouchListener touchListener) {
        super(resourcesManager);
        interpolator = resourcesManager.getDecelerateInterpolator();
        // Indexed by the button ids 1 to 6 that update passes to dispatchButton; slot 0 is never
        // written there.
        buttonStates = new boolean[7];
        Arrays.fill(buttonStates, false);

        this.touchListener = touchListener;

        Matrix.setIdentityM(controllerOrientation, 0);
        Matrix.setIdentityM(defaultView, 0);
        // Fallback view for drawForEye without a controller: eye at z = -1 looking at the origin,
        // with up along negative y.
        Matrix.setLookAtM(defaultView, 0, 0f, 0f, -1f, 0f, 0f, 0f, 0f, -1f, 0f);
        Matrix.setIdentityM(rightEyeOffset, 0);
        // Eye offsets are pure x translations; with eyeSeparation 0 here both stay identity until
        // setEyeSeparation is called.
        Matrix.translateM(rightEyeOffset, 0, eyeSeparation, 0, 0);
        Matrix.setIdentityM(leftEyeOffset, 0);
        Matrix.translateM(leftEyeOffset, 0, -eyeSeparation, 0, 0);
    }

    private void startDwell() {
        hoverStartTime = System.currentTimeMillis();
        if (progressRing != null) {
            progressRing.setShown(true);
            progressRing.setProgress(0);
        }
    }

    private void cancelDwell() {
        hoverStartTime = -1L;
        if (progressRing != null) {
            progressRing.setProgress(0);
            progressRing.setShown(false);
        }
    }

    /**
     * Clears hoveredControl after copying it, so the next setHoveredControl call sees a change of
     * control and a new dwell starts over with the full delay.
     */
    private void triggerClick() {
        cancelDwell();
        float[] cursorPosition = getCursorPosition();
        final Control hoveredControl = this.hoveredControl;
        this.hoveredControl = null;

        // press followed by release of the trigger button
        touchListener.dispatch(TouchManager.CURSOR_POINTER_ID, TouchManager.ACTION_DOWN, cursorPosition[0], cursorPosition[1], cursorPosition[2], hoveredControl);
        touchListener.dispatch(TouchManager.CURSOR_POINTER_ID, TouchManager.ACTION_UP, cursorPosition[0], cursorPosition[1], cursorPosition[2], hoveredControl);
    }

    private float[] getCursorPosition() {
        float[] cursorPosition = new float[] {getPosX(), getPosY(), getPosZ(), 1f};
        // Transforms the local position with w = 1 by getMatrix(); the input is cloned because
        // multiplyMV needs separate input and output arrays.
        Matrix.multiplyMV(cursorPosition, 0, getMatrix(), 0, cursorPosition.clone(), 0);
        return cursorPosition;
    }

    private boolean isControllerConnected() {
        return eventsManager != null && eventsManager.isConnected();
    }

    private void dispatchButton(int id, boolean isPressed, float x, float y, float z) {
        // Dispatches on every call while pressed, so a held button repeats ACTION_DOWN at each
        // poll, but sends ACTION_UP only once, on the change from pressed to released.
        if (buttonStates[id] != isPressed || isPressed) {
            buttonStates[id] = isPressed;
            touchListener.dispatch(id, isPressed ? TouchManager.ACTION_DOWN : TouchManager.ACTION_UP, x, y, z, hoveredControl);
        }
    }

    /**
     * Values at or below 0 snap to the idle look and values at or above 1 snap to the active look.
     * In between, the decelerate interpolator shapes the blend of color, alpha and scale.
     */
    private void setFocusProgress(float value) {
        if (progress != value) {
            progress = value;

            if (progress <= 0) {
                cursorRing.setColor(idleColor[0], idleColor[1], idleColor[2]);
                cursorRing.setAlpha(idleColor[3]);
                cursorRing.setSize(idleScale, idleScale);
                cursorRing.setColor(idleColor[0], idleColor[1], idleColor[2]);
            } else if (progress >= 1) {
                cursorRing.setColor(activeColor[0], activeColor[1], activeColor[2]);
                cursorRing.setAlpha(activeColor[3]);
                cursorRing.setSize(activeScale, activeScale);
            } else {
                float factor = interpolator.getInterpolation(progress);

                float r = Utilities.remapValue(factor, 0, 1, idleColor[0], activeColor[0]);
                float g = Utilities.remapValue(factor, 0, 1, idleColor[1], activeColor[1]);
                float b = Utilities.remapValue(factor, 0, 1, idleColor[2], activeColor[2]);
                float a = Utilities.remapValue(factor, 0, 1, idleColor[3], activeColor[3]);

                float scale = Utilities.remapValue(factor, 0, 1, idleScale, activeScale);

                cursorRing.setColor(r, g, b);
                cursorRing.setAlpha(a);
                cursorRing.setSize(scale, scale);

            }
        }
    }

    /**
     * The point (0, 0, -1, 1) is carried through projectionView, the controller rotation and this
     * entity's matrix. Its transformed x, y and z become the first three values of pointerRay;
     * without a controller the ray gets fixed values.
     */
    public Ray getPointerRay(float[] projectionView) {
        rayDirection[0] = 0;
        rayDirection[1] = 0;
        rayDirection[3] = 1;

        if (isControllerConnected()) {
            rayDirection[2] = -1;

            Matrix.multiplyMM(tempMatrix2, 0, projectionView, 0, controllerOrientation, 0);
            Matrix.multiplyMM(tempMatrix, 0, tempMatrix2, 0, getMatrix(), 0);
            Matrix.multiplyMV(rayDirection, 0, tempMatrix, 0, rayDirection.clone(), 0);

            pointerRay.set(rayDirection[0], rayDirection[1], rayDirection[2], 0, 0, 0);
        } else {
            rayDirection[2] = 1;

            pointerRay.set(0, 0, -1, 0, 0, 0);
        }

        return pointerRay;
    }

    /**
     * Rebuilds both offsets from identity: the right eye moves +value along x and the left eye
     * moves -value.
     */
    public void setEyeSeparation(float value) {
        eyeSeparation = value;

        Matrix.setIdentityM(rightEyeOffset, 0);
        Matrix.translateM(rightEyeOffset, 0, eyeSeparation, 0, 0);
        Matrix.setIdentityM(leftEyeOffset, 0);
        Matrix.translateM(leftEyeOffset, 0, -eyeSeparation, 0, 0);
    }

    @Override
    public void update(long deltaTime) {
        super.update(deltaTime);

        if (isControllerConnected()) {
            final long currentTime = System.currentTimeMillis();
            final Controller controller = eventsManager.getController();
            // Polling starts on the second connected frame. lastUpdateTime survives a disconnect,
            // so after reconnecting the whole gap is added to heldTime and the first poll fires at
            // once.
            if (lastUpdateTime != 0) {
                heldTime += currentTime - lastUpdateTime;
                // Example: with 16 ms frames heldTime reaches 112 on the seventh frame, which
                // triggers a poll; it then restarts at 0 and drops the remainder.
                if (heldTime > 100) {
                    heldTime = 0;

                    float x = rayDirection[0];
                    float y = rayDirection[1];
                    float z = rayDirection[2];

                    // Button presses carry the last pointer direction as coordinates; the touchpad
                    // carries its touch x and y, with z set to 0.
                    dispatchButton(1, controller.clickButtonState, x, y, z);
                    dispatchButton(2, controller.appButtonState, x, y, z);
                    dispatchButton(3, controller.homeButtonState, x, y, z);
                    dispatchButton(4, controller.volumeUpButtonState, x, y, z);
                    dispatchButton(5, controller.volumeDownButtonState, x, y, z);
                    dispatchButton(6, controller.isTouching, controller.touch.x, controller.touch.y, 0);
                }
            }

            orientationToMatrix(controller.orientation, controllerOrientation);
            controllerWasActive = true;
            lastUpdateTime = currentTime;
        } else {
            // Orientation is reset to identity once on disconnect, so drawing and ray casting stop
            // using the last pose.
            if (controllerWasActive) {
                controllerWasActive = false;
                Matrix.setIdentityM(controllerOrientation, 0);
            }
        }

        // Progress moves by deltaTime/500 per call, toward 1 while something is hovered and toward
        // 0 otherwise. With deltaTime 16 each call changes it by 0.032, so a full change takes
        // about 32 calls.
        if (progress > 0 && hoveredControl == null) {
            setFocusProgress(Math.max(0, progress - deltaTime / 500f));
        } else if (progress < 1 && hoveredControl != null) {
            setFocusProgress(Math.min(1, progress + deltaTime / 500f));
        }
    }

    public void setHoveredControl(@Nullable Control control, boolean isTriggerPressed) {
        // Dwell clicking needs the trigger held, no controller connected, and a control that
        // requests focus.
        final boolean showProgress = isTriggerPressed && !isControllerConnected() && control != null && control.isFocusRequested();
        if (hoveredControl != control) {
            hoveredControl = control;

            if (hoveredControl == null) {
                cancelDwell();
            } else {
                if (showProgress) {
                    startDwell();
                } else {
                    cancelDwell();
                }
            }
        } else if (hoveredControl != null) {
            if (showProgress) {
                if (hoverStartTime > 0) {
                    // dwell starts after a 500 ms delay and clicks after another 1500 ms
                    final long dwellTime = System.currentTimeMillis() - hoverStartTime - 500L;
                    // Example: 1250 ms after startDwell, dwellTime is 750 and the ring shows 0.5;
                    // once more than 2000 ms have passed, triggerClick fires.
                    if (dwellTime > 1500L) {
                        triggerClick();
                    } else if (dwellTime > 0) {
                        progressRing.setProgress(dwellTime / 1500f);
                    }
                } else {
                    // hoverStartTime is -1 after an earlier cancel, so the timer restarts here.
                    startDwell();
                }
            } else {
                cancelDwell();
            }
        }
    }

    public void setEventsManager(ControllerEventsManager eventsManager) {
        this.eventsManager = eventsManager;
    }

    /**
     * With a controller the cursor uses parentMatrix rotated by the controller pose; without one,
     * parentMatrix is ignored and defaultView is used. The eye offset is the leftmost factor in
     * both cases.
     */
    public void drawForEye(boolean isRightEye, float[] parentMatrix, float[] projection, float[] viewProjection) {
        if (isControllerConnected()) {
            Matrix.multiplyMM(tempMatrix2, 0, isRightEye ? rightEyeOffset : leftEyeOffset, 0, parentMatrix, 0);
            Matrix.multiplyMM(tempMatrix, 0, tempMatrix2, 0, controllerOrientation, 0);

            super.draw(tempMatrix, projection, viewProjection);
        } else {
            Matrix.multiplyMM(tempMatrix, 0, isRightEye ? rightEyeOffset : leftEyeOffset, 0, defaultView, 0);

            super.draw(tempMatrix, projection, viewProjection);
        }
    }

    /**
     * Unit-quaternion to rotation conversion, written column-major as android.opengl.Matrix
     * expects, into the given 16-element array, which it returns. Negating y and z first reverses
     * the sense of rotation about those axes.
     */
    public float[] orientationToMatrix(Orientation orientation, float[] matrix) {
        float x = orientation.x;
        float y = -orientation.y;
        float z = -orientation.z;
        float w = orientation.w;

        float xx = x * x;
        float yy = y * y;
        float zz = z * z;
        float xw = x * w;
        float yw = y * w;
        float zw = z * w;
        float xy = x * y;
        float xz = x * z;
        float yz = y * z;

        matrix[0] = 1 - 2 * (yy + zz);
        matrix[1] = 2 * (xy + zw);
        matrix[2] = 2 * (xz - yw);
        matrix[3] = 0;

        matrix[4] = 2 * (xy - zw);
        matrix[5] = 1 - 2 * (xx + zz);
        matrix[6] = 2 * (yz + xw);
        matrix[7] = 0;

        matrix[8] = 2 * (xz + yw);
        matrix[9] = 2 * (yz - xw);
        matrix[10] = 1 - 2 * (xx + yy);
        matrix[11] = 0;

        matrix[12] = 0;
        matrix[13] = 0;
        matrix[14] = 0;
        matrix[15] = 1;

        return matrix;
    }

    @Override
    public void initialize() {
        super.initialize();

        // A full ring (progress 1) whose color, alpha and size setFocusProgress drives, so it must
        // exist before that call.
        cursorRing = new RingControl();
        cursorRing.setPivot(.5f, .5f);
        cursorRing.setBorder(0.05f, 0.03f);
        cursorRing.setSegmentCount(20);
        cursorRing.setProgress(1);

        setFocusProgress(0);
        addChild(cursorRing);

        progressRing = new RingControl();
        // The dwell ring is drawn at size 2 around the cursor ring, in the active color, and
        // starts empty.
        progressRing.setSize(2f, 2f);
        progressRing.setPivot(.5f, .5f);
        progressRing.setColor(activeColor[0], activeColor[1], activeColor[2]);
        progressRing.setProgress(0);
        addChild(progressRing);
    }

    @Override
    public void release() {
        // Drops the hovered control reference before the base class releases its children.
        hoveredControl = null;
        super.release();
    }

    public void setTriggerPressed(boolean pressed) {
        float[] cursorPosition = getCursorPosition();
        touchListener.dispatch(TouchManager.CURSOR_POINTER_ID, pressed ? TouchManager.ACTION_DOWN : TouchManager.ACTION_UP, cursorPosition[0], cursorPosition[1], cursorPosition[2], hoveredControl);

        // Releasing the trigger ends any dwell; a dwell is started only in setHoveredControl.
        if (!pressed) {
            cancelDwell();
        }
    }

    public void reset() {
        // Forgets all button states, so the next poll of a held button counts as a fresh press.
        Arrays.fill(buttonStates, false);
        hoveredControl = null;
        cancelDwell();
    }
}
