/*
 * Base for a textured quad drawn with OpenGL ES 2.0 that combines geometry buffers, ray hit
 * testing, focus, click and touch state, and animated alpha and scale. A ControlsGroup attaches
 * each control through a ParentProvider, which then supplies the parent matrix and alpha, the
 * animator and the resources. Without a provider, the control acts on its own values. draw builds
 * texture coordinates once and rebuilds vertices whenever the inherited visible flag is set, so
 * that flag serves as a geometry-dirty marker raised by invalidateGeometry. intersect and
 * getMatrix write into shared field arrays, so each call overwrites the previous result.
 */
package in.bravebex.common.controls;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.animation.BaseInterpolator;

import com.google.vr.sdk.base.sensors.internal.Vector3d;

import in.bravebex.common.components.Ray;
import in.bravebex.common.framework.GeometryHelpers;
import in.bravebex.common.framework.ParentProvider;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.TouchInfo;
import in.bravebex.common.framework.Utilities;
import in.bravebex.common.framework.animation.Animation;
import in.bravebex.common.framework.animation.Animator;
import in.bravebex.common.opengl.GLUtils;
import in.bravebex.common.utils.HLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public abstract class Control extends Entity {
    /**
     * Scratch arrays that intersect fills with the rectangle's origin, x-edge and y-edge corners
     * after the view and control transform; subclasses reuse them.
     */
    protected final float[] cornerOrigin = new float[4];
    protected final float[] cornerX = new float[4];
    protected final float[] cornerY = new float[4];
    /**
     * The transformed corners reduced to three components for the ray-rectangle helper.
     */
    protected final Vector3d worldOrigin = new Vector3d();
    protected final Vector3d worldX = new Vector3d();
    protected final Vector3d worldY = new Vector3d();
    /**
     * Result of intersect, reset to (0,0,-1) before each test and returned by reference, so
     * callers must copy it before the next hit test.
     */
    protected final Vector3d rayDirection = new Vector3d(0, 0, -1);
    protected long time = -1;
    /**
     * After intersect or a subclass draw, modelMatrix holds view times the control matrix, and
     * mvpMatrix is left for subclasses to add the projection.
     */
    protected float[] mvpMatrix = new float[16];
    protected float[] modelMatrix = new float[16];
    protected FloatBuffer vertexBuffer = null;
    protected FloatBuffer texCoordBuffer = null;
    /**
     * targetScale and alpha hold the last animation targets rather than the current values; the
     * animate methods compare against them so they do not restart a running animation toward the
     * same goal.
     */
    protected float targetScale = 1, alpha = 1;
    protected boolean enabled = true;
    protected boolean pressed = false;
    /**
     * When set, isShown also requires an effective alpha above zero.
     */
    protected boolean requiresAlpha = false;
    /**
     * -1 means no override, so focus follows pressed; 1 forces focus and 0 denies it.
     */
    protected int focusOverride = -1;
    protected boolean shown = true;
    /**
     * Cleared by the first draw once texture coordinates are built; nothing in this class sets it
     * back.
     */
    protected boolean needsLayout = true;
    /**
     * Stays -1 until createProgram runs; release deletes only positive handles and then resets to
     * -1.
     */
    protected int shaderProgram = -1;
    /**
     * Among focusable controls, a lower value sorts earlier; see compareDrawOrder.
     */
    protected int priority = 0;
    protected OnControlTouch touchListener = null;
    protected OnControlClick clickListener = null;
    protected OnControlFocus focusListener = null;
    protected ParentProvider parentProvider = null;
    /**
     * The matrix that getMatrix returns when a parent exists, overwritten on every call.
     */
    private float[] combinedMatrix = new float[16];
    private boolean focusable = true;

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void update(long time) {

    }

    public void setOnClickListener(OnControlClick clickListener) {
        // Registering a listener marks the control pressed, and clearing it unpresses it, which
        // drives isFocusRequested while no override is set.
        this.pressed = (clickListener != null);
        this.clickListener = clickListener;
    }

    public void setOnFocusListener(OnControlFocus focusListener) {
        this.focusListener = focusListener;
    }

    public void setOnTouchListener(OnControlTouch touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public float getProperty(String name) {
        float value;

        // Only "visible" is handled here, as 1 or 0 from isShown so that the parent and alpha
        // conditions count; other names go to Entity.
        switch (name) {
            case "visible":
                value =  isShown() ? 1 : 0;
                break;
            default:
                value =  super.getProperty(name);
        }

        return value;
    }

    public void setParentProvider(ParentProvider parentProvider) {
        this.parentProvider = parentProvider;
    }
    /**
     * Compiles both shaders through GLUtils and links them into one program; this needs a current
     * GL context, and callers look up locations on shaderProgram afterwards.
     */
    protected void createProgram(String vertexShader, String fragmentShader) {
        shaderProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(shaderProgram, GLUtils.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader));
        GLES20.glAttachShader(shaderProgram, GLUtils.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(shaderProgram);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void draw(float[] view, float[] model, float[] perspective) {
        if (needsLayout) {
            needsLayout = false;
            updateTexCoordBuffer();
        }

        // invalidateGeometry and subclass setters raise the inherited visible flag, and it is
        // lowered here before the vertex buffer is rebuilt from the current width and height.
        if (isVisible()) {
            setVisible(false);
            updateVertexBuffer();
        }
    }

    public boolean onTouch(@NonNull TouchInfo touchInfo, @Nullable Control control) {
        // Reports unhandled when no touch listener is set.
        return (touchListener != null) && touchListener.onTouch(touchInfo, control);
    }

    @Override
    public boolean setProperty(String name, float value) {
        // A positive value shows the control and zero or below hides it; the name is still
        // forwarded to Entity, whose result is returned.
        switch (name) {
            case "visible":
                setShown(value > 0);
                break;
        }

        return super.setProperty(name, value);
    }

    public boolean hitTest(@Nullable float[] view, Ray ray) {
        // Disabled, unfocusable or hidden controls and a missing view never hit; intersect starts
        // its result at z = -1, so a hit needs the helper to leave a non-negative z.
        return isEnabled() && isFocusable() && isShown() && (view != null) && (intersect(view, ray).z >= 0);
    }

    /**
     * Returns 1 when only this control is focusable, -1 when only the other is, and 0 when neither
     * is. Between focusable controls a lower priority gives 1, so priorities 0 and 2 give 1 for
     * the first; equal priorities compare Z positions.
     */
    public int compareDrawOrder(@NonNull Control other) {
        int result;
        if (!isFocusable() && !other.isFocusable()) {
            result = 0;
        } else if (isFocusable() && !other.isFocusable()) {
            result = 1;
        } else if (isFocusable()) {
            if (priority != other.priority) {
                result = priority < other.priority ? 1 : -1;
            } else {
                result = Float.compare(getPosZ(), other.getPosZ());
            }
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * Transforms the local corners (0,0), (width,0) and (0,height) by view times the control
     * matrix, then has GeometryHelpers intersect the ray with the rectangle they span, writing
     * into rayDirection.
     */
    public Vector3d intersect(@NonNull float[] view, Ray ray) {
        rayDirection.set(0, 0, -1);
        Matrix.multiplyMM(modelMatrix, 0, view, 0, getMatrix(), 0);
        float[] origin = new float[]{0, 0, 0, 1}, x = new float[]{getWidth(), 0, 0, 1}, y = new float[]{0, getHeight(), 0, 1};
        Matrix.multiplyMV(cornerOrigin, 0, modelMatrix, 0, origin, 0);
        Matrix.multiplyMV(cornerX, 0, modelMatrix, 0, x, 0);
        Matrix.multiplyMV(cornerY, 0, modelMatrix, 0, y, 0);
        worldOrigin.set(cornerOrigin[0], cornerOrigin[1], cornerOrigin[2]);
        worldX.set(cornerX[0], cornerX[1], cornerX[2]);
        worldY.set(cornerY[0], cornerY[1], cornerY[2]);
        GeometryHelpers.intersectRayRect(rayDirection, ray, worldOrigin, worldX, worldY);
        return rayDirection;
    }

    public void initialize() {

    }

    public void animateAlpha(float newTargetAlpha) {
        // The control's own alpha, without the parent factor that getAlpha applies.
        final float startAlpha = super.getAlpha();

        // Without a parent there is no animator, so the value is applied at once.
        if(parentProvider == null) {
            alpha = newTargetAlpha;
            HLog.debug("control", "can't start animation without parent: alpha = " + startAlpha + "  target: " + newTargetAlpha);
            setAlpha(newTargetAlpha);
            return;

        } else {
            // Keying by hashCode gives each control its own alpha animation slot in the parent's
            // animator.
            String propertyName = "alpha" + hashCode();
            Animator.AnimationItem animationItem = parentProvider.getAnimationItem(propertyName);

            // Returns without animating when alpha is already at the target; the alpha field is
            // left unchanged here.
            if (newTargetAlpha == startAlpha) {
                return;
            }

            // A new animation starts only for a new target or when no animation under this name is
            // running, so repeated calls with the same target do not restart it.
            if(alpha != newTargetAlpha || animationItem == null || animationItem.isFinished()) {
                alpha = newTargetAlpha;
                final float targetAlpha = newTargetAlpha;
                ResourcesManager resourcesManager = parentProvider.getResourcesManager();
                // Fading down uses the decelerate interpolator and fading up the accelerate one;
                // the interpolator is null when there is no resources manager.
                BaseInterpolator interpolator = resourcesManager == null ? null : startAlpha > newTargetAlpha ? resourcesManager.getDecelerateInterpolator() : resourcesManager.getAccelerateInterpolator();

                if (parentProvider.startAnimation(new Animation() {
                    private long duration;
                    float startValue = 0, change;

                    @Override
                    public long getDelay() {
                        return 0;
                    }

                    @Override
                    public void onStart(Entity sender) {
                        // The start value is read when the animation starts, and the duration
                        // scales with distance at 400 ms per unit, so fading from 1 to 0.25 takes
                        // 300 ms.
                        startValue = sender.getProperty("alpha");
                        change = Math.abs(startValue-targetAlpha);
                        duration = (long) (400f * change);
                    }

                    @Override
                    public void onUpdate(Entity sender, float progress) {
                        // Maps progress 0..1 linearly onto startValue..targetAlpha.
                        sender.setProperty("alpha", Utilities.remapValue(progress, 0, 1, startValue, targetAlpha));
                    }

                    @Override
                    public void onCancel(Entity sender) {

                    }

                    @Override
                    public int getRepeatCount() {
                        return 1;
                    }

                    @Override
                    public long getDuration() {
                        return duration;
                    }

                    @Override
                    public void onEnd(Entity sender) {

                    }
                }, this, propertyName, interpolator) == null) {
                    // If the parent refuses the animation, the target is applied immediately.
                    HLog.debug("control", "can't start animation");
                    setAlpha(targetAlpha);
                }
            }
        }
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setShown(boolean visible) {
        this.shown = visible;
    }

    public void updateVertexBuffer() {
        // Four corners in triangle-strip order (bottom-left, bottom-right, top-left, top-right),
        // in local units.
        float[] vertices = new float[]{
                0, 0, 0,
                getWidth(), 0, 0,
                0, getHeight(), 0,
                getWidth(), getHeight(), 0,
        };

        // GL reads from a direct buffer in native byte order; an existing one is cleared and
        // refilled, and rewinding to 0 lets GL start at the first vertex.
        if (vertexBuffer == null) {
            vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        } else {
            vertexBuffer.clear();
        }

        vertexBuffer.put(vertices);
        vertexBuffer.position(0);
    }

    public void release() {
        // Handles are positive once created, so the -1 default and a second release are both
        // skipped.
        if(shaderProgram > 0) {
            GLES20.glDeleteProgram(shaderProgram);
            shaderProgram = -1;
        }
    }

    public void animateScale(float newTargetScale) {
        String propertyName = "scale" + hashCode();
        Animator.AnimationItem animationItem = parentProvider == null ? null : parentProvider.getAnimationItem(propertyName);

        final float startScale = getScale();

        // Follows the same rule as animateAlpha: skip when already at the target, and start anew
        // only for a different target or when no scale animation is running; targetScale is
        // recorded even when applied directly.
        if(newTargetScale != startScale && (this.targetScale != newTargetScale || animationItem == null || animationItem.isFinished())) {

            this.targetScale = newTargetScale;

            if(parentProvider == null) {
                HLog.debug("control", "can't start animation without parent: scale = " + startScale + "  target: " + newTargetScale);
                setScale(newTargetScale);
            } else {

                final float scale = newTargetScale;
                ResourcesManager resourcesManager = parentProvider.getResourcesManager();
                BaseInterpolator interpolator = resourcesManager == null ? null : startScale > newTargetScale ? resourcesManager.getDecelerateInterpolator() : resourcesManager.getAccelerateInterpolator();

                if (parentProvider.startAnimation(new Animation() {
                    private long duration;
                    float startValue = 0, change;

                    @Override
                    public long getDelay() {
                        return 0;
                    }

                    @Override
                    public void onStart(Entity sender) {
                        startValue = sender.getProperty("scale");
                        change = Math.abs(startValue - scale);
                        // Runs 400 ms per unit of scale change, so going from 1 to 1.5 takes 200
                        // ms.
                        duration = (long) (400f * change);
                    }


                    @Override
                    public void onUpdate(Entity sender, float progress) {
                        sender.setProperty("scale", Utilities.remapValue(progress, 0, 1, startValue, scale));
                    }

                    @Override
                    public void onCancel(Entity sender) {

                    }

                    @Override
                    public int getRepeatCount() {
                        return 1;
                    }

                    @Override
                    public long getDuration() {
                        return duration;
                    }

                    @Override
                    public void onEnd(Entity sender) {

                    }
                }, this, propertyName, interpolator) == null) {
                    HLog.debug("control", "can't start animation");
                    setScale(newTargetScale);
                }
            }
        }
    }

    public void setRequiresAlpha(boolean requiresAlpha) {
        this.requiresAlpha = requiresAlpha;
    }

    public void notifyFocus() {
        // Focus and blur events are delivered only while the control is shown.
        if (isShown() && focusListener != null) {
            focusListener.onFocus(this);
        }
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        // Keeps the target field in step, so a later animateAlpha treats this value as the current
        // goal.
        this.alpha = alpha;
    }

    public void setPressed(boolean pressed) {
        // Pressed can be true only while a click listener exists.
        this.pressed = pressed && (clickListener != null);
    }

    public void notifyBlur() {
        if (isShown() && focusListener != null) {
            focusListener.onBlur(this);
        }
    }

    public void setFocusOverride(boolean override) {
        // Only 1 or 0 can be set here, so once this is called, focus no longer follows pressed.
        this.focusOverride = override ? 1 : 0;
    }

    public boolean isPressed() {
        return pressed;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public float getAlpha() {
        // Multiplies in the parent's alpha, so an own alpha of 0.5 under a parent at 0.8 gives
        // 0.4.
        return parentProvider == null ? super.getAlpha() : (parentProvider.getAlpha() * super.getAlpha());
    }

    public float getTargetAlpha() {
        return alpha;
    }

    public float getCurrentAlpha() {
        return getAlpha();
    }

    public void invalidateGeometry() {
        // Raises the flag that makes the next draw rebuild the vertex buffer.
        setVisible(true);
    }

    public void updateTexCoordBuffer() {
        // UVs in the same corner order as updateVertexBuffer, so (0,0) maps to the local origin
        // corner.
        float[] texturesInfo = new float[]{
                0, 0,
                1, 0,
                0, 1,
                1, 1
        };

        if (texCoordBuffer == null) {
            texCoordBuffer = ByteBuffer.allocateDirect(texturesInfo.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        } else {
            texCoordBuffer.clear();
        }

        texCoordBuffer.put(texturesInfo);
        texCoordBuffer.position(0);
    }

    public boolean isShown() {
        // Needs the shown flag, a positive effective alpha when requiresAlpha is set, and either
        // no parent or a parent that reports itself as root.
        return shown && (!requiresAlpha || (getAlpha() > 0)) && (parentProvider == null || parentProvider.isRoot());
    }



    @Override
    public float[] getMatrix() {
        float[] matrix;
        if (parentProvider == null) {
            matrix = super.getMatrix();
        } else {
            // The parent matrix goes on the left, so the control's own transform applies first and
            // the parent's after it.
            Matrix.multiplyMM(combinedMatrix, 0, parentProvider.getMatrix(), 0, super.getMatrix(), 0);
            matrix = combinedMatrix;
        }
        return matrix;
    }

    public Vector3d getRayDirection() {
        return rayDirection;
    }

    public void notifyClick() {
        if (clickListener != null) {
            clickListener.onClick(this);
        }
    }

    public boolean isFocusable() {
        return focusable;
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public boolean isFocusRequested() {
        // Without an override, focus follows pressed, which in turn needs a click listener.
        return (focusOverride == 1) || ((focusOverride == -1) && pressed);
    }

    public long getTime() {
        return time;
    }

    public Control asControl() {
        return this;
    }
}
