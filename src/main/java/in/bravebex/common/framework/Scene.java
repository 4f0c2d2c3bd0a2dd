/*
 * A group of controls that acts as one screen and can host stacked dialogue scenes. Dialogues wait
 * in a FIFO queue and only the front one is live. While it is live, drawing, updating, touch,
 * clicks, hit testing, interactivity and transforms are forwarded to it, and the host animates to
 * its background distance and alpha. A dialogue's goBack calls the host's onShow, which destroys
 * that dialogue and brings in the next one, or returns the host to its default distance and alpha.
 * Each frame, applyTransform turns three angles from the incoming array into damped, wrapped
 * offsets that tilt the scene through its pre-rotation getters.
 */
package in.bravebex.common.framework;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import in.bravebex.common.components.Ray;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.ControlsGroup;
import in.bravebex.common.controls.Entity;
import in.bravebex.common.framework.animation.Animation;
import in.bravebex.common.opengl.GLUtils;
import in.bravebex.common.utils.Constants;
import in.bravebex.common.utils.HLog;

import java.util.ArrayList;

public class Scene extends ControlsGroup {
    private static final String TAG = Scene.class.getSimpleName();

    /**
     * Target z positions: the default one on show and activation, the background one while a
     * dialogue is live.
     */
    private float defaultDistance = Constants.DEFAULT_DISTANCE;
    private float backgroundDistance = Constants.DIALOGUE_BACKGROUND_DISTANCE;
    private float defaultAlpha = 1f;
    private float backgroundAlpha = 0.3f;

    /**
     * Set only by onActivate and onDeactivate. While false, nothing is drawn and no control can be
     * hit.
     */
    private boolean running = false;
    private boolean interactive = true;
    private boolean active = true;

    private Bundle arguments;

    private boolean inputEnabled = true;

    private Scene parentScene = null;
    private DialogueScene dialogue = null;
    /**
     * Created on the first showDialogue. Scenes waiting here have not had onCreate called yet;
     * that happens when they are dequeued.
     */
    private ArrayList<DialogueScene> dialogueQueue = null;
    /**
     * Angle difference captured in onDeactivate and subtracted from offsetX on the next
     * onActivate.
     */
    private float resumeOffset = 0f;

    // a damping equal to a full turn disables following that axis
    private float dampingX = FULL_TURN;
    private float dampingY = FULL_TURN;
    private float dampingZ = FULL_TURN;

    /**
     * Degree forms of the offsets, applied in the pre-rotation getters. shiftX follows offsetY and
     * shiftY follows offsetX.
     */
    private float shiftX = 0f;
    private float offsetY = 0f;
    private float offsetX = 0f;
    private float offsetZ = 0;
    private float shiftY = 0f;
    private float shiftZ = 0f;
    @Nullable
    private String tag = null;

