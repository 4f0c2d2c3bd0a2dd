/*
 * Runs a stereo VR render loop that keeps a stack of scenes, a skybox and a gaze cursor. Show and
 * dismiss requests can come from any thread; they are queued under actionLock and applied at the
 * start of onNewFrame. onNewFrame also reads the head pose, turns screen taps and back presses
 * into cursor trigger presses, and advances animations and scene updates. onDrawEye then draws,
 * for each eye under sceneLock, the skybox, every stacked scene and finally the cursor. The skybox
 * and cursor hold GL resources, so they are built in onSurfaceCreated and freed in
 * onRendererShutdown, while pause and resume gate frame updates through the active flag.
 */
package in.bravebex.common.framework;

import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.animation.Interpolator;

import com.google.vr.sdk.base.Eye;
import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.base.HeadTransform;
import com.google.vr.sdk.base.Viewport;

import in.bravebex.common.components.SharedTexture;
import in.bravebex.common.components.SkyboxItem;
import in.bravebex.common.controls.Entity;
import in.bravebex.common.controls.SkyboxControl;
import in.bravebex.common.framework.animation.Animation;
import in.bravebex.common.framework.animation.Animator;
import in.bravebex.common.logging.IActionTracker;
import in.bravebex.common.opengl.GLUtils;
import in.bravebex.common.utils.HLog;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;

public class SceneManager implements GvrView.StereoRenderer
{
    private final static String logTag = SceneManager.class.getSimpleName();
    /**
     * Both locks are static, so they are shared by every SceneManager instance; actionLock guards
     * pendingActions, and sceneLock guards the scenes list while it is changed, drawn or updated.
     */
    private final static Object actionLock = new Object();
    private final static Object sceneLock = new Object();

    /**
     * Values for the clearStrategy argument of showSceneAt. Any other value, such as 1, removes
     * the tagged scene and those above it when the tag is found, and removes nothing when it is
     * not.
     */
    private static final int CLEAR_STRATEGY_ABOVE_TAG = 0;
    private static final int CLEAR_STRATEGY_INCLUDING_TAG = 2;

    /**
     * States of touchState. UPDATE holds the trigger down on every frame until a release arrives,
     * CLICK releases it once, and BACK presses and releases it within one frame; onNewFrame
     * consumes all of them.
     */
    private static final int TOUCH_IDLE = 0;
    private static final int TOUCH_PRESSED_UPDATE = 1;
    private static final int TOUCH_PRESSED_CLICK = 2;
    private static final int TOUCH_PRESSED_BACK = 3;

    @Nullable
    private ControllerEventsManager controllerEventsManager;
    /**
     * Scene stack in show order. The last element is the top and becomes currentScene once the
     * scene above it is dismissed; every scene in it is drawn and updated each frame, not only the
     * current one.
     */
    private final ArrayList<Scene> scenes = new ArrayList<>();
    /**
     * Container for pending actions (such as showing or dismissing scenes) to execute on the next onNewFrame call
     */
    private final ArrayList<ActionItem> pendingActions = new ArrayList<>();
    /**
     * Head pose matrix copied from the HeadTransform each frame; it is used for drawing and for
     * the cursor's pointer ray.
     */
    private final float[] headView = new float[16];
    /**
     * Scratch matrix reused for each eye's view and for the head-only view of the cursor and hover
     * picking, so each use overwrites the previous one.
     */
    private final float[] eyeViewMatrix = new float[16];
    private final float[] lookAtMatrix = new float[16];

    private Animator animator = null;
    private Scene currentScene = null;
    private long lastFrameTime = 0;
    /**
     * Filled by onNewFrame every frame. Element 1 is passed to scenes as their X offset when they
     * are shown, reactivated or updated, and getHeadEulerAngles returns this same array, so
     * callers see later frames' writes.
     */
    private float[] headEulerAngles = new float[3];
    /**
     * Kept so that a cursor created later still gets the value set through setCursorEyeSeparation.
     */
    private float cursorEyeSeparation = 0;

    private SkyboxControl skyboxControl = null;
    private SharedTexture skyboxTextureMain = new SharedTexture();
    private SharedTexture skyboxTextureSecondary = new SharedTexture();
    private SkyboxItem skyboxItem = null;
    private Cursor cursor = null;
    /**
     * Given to the cursor. Animations started through it are tagged with a "skybox_" prefix, so
     * cancelAnimations must be given the prefixed tag to stop them.
     */
    private ParentProvider parentProvider = new ParentProvider()
    {
        @Override
        public Animation startAnimation(final Animation animation, final Entity target, final String tag, final Interpolator interpolator) {
            return animate(animation, target, "skybox_" + tag, interpolator);
        }

        @Override
        public ResourcesManager getResourcesManager() {
            return resourcesManager;
        }
    };

    private ResourcesManager resourcesManager = null;
    private boolean active = false;
    /**
     * Set when onNewFrame runs while inactive, so that onDrawEye only clears the screen;
     * onFinishFrame resets it.
     */
    private boolean frameSkipped = false;
    private int touchState = 0;
    private final IActionTracker actionTracker;
    private final TouchManager touchManager;

    public SceneManager(final IActionTracker actionTracker) {
        this.actionTracker = actionTracker;
        touchManager = new TouchManager(this);
        // Fixed camera at (0, 0, -1) looking at the origin with up vector (0, -1, 0). It is
        // multiplied after the eye or head view to form the view matrix.
        Matrix.setLookAtM(lookAtMatrix, 0, 0.0f, 0.0f, -1.0f, 0.0f, 0.0f, 0.0f, 0.0f, -1.0f, 0.0f);
    }

    /**
     * Applied from onNewFrame for a queued show. It may first clear part of the stack by clearTag,
     * then deactivates the old top, and finally creates, pushes and activates the new scene as
     * currentScene. A null scene does nothing, even when a clearTag is given.
     */
    private void showInner(@Nullable final Scene scene, @Nullable final String clearTag, final int clearStrategy)
    {
        HLog.debug(logTag, "showInner: " + scene);


        if(scene != null) {
            // Example with stack [A, B tagged "x", C] and clearTag "x": CLEAR_STRATEGY_ABOVE_TAG
            // gives index 2 and removes C, while CLEAR_STRATEGY_INCLUDING_TAG keeps index 1 and
            // removes B and C. With no matching tag, the first removes nothing and the second
            // removes the whole stack.
            if(!TextUtils.isEmpty(clearTag)) {
                synchronized (sceneLock) {
                    int index = findSceneIndex(clearTag);

                    if(clearStrategy == CLEAR_STRATEGY_ABOVE_TAG && index >= 0) {
                        ++index;
                    } else if(clearStrategy == CLEAR_STRATEGY_INCLUDING_TAG && index < 0) {
                        index = 0;
                    }

                    if(index >= 0 && index < scenes.size()) {
                        // Removes from the top down so each index stays valid; started scenes are
                        // deactivated before they are destroyed.
                        for (int i = scenes.size() - 1; i >= index; i--) {
                            final Scene stackScene = scenes.remove(i);
                            if (stackScene.isStarted()) {
                                stackScene.onDeactivate();
                            }
                            stackScene.onDestroy();
                        }

                        // The old top was already deactivated and destroyed above, so clearing
                        // currentScene keeps it from being deactivated again below.
                        currentScene = null;
                    }
                }
            }

            // The previous top stays on the stack and is still drawn; it is only deactivated.
            if(currentScene != null) {
                currentScene.onDeactivate();
            }

            if(cursor != null) {
                cursor.reset();
            }

            touchManager.clearTouches();
            currentScene = scene;
            // onCreate runs before the scene is pushed, and onActivate runs only once the scene is
            // in the list and its X offset matches the current head angle.
            currentScene.onCreate();
            currentScene.setOffsetX(headEulerAngles[1]);

            synchronized (sceneLock) {
                scenes.add(scene);
            }

            currentScene.onActivate();

            // A tracking failure is only logged and does not undo the show.
            try {
                final Bundle args = scene.getArguments();
                actionTracker.trackAction("Scene_Show", args);
            } catch (final Exception e) {
                HLog.exception(logTag, e);
            }
        }
    }

    /**
     * Searches from the top, so with duplicate tags the highest match wins; returns -1 when
     * nothing matches. Both callers hold sceneLock.
     */
    private int findSceneIndex(@NonNull final String clearTag) {
        int index;
        for (index = scenes.size() - 1; index >= 0; index--) {
            if(clearTag.equals(scenes.get(index).getTag())) {
                break;
            }
        }
        return index;
    }