    public Scene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    /**
     * Index 0 of the array drives offsetY, index 1 offsetX and index 2 offsetZ. With a dialogue
     * present, the offsets are copied from it so host and dialogue tilt together. Otherwise each
     * axis whose damping is below FULL_TURN either snaps to the new angle (damping 0) or moves by
     * the step GLUtils.dampAngle returns.
     */
    private void updateOffsets(float[] matrix, Scene dialogueScene) {
        setModelMatrix(matrix);

        float prevOffsetY = offsetY;
        float prevOffsetX = offsetX;
        float prevOffsetZ = offsetZ;

        if (dialogueScene != null) {
            offsetY = dialogueScene.getOffsetY();
            offsetX = dialogueScene.getOffsetX();
            offsetZ = dialogueScene.getOffsetZ();
        } else {
            if (dampingX < FULL_TURN) {
                if (dampingX == 0) {
                    offsetY = matrix[0];
                } else {
                    offsetY += GLUtils.dampAngle(offsetY, matrix[0], dampingX);
                }

                // Wraps into [0, FULL_TURN): FULL_TURN plus a becomes a, and minus a becomes
                // FULL_TURN minus a. The other two axes are wrapped the same way.
                while (offsetY >= FULL_TURN) {
                    offsetY -= FULL_TURN;
                }
                while (offsetY < 0f) {
                    offsetY += FULL_TURN;
                }
            }

            if (dampingY < FULL_TURN) {
                if (dampingY == 0) {
                    offsetX = matrix[1];
                } else {
                    offsetX += GLUtils.dampAngle(offsetX, matrix[1], dampingY);
                }

                while (offsetX >= FULL_TURN) {
                    offsetX -= FULL_TURN;
                }
                while (offsetX < 0f) {
                    offsetX += FULL_TURN;
                }
            }

            if (dampingZ < FULL_TURN) {
                if (dampingZ == 0) {
                    offsetZ = matrix[2];
                } else {
                    offsetZ += GLUtils.dampAngle(offsetZ, matrix[2], dampingZ);
                }

                while (offsetZ >= FULL_TURN) {
                    offsetZ -= FULL_TURN;
                }
                while (offsetZ < 0f) {
                    offsetZ += FULL_TURN;
                }
            }
        }

        // Shifts are recomputed and the scene is marked dirty only when some offset changed, so
        // unchanged input leaves the dirty flag alone.
        if (prevOffsetY != offsetY || prevOffsetX != offsetX || prevOffsetZ != offsetZ) {
            shiftX = toDegrees(offsetY);
            shiftY = toDegrees(offsetX);
            shiftZ = toDegrees(offsetZ);

            setDirty(true);
        }

        // The change hooks fire only when the scene follows the input itself, never while copying
        // from a dialogue. Each hook gets the delta Utilities.nearestAngle returns for the old and
        // new value.
        if (dialogueScene == null) {
            if (prevOffsetX != offsetX) {
                final float delta = Utilities.nearestAngle(prevOffsetX, offsetX);
                onOffsetXChanged(delta);
            }
            if (prevOffsetY != offsetY) {
                final float delta = Utilities.nearestAngle(prevOffsetY, offsetY);
                onOffsetYChanged(delta);
            }
            if (prevOffsetZ != offsetZ) {
                final float delta = Utilities.nearestAngle(prevOffsetZ, offsetZ);
                onOffsetZChanged(delta);
            }
        }
    }

    /**
     * Pre-rotations report the stored value plus the shift for X and minus it for Y and Z. The
     * setters store values without the shift, so what a getter returns differs from what was set.
     */
    @Override
        public float getPreRotateX() {
            return super.getPreRotateX() + shiftX;
        }

        @Override
        public float getPreRotateY() {
            return super.getPreRotateY() - shiftY;
        }

        @Override
        public float getPreRotateZ() {
            return super.getPreRotateZ() - shiftZ;
        }