    /**
     * With a scene, removes only that scene, and if it was the top, resets the cursor and touches
     * and activates the next scene down. Without a scene, clears the stack by clearTag with the
     * same index rules as showInner and activates whatever remains on top. A scene that is not in
     * the stack is still deactivated and destroyed.
     */
    private void dismissSceneInner(@Nullable final Scene scene, @Nullable final String clearTag, final int clearStrategy)
    {
        HLog.debug(logTag, "dismissSceneInner: " + scene);

        if(scene != null) {
            final Bundle args = scene.getArguments();
            actionTracker.trackAction("Scene_Dismiss", args);

            synchronized (sceneLock) {
                if (scene.isStarted()) {
                    scene.onDeactivate();
                }

                scene.onDestroy();
                scenes.remove(scene);

                if(currentScene == scene) {
                    if(cursor != null) {
                        cursor.reset();
                    }

                    touchManager.clearTouches();

                    final int index = scenes.size();
                    if(index > 0) {
                        currentScene = scenes.get(index - 1);
                        currentScene.setOffsetX(headEulerAngles[1]);
                        currentScene.onActivate();
                    } else {
                        currentScene = null;
                    }
                }
            }
        } else if (!TextUtils.isEmpty(clearTag)) {
            synchronized (sceneLock) {
                int index = findSceneIndex(clearTag);

                if(clearStrategy == CLEAR_STRATEGY_ABOVE_TAG && index >= 0) {
                    ++index;
                } else if(clearStrategy == CLEAR_STRATEGY_INCLUDING_TAG && index < 0) {
                    index = 0;
                }

                if(index >= 0 && index < scenes.size()) {
                    for(int i = scenes.size() - 1; i >= index; i--) {
                        final Scene stackScene = scenes.remove(i);
                        if (stackScene.isStarted()) {
                            stackScene.onDeactivate();
                        }

                        stackScene.onDestroy();
                    }

                    if(cursor != null) {
                        cursor.reset();
                    }

                    touchManager.clearTouches();
                    // The remaining top becomes current and is activated at the current head
                    // angle; an empty stack leaves no current scene.
                    final int newIndex = scenes.size();
                    if(newIndex > 0) {
                        currentScene = scenes.get(newIndex - 1);
                        currentScene.setOffsetX(headEulerAngles[1]);
                        currentScene.onActivate();
                    } else {
                        currentScene = null;
                    }
                }
            }
        }
    }

    /**
     * Builds the skybox only once, drawing the two shared textures with a 0.6 grey tint. Its
     * animations go through animate with a "skybox_" tag prefix. It is called from
     * onSurfaceCreated and lazily from setSkybox.
     */
    private void createSkybox()
    {
        if(skyboxControl == null) {
            skyboxControl = new SkyboxControl();
            skyboxControl.setTextures(skyboxTextureMain, skyboxTextureSecondary);
            skyboxControl.setTint(0.6f, 0.6f, 0.6f);

            skyboxControl.setParentProvider(new ParentProvider() {
                @Override
                public Animation startAnimation(final Animation animation, final Entity target, final String tag, final Interpolator interpolator) {
                    return animate(animation, target, "skybox_" + tag, interpolator);
                }

                @Override
                public ResourcesManager getResourcesManager() {
                    return resourcesManager;
                }
            });

            skyboxControl.initialize();
        }
    }

    /**
     * Also releases the cursor, so the next onSurfaceCreated rebuilds both. The shared texture
     * objects are kept for reuse after their textures are deleted.
     */
    private void releaseSkybox() {
        if(skyboxControl != null) {
            skyboxControl.release();
        }
        skyboxControl = null;

        if(cursor != null) {
            cursor.release();
        }
        cursor = null;

        skyboxTextureMain.deleteTexture();
        skyboxTextureSecondary.deleteTexture();
    }

    /**
     * Applies the stored cursorEyeSeparation and controllerEventsManager, since either may have been set
     * before the cursor existed.
     */
    private void createCursor()
    {
        if(cursor == null) {
            cursor = new Cursor(resourcesManager, touchManager);
            cursor.setEyeSeparation(cursorEyeSeparation);
            cursor.setParentProvider(parentProvider);
            cursor.setPosZ(14.8f);
            cursor.initialize();
            cursor.setEventsManager(controllerEventsManager);
        }
    }