    @Nullable
    public String getTag() {
        return tag;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Package-private. It stays true for an inactive host while its dialogue's scene is active.
     */
    boolean isTouchable() {
        return isActive() || (dialogue != null && dialogue.scene.isActive());
    }

    public boolean isInputEnabled() {
        return inputEnabled;
    }

    /**
     * Hook that returns null here. A subclass that returns a scene gets it shown as a non-blocking
     * dialogue from onCreate.
     */
    public Scene getNextScene() {
        return null;
    }

    /**
     * Background scenes skip startNextScene in onCreate.
     */
    public boolean isBackgroundScene() {
        return false;
    }

    public void startNextScene() {
        Scene nextScene = getNextScene();

        if (nextScene != null) {
            showDialogue(nextScene, false);
        }
    }

    /**
     * Called on the host when its dialogue goes back. The current dialogue is deactivated and
     * destroyed first so that showNextDialogue can take the next one. With an empty queue, the
     * host animates to its default distance and alpha.
     */
    protected void onShow() {
        detachDialogue();

        if (!showNextDialogue()) {
            animateDistance(defaultDistance, defaultAlpha);
        }
    }

    protected void detachDialogue() {
        if (dialogue != null) {
            dialogue.scene.onDeactivate();
            dialogue.scene.onDestroy();
            dialogue = null;
        }
    }

    /**
     * A dialogue scene has its host as parent, so this hands control back to the host. A scene
     * with no parent asks the SceneManager to dismiss it.
     */
    public void goBack() {
        if (parentScene != null) {
            parentScene.onShow();
        } else {
            sceneManager.dismissScene(this);
        }
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public float getOffsetZ() {
        return offsetZ;
    }

    /**
     * Returns null when not running, without a view matrix, or when the scene is inactive or input
     * is disabled. A live dialogue takes over hit testing entirely.
     */
    protected Control findTouchedControl(@NonNull Ray ray) {
        Control control = null;

        if (isStarted()) {
            final float[] matrix = getViewMatrix();
            if (matrix != null) {
                if (dialogue != null) {
                    control = dialogue.scene.findTouchedControl(ray);
                } else if (isActive() && isInputEnabled()) {
                    final int controlCount = getControlCount();
                    // Walks from the last control to the first: with 3 controls, i = 0 reads index
                    // 2. The first hit in that order is returned, but every control is still
                    // visited, so each hit control gets focus and each missed one gets blur.
                    for (int i = 0; i < controlCount; i++) {
                        final Control controlItem = getControl(controlCount - i - 1);
                        if (controlItem.hitTest(matrix, ray)) {
                            if (control == null) {
                                control = controlItem.asControl();
                            }
                            controlItem.notifyFocus();
                        } else {
                            controlItem.notifyBlur();
                        }
                    }
                }
            }
        }

        return control;
    }

    public void setDefaultDistance(float defaultDistance) {
        this.defaultDistance = defaultDistance;
    }

    @Override
    public void update(long time) {
        // The host updates before its dialogue.
        super.update(time);

        if (dialogue != null) {
            dialogue.scene.update(time);
        }
    }

    public void setParentScene(Scene parentScene) {
        this.parentScene = parentScene;
    }

    /**
     * Null is ignored. The dialogue's parent is set to this scene so its goBack reaches onShow
     * here. It is shown at once only when no dialogue is live; otherwise it waits its turn in the
     * queue.
     */
    public void showDialogue(Scene dialogueScene, boolean blocking) {
        if (dialogueScene != null) {
            if (dialogueQueue == null) {
                dialogueQueue = new ArrayList<DialogueScene>();
            }

            dialogueScene.setParentScene(this);
            dialogueQueue.add(new DialogueScene(dialogueScene, blocking));

            if (dialogue == null) {
                showNextDialogue();
            }
        }
    }

    public void setInteractive(boolean interactive_) {
        interactive = interactive_;
    }

    @Override
    public void draw(float[] matrix, float[] projection, float[] depthBias) {
        // Nothing draws while not running. A blocking dialogue hides the host, while a
        // non-blocking one is drawn after the host with the same matrices.
        if (running) {
            if (dialogue == null || !dialogue.blocking) {
                super.draw(matrix, projection, depthBias);
            }

            if (dialogue != null) {
                dialogue.scene.draw(matrix, projection, depthBias);
            }
        }
    }

    /**
     * A live dialogue handles the touch. Otherwise, and only when some control was hit, the touch
     * goes to the control recorded in the TouchInfo. touchedControl is passed along but is not
     * itself the receiver.
     */
    public boolean onTouch(@NonNull TouchInfo ti, @Nullable Control touchedControl) {
        boolean result = false;

        if (dialogue != null) {
            result = dialogue.scene.onTouch(ti, touchedControl);
        } else {
            if (touchedControl != null) {
                final Control targetControl = ti.getControl();
                if (targetControl != null) {
                    result = targetControl.onTouch(ti, touchedControl);
                }
            }
        }

        return result;
    }

    public boolean isStarted() {
        return running;
    }

    public boolean isInteractive() {
        return dialogue != null ? dialogue.scene.isInteractive() : interactive;
    }

    public boolean hasDialogue() {
        return dialogue != null;
    }

    /**
     * Created lazily and seeded with SceneId set to the runtime class's simple name, so each
     * subclass gets its own id.
     */
    public Bundle getArguments() {
        if (arguments == null) {
            arguments = new Bundle();
            arguments.putString("SceneId", getClass().getSimpleName());
        }
        return arguments;
    }

    public void setBackgroundDistance(float backgroundDistance) {
        this.backgroundDistance = backgroundDistance;
    }

    /** The alpha under a dialogue. */
    public void setBackgroundAlpha(float backgroundAlpha) {
        this.backgroundAlpha = backgroundAlpha;
    }

    /** The alpha when shown. */
    public void setDefaultAlpha(float defaultAlpha) {
        this.defaultAlpha = defaultAlpha;
    }

    /**
     * Goes through the SceneManager as a separate scene, not through this scene's dialogue queue.
     */
    public void pushScene(@NonNull Scene scene) {
        final SceneManager sceneManager = getSceneManager();
        sceneManager.showScene(scene);
    }

    /**
     * The dialogue is transformed before the host's offsets are updated, so updateOffsets copies
     * the dialogue's fresh offsets.
     */
    protected void applyTransform(float[] matrix) {
        setModelMatrix(matrix);

        if (dialogue != null) {
            dialogue.scene.applyTransform(matrix);

            updateOffsets(matrix, dialogue.scene);
        } else {
            updateOffsets(matrix, null);
        }
    }

    /**
     * Does nothing when alpha already equals the target. Start alpha and duration are read when
     * the animation starts, at 400 per unit of alpha: fading from 1.0 to 0.3 lasts 280. Fading
     * down uses the decelerate interpolator, fading up the accelerate one.
     */
    public void animateAlpha(final float targetAlpha) {
        if (targetAlpha != getAlpha()) {
            sceneManager.animate(new Animation() {
                        float startAlpha = 0f;
                        private long duration;

                        @Override
                        public long getDelay() {
                            return 0;
                        }

                        @Override
                        public void onStart(Entity entity) {
                            startAlpha = entity.getProperty("alpha");
                            duration = (long) (Math.abs(startAlpha - targetAlpha) * 400f);
                        }

                        @Override
                        public void onUpdate(Entity entity, float time) {
                            entity.setProperty("alpha", Utilities.remapValue(time, 0, 1, startAlpha, targetAlpha));
                        }

                        @Override
                        public int getRepeatCount() {
                            return 1;
                        }

                        @Override
                        public void onEnd(Entity entity) {

                        }

                        @Override
                        public long getDuration() {
                            return duration;
                        }

                        @Override
                        public void onCancel(Entity entity) {

                        }
                    }, this, "alpha" + hashCode(),
                    (getAlpha() > targetAlpha ? resourcesManager.getDecelerateInterpolator() : resourcesManager.getAccelerateInterpolator()));
        }
    }

    /**
     * A live dialogue receives the click. Otherwise only a pressed control is notified, and the
     * result says whether one was.
     */
    public boolean dispatchClick(@Nullable Control touchedControl) {
        boolean clicked = false;
        if (dialogue != null) {
            clicked = dialogue.scene.dispatchClick(touchedControl);
        } else if (touchedControl != null && touchedControl.isPressed()) {
            touchedControl.notifyClick();
            clicked = true;
        }
        return clicked;
    }

    /**
     * Sets the angle directly, skipping damping, wrapping and the change hooks, and updates shiftY
     * to match.
     */
    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
        shiftY = toDegrees(this.offsetX);

        setDirty(true);
    }

    public void setTag(@Nullable String tag) {
        this.tag = tag;
    }

    /**
     * Interactivity starts from the auto-click preference.
     */
    public void onCreate() {
        HLog.debug(TAG, "onCreate: " + this);
        interactive = resourcesManager.isAutoClickEnabled();

        if (!isBackgroundScene()) {
            startNextScene();
        }
    }

    /**
     * Queued dialogues are dropped without onDestroy. They were never created, because onCreate
     * runs only when a dialogue is dequeued.
     */
    public void onDestroy() {
        HLog.debug(TAG, "onDestroy");

        clearControls();
        detachDialogue();

        if (dialogueQueue != null) {
            dialogueQueue = null;
        }
    }

    protected void onOffsetXChanged(float delta) {
    }

    /**
     * Snaps to defaultDistance without animation and undoes the angle difference recorded at
     * deactivation. It then reactivates a live dialogue and pushes this scene back behind it.
     */
    public void onActivate() {
        setPosZ(defaultDistance);

        if (resumeOffset != 0f) {
            setOffsetX(getOffsetX() - resumeOffset);
        }

        running = true;
        interactive = resourcesManager.isAutoClickEnabled();
        updateDialogue();
    }

    protected void onOffsetYChanged(float delta) {
    }

    /**
     * The dialogue is deactivated first. resumeOffset keeps the difference Utilities.nearestAngle
     * gives between offsetX and index 1 of the latest model matrix, for onActivate to subtract.
     */
    public void onDeactivate() {
        if (dialogue != null) {
            dialogue.scene.onDeactivate();
        }

        running = false;

        final float[] modelMatrix = getModelMatrix();
        if (modelMatrix != null) {
            resumeOffset = Utilities.nearestAngle(offsetX, modelMatrix[1]);
        }
    }

    protected void onOffsetZChanged(float delta) {
    }

    /**
     * Moves z and alpha together, with a duration of 20 per unit of z, so going from 3 to 8 lasts
     * 100. When z already equals the target, nothing is animated, any running distance animation
     * for this scene is cancelled, and alpha is left as it is.
     */
    private void animateDistance(final float targetDistance, final float targetAlpha) {
        if (getPosZ() != targetDistance) {
            sceneManager.animate(new Animation() {
                        float startZ = 0f;
                        float startAlpha = 0f;
                        private long duration;

                        @Override
                        public long getDelay() {
                            return 0;
                        }

                        @Override
                        public void onStart(Entity entity) {
                            startZ = entity.getProperty("z");
                            startAlpha = entity.getProperty("alpha");
                            duration = (long) (Math.abs((startZ - targetDistance)) * 20f);
                        }

                        @Override
                        public void onUpdate(Entity entity, float time) {
                            entity.setProperty("z", Utilities.remapValue(time, 0, 1, startZ, targetDistance));
                            entity.setProperty("alpha", Utilities.remapValue(time, 0, 1, startAlpha, targetAlpha));
                        }

                        @Override
                        public int getRepeatCount() {
                            return 1;
                        }

                        @Override
                        public void onEnd(Entity entity) {
                        }

                        @Override
                        public long getDuration() {
                            return duration;
                        }

                        @Override
                        public void onCancel(Entity entity) {
                        }
                    },
                    this, "distance" + hashCode(),
                    (getPosZ() > targetDistance ? resourcesManager.getDecelerateInterpolator() :
                            resourcesManager.getAccelerateInterpolator()));
        } else {
            sceneManager.cancelAnimations("distance" + hashCode());
        }
    }

    public void setDampingY(float dampingY) {
        this.dampingY = dampingY;
    }

    /**
     * Acts only while running, so a dialogue shown on a scene that is not running is created but
     * is activated only at the next onActivate.
     */
    private void updateDialogue() {
        if (dialogue != null && running) {
            dialogue.scene.onActivate();

            animateDistance(backgroundDistance, backgroundAlpha);
        }
    }

    /**
     * Takes the front of the queue, creates it, and seeds its offsetX from index 1 of the host's
     * model matrix. If no model matrix exists yet, the head Euler angles are used instead, so the
     * dialogue starts from the host's current angle. Returns false when a dialogue is already live
     * or the queue is empty.
     */
    private boolean showNextDialogue() {
        boolean hasDialogue = false;

        if (dialogue == null && dialogueQueue != null && !dialogueQueue.isEmpty()) {
            dialogue = dialogueQueue.remove(0);

            dialogue.scene.onCreate();

            float[] matrix = getModelMatrix();

            if (matrix == null) {
                matrix = sceneManager.getHeadEulerAngles();
            }
            if (matrix != null) {
                dialogue.scene.setOffsetX(matrix[1]);
            }

            updateDialogue();

            hasDialogue = true;
        }

        return hasDialogue;
    }

    /**
     * Pairs a queued scene with whether it hides the host while it is live.
     */
    public static class DialogueScene {
        private final Scene scene;
        private final boolean blocking;

        DialogueScene(Scene scene, boolean blocking) {
            this.scene = scene;
            this.blocking = blocking;
        }
    }
}