    /**
     * Creates the Animator on first use; its animations advance only in onNewFrame while the
     * manager is active.
     */
    public Animation animate(final Animation animation, final Entity target, final String tag, final Interpolator interpolator)
    {
        if(animator == null) {
            animator = new Animator();
        }

        return animator.startAnimation(animation, target, tag, interpolator);
    }

    public IActionTracker getActionTracker() {
        return actionTracker;
    }

    public void setCursorEyeSeparation(final float cursorEyeSeparation) {
        this.cursorEyeSeparation = cursorEyeSeparation;

        if(cursor != null) {
            cursor.setEyeSeparation(cursorEyeSeparation);
        }
    }

    /**
     * Fades the skybox in or out. A new item loads its images on a background thread and fades in
     * to alpha 1 once they are decoded. Passing null fades to 0 but keeps skyboxItem, and passing
     * the current item again re-applies alpha 1, or 0 if both are null. Nothing loads while
     * resourcesManager is null.
     */
    public void setSkybox(@Nullable final SkyboxItem skybox)
    {
        if(skyboxControl == null && skybox != null) {
            createSkybox();
        }

        if(skyboxControl != null) {
            if(skyboxItem != skybox) {
                if(skybox == null) {
                    skyboxControl.animateAlpha(0f);
                } else if(resourcesManager != null) {
                    skyboxItem = skybox;
                    skyboxControl.setSecondaryEnabled(skyboxItem.hasOverlay());

                    final Thread skyboxLoadThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A decoding failure is logged and skips the fade-in; an
                                // OutOfMemoryError only triggers a garbage collection request.
                                try {
                                    skyboxTextureMain.setBitmap(BitmapFactory.decodeResource(resourcesManager.getResources(), skybox.getImageRes()));

                                    if(skybox.hasOverlay()) {
                                        skyboxTextureSecondary.setBitmap(BitmapFactory.decodeResource(resourcesManager.getResources(), skybox.getOverlayRes()));
                                    }

                                    skyboxControl.animateAlpha(1f);
                                } catch (final Exception e) {
                                    HLog.error("load skybox", e.toString());
                                    e.printStackTrace();
                                }
                            } catch (final OutOfMemoryError e) {
                                System.gc();
                            }
                        }
                    });

                    skyboxLoadThread.start();
                }
            } else {
                skyboxControl.animateAlpha(skyboxItem != null ? 1f : 0f);
            }
        }
    }

    public void setControllerEventsManager(final ControllerEventsManager controllerEventsManager) {
        // Stored as well as forwarded, so that createCursor can apply it to a cursor built later.
        this.controllerEventsManager = controllerEventsManager;

        if(cursor != null) {
            cursor.setEventsManager(controllerEventsManager);
        }
    }

    public void setResourcesManager(final ResourcesManager resourcesManager) {
        this.resourcesManager = resourcesManager;
    }

    /**
     * Queues the scene untagged and with no clearing; it appears at the next onNewFrame.
     */
    public void showScene(@NonNull final Scene scene)
    {
        showSceneAt(scene, null, null, 0);
    }

    public void showSceneAt(@NonNull final Scene scene, @Nullable final String tag, @Nullable final String clearTag, final int clearStrategy)
    {
        // Only queues the request: the tag is set immediately, but the stack changes at the next
        // onNewFrame. clearTag and clearStrategy choose which existing scenes are removed first,
        // as traced in showInner.
        synchronized (actionLock) {
            HLog.debug(logTag, "show: " + scene);
            scene.setTag(tag);
            pendingActions.add(new ActionItem(ActionItem.SHOW_ACTION, scene, clearTag, clearStrategy));
        }
    }

    public void cancelAnimations(final String tag) {
        if(animator != null) {
            animator.stopAnimation(tag);
        }
    }

    /**
     * Records the tap for the next active frame. It is ignored while paused or when there is no
     * started current scene, and a press leaves the trigger held until a release arrives.
     */
    public void onTouchedScreen(final boolean pressedDown)
    {
        HLog.debug(logTag, "onTouchedScreen: " + pressedDown);

        if(active && currentScene != null && currentScene.isStarted()) {
            touchState = pressedDown ? TOUCH_PRESSED_UPDATE : TOUCH_PRESSED_CLICK;
        }
    }

    /**
     * Package-private; TouchManager reads it to route each touch to the top scene.
     */
    Scene getCurrentScene() {
        return currentScene;
    }

    /**
     * Dismisses the Scene.
     */
    public void dismissScene(final Scene scene) {
        // Deferred like showSceneAt, so the scene leaves the stack only at the next onNewFrame.
        synchronized (actionLock) {
            pendingActions.add(new ActionItem(ActionItem.DISMISS_ACTION, scene, null, 0));
        }
    }

    /**
     * Returns true when a back press was queued for the current scene, and onNewFrame turns it
     * into a trigger press and release in one frame. Returns false while paused or when there is
     * no started current scene.
     */
    public boolean handleBack() {
        boolean handled = false;

        if (active && currentScene != null && currentScene.isStarted()) {
            touchState = TOUCH_PRESSED_BACK;
            handled = true;
        }

        return handled;
    }

    public float[] getHeadEulerAngles() {
        return headEulerAngles;
    }

    /**
     * Runs immediately on the calling thread instead of through the pending queue, destroying
     * scenes from the top down; queued shows still apply afterwards.
     */
    public void removeAllScenes()
    {
        HLog.debug(logTag, "removeAllScenes: " + this);
        synchronized (sceneLock) {
            for(int i = scenes.size() - 1; i >= 0; i--) {
                final Scene scene = scenes.get(i);
                if (scene.isStarted()) {
                    scene.onDeactivate();
                }

                scene.onDestroy();
            }

            scenes.clear();
        }

        currentScene = null;
    }

    public void pause() {
        active = false;
    }

    public void resume() {
        active = true;
        // Reset so the first frame after resume only records the time and never reports the paused
        // interval as elapsed time.
        lastFrameTime = 0;
    }

    public boolean isActive() {
        return active;
    }

    public void updateScene() {
        if(currentScene != null) {
            currentScene.setOffsetX(headEulerAngles[1]);
        }
    }

    /**
     * Called once per eye after onNewFrame; on a skipped frame the eye shows only the black clear.
     */
    @Override
    public void onDrawEye(final Eye eye)
    {
        GLES20.glClearColor(0.f, 0.f, 0.f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        if(!frameSkipped) {
            Matrix.multiplyMM(eyeViewMatrix, 0, eye.getEyeView(), 0, lookAtMatrix, 0);
            // Near and far clip planes are 0.1 and 300.
            final float[] perspective = eye.getPerspective(0.1f, 300);

            GLES20.glBlendFunc(
                    GLES20.GL_SRC_ALPHA,
                    GLES20.GL_ONE_MINUS_SRC_ALPHA
            );
            GLES20.glEnable(GLES20.GL_BLEND);

            synchronized (sceneLock) {
                if (skyboxControl != null) {
                    skyboxControl.draw(eyeViewMatrix, headView, perspective);
                }

                // Scenes are drawn bottom to top with alpha blending, so the lower scenes show
                // behind the top one.
                for (final Scene scene : scenes) {
                    scene.draw(eyeViewMatrix, headView, perspective);
                }

                // The cursor is drawn last with depth testing off, so it stays on top. It uses the
                // head view instead of the eye view and is told whether this is the left eye.
                if (currentScene != null && cursor != null && currentScene.isTouchable()) {
                    GLES20.glDisable(GLES20.GL_DEPTH_TEST);
                    Matrix.multiplyMM(eyeViewMatrix, 0, headView, 0, lookAtMatrix, 0);

                    cursor.drawForEye(eye.getType() == Eye.Type.LEFT, eyeViewMatrix, headView, perspective);
                    GLES20.glEnable(GLES20.GL_DEPTH_TEST);
                }
            }

            GLES20.glUseProgram(0);
            GLES20.glDisable(GLES20.GL_BLEND);

            GLUtils.checkGlError("onDrawEye");
        }
    }

    @Override
    public void onFinishFrame(Viewport viewport) {
        frameSkipped = false;
        GLUtils.clearGlErrors();
    }

    /**
     * Per-frame update before drawing: reads the head pose, applies queued actions, then, while
     * active, advances animations, turns touchState into cursor trigger changes, updates hover,
     * and advances scene timing.
     */
    @Override
    public void onNewFrame(final HeadTransform headTransform)
    {
        headTransform.getHeadView(headView, 0);
        headTransform.getEulerAngles(headEulerAngles, 0);

        synchronized (actionLock) {
            // Copies and clears the queue, then applies the copy in queued order while still
            // holding actionLock, so showSceneAt and dismissScene calls from other threads wait
            // until it finishes.
            final ArrayList<ActionItem> actions = new ArrayList<>(pendingActions);
            pendingActions.clear();
            for (final ActionItem action : actions) {
                switch (action.actionType)
                {
                    case ActionItem.SHOW_ACTION:
                        showInner(action.scene, action.clearTag, action.clearStrategy);
                        break;
                    case ActionItem.DISMISS_ACTION:
                        dismissSceneInner(action.scene, action.clearTag, action.clearStrategy);
                        break;
                    default:
                        break;
                }
            }
        }

        if(currentScene != null) {
            // Runs even while paused, so the top scene keeps following the head.
            currentScene.applyTransform(headEulerAngles);
        }

        if(active) {
            frameSkipped = false;

            if (animator != null) {
                animator.updateAnimations();
            }

            final long currentTime = System.currentTimeMillis();
            // Skipped on the first active frame after start or resume, when there is no previous
            // time to measure from.
            if (lastFrameTime != 0) {
                if (touchState != TOUCH_IDLE) {
                    // A back press sends trigger down and up within one frame. UPDATE holds the
                    // trigger and stays set, while CLICK releases it and returns to idle.
                    if (touchState == TOUCH_PRESSED_BACK) {
                        cursor.setTriggerPressed(true);
                        cursor.setTriggerPressed(false);
                    } else {
                        cursor.setTriggerPressed(touchState == TOUCH_PRESSED_UPDATE);
                    }

                    if (touchState != TOUCH_PRESSED_UPDATE) {
                        touchState = TOUCH_IDLE;
                    }
                }

                // Holds milliseconds, the difference of two System.currentTimeMillis readings; for
                // example, frames at 1000 and 1016 give 16.
                final long elapsedTime = currentTime - lastFrameTime;
                cursor.update(elapsedTime);
                if (currentScene != null) {
                    // Picking uses the head view, so the pointer ray follows the head rather than
                    // either eye. Scenes are hit-tested whether or not they are interactive, and
                    // the flag is passed along.
                    Matrix.multiplyMM(eyeViewMatrix, 0, headView, 0, lookAtMatrix, 0);
                    cursor.setHoveredControl(currentScene.findTouchedControl(cursor.getPointerRay(eyeViewMatrix)), currentScene.isInteractive());
                } else {
                    cursor.setHoveredControl(null, false);
                }

                synchronized (sceneLock) {
                    for (final Scene scene : scenes) {
                        scene.update(elapsedTime);
                    }
                }
            }

            lastFrameTime = currentTime;
        } else {
            frameSkipped = true;
        }

        GLUtils.checkGlError("onNewFrame");
    }

    /**
     * Scenes stay on the stack. Only the top is deactivated, and the GL-backed skybox and cursor
     * are released, to be rebuilt and reactivated in onSurfaceCreated.
     */
    @Override
    public void onRendererShutdown() {
        HLog.debug(logTag, "onRendererShutdown");

        if(currentScene != null) {
            currentScene.onDeactivate();
        }

        if(cursor != null) {
            cursor.reset();
        }

        touchManager.clearTouches();
        releaseSkybox();

        GLUtils.checkGlError("onRendererShutdown");
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        HLog.debug(logTag, "onSurfaceChanged");

        GLUtils.checkGlError("onSurfaceChanged");
    }

    /**
     * Recreates the skybox and cursor for the new GL context and reactivates the scene that was on
     * top.
     */
    @Override
    public void onSurfaceCreated(EGLConfig eglConfig) {
        HLog.debug(logTag, "onSurfaceCreated");

        GLES20.glEnable(GLES20.GL_DEPTH_TEST);

        createSkybox();
        createCursor();

        if(currentScene != null) {
            currentScene.onActivate();
        }

        GLUtils.checkGlError("onSurfaceCreated");
    }

    /**
     * A queued show or dismiss request.
     */
    private static class ActionItem
    {
        public static final int SHOW_ACTION = 0;
        public static final int DISMISS_ACTION = 1;

        final int actionType;
        final Scene scene;
        final String clearTag;
        final int clearStrategy;

        ActionItem(final int actionType, @Nullable final Scene scene, @Nullable final String clearTag, final int clearStrategy)
        {
            this.actionType = actionType;
            this.scene = scene;
            this.clearTag = clearTag;
            this.clearStrategy = clearStrategy;
        }
    }
}
