/*
 * Holds an ordered list of controls, attaches each to the group's own ParentProvider and drives
 * them every frame. The provider routes animation requests and lookups to a lazily created
 * Animator and exposes the resources manager, so controls animate through the group. update
 * advances animations and then each control, while draw passes the matrices to every control in
 * list order and records the view matrix. The list is re-sorted by compareDrawOrder when a control
 * is added or sortControls is called.
 */
package in.bravebex.common.controls;

import android.content.res.Resources;
import android.support.annotation.StringRes;
import android.view.animation.Interpolator;

import in.bravebex.common.framework.ParentProvider;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.framework.animation.Animation;
import in.bravebex.common.framework.animation.Animator;
import in.bravebex.common.utils.HLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ControlsGroup extends Entity {
    protected static float FULL_TURN = (float) Math.PI * 2;
    protected final SceneManager sceneManager;
    protected final ResourcesManager resourcesManager;
    protected final SoundManager soundManager;
    private float[] mViewMatrix = null;
    private float[] mModelMatrix = null;
    private Animator mAnimator = null;
    private final ArrayList<Control> controls = new ArrayList<>();
    /**
     * Reverses compareDrawOrder, which puts focusable controls before unfocusable ones, lower
     * priority first, and at equal priority higher Z first; focusable priorities 2 and 0 therefore
     * sort as 0, 2.
     */
    private Comparator<Control> drawOrder = new Comparator<Control>() {
        @Override
        public int compare(Control o1, Control o2) {
            return o2.compareDrawOrder(o1);
        }
    };
    /**
     * Shared by every control in this group; the constructor makes the group itself its parent
     * entity.
     */
    protected ParentProvider parentProvider = new ParentProvider() {
        @Override
        public Animation startAnimation(Animation animation, Entity sender, String propertyName, Interpolator interp) {
            return ControlsGroup.this.startAnimation(animation, sender, propertyName, interp);
        }

        @Override
        public ResourcesManager getResourcesManager() {
            return resourcesManager;
        }

        @Override
        public Animator.AnimationItem getAnimationItem(String propertyName) {
            return ControlsGroup.this.getAnimationItem(propertyName);
        }
    };

    public ControlsGroup(SceneManager manager, ResourcesManager resourcesManager, SoundManager soundManager) {
        parentProvider.setParentEntity(this);

        sceneManager = manager;
        this.resourcesManager = resourcesManager;
        this.soundManager = soundManager;
    }

    public Control getControl(int i) {
        // Out-of-range indexes give null instead of throwing.
        return i < 0 || i >= controls.size() ? null : controls.get(i);
    }

    public ParentProvider getParentProvider() {
        return parentProvider;
    }

    public Animation startAnimation(Animation animation, Entity sender, String propertyName, Interpolator interp) {
        // The animator is created on first use, so getAnimationItem returns null until an
        // animation has been started.
        if (mAnimator == null) {
            mAnimator = new Animator();
        }

        return mAnimator.startAnimation(animation, sender, propertyName, interp);
    }

    public void update(long time) {
        if (mAnimator != null) {
            mAnimator.updateAnimations();
        }
        Control control = null;
        try {
            // Iterating a copy lets a control's update add or remove controls; an exception skips
            // the remaining controls for this frame and logs the control that threw.
            ArrayList<Control> controls = new ArrayList<>(this.controls);
            for (Control current : controls) {
                control = current;
                current.update(time);
            }
        } catch (Exception e) {
            HLog.debug("ControlsGroup", "onUpdate: " + control + " " + e);
            e.printStackTrace();
        }
    }

    public void addControl(Control control) {
        // The provider is set before initialize so the control is already attached while it
        // initializes; initialize may issue GL calls, as CurvedDoubleImageControl's does, so this
        // needs a current GL context.
        control.setParentProvider(parentProvider);
        controls.add(control);
        Collections.sort(controls, drawOrder);
        control.initialize();
    }

    public void setParentEntity(Entity entity) {
        // A null entity falls back to the group itself.
        parentProvider.setParentEntity(entity == null ? this : entity);
    }

    public void setParentProvider(ParentProvider parentProvider) {
        this.parentProvider.setParentProvider(parentProvider);
    }

    protected void setModelMatrix(float[] modelMatrix) {
        mModelMatrix = modelMatrix;
    }

    public void draw(float[] view, float[] model, float[] projection) {
        // Kept for getViewMatrix, which returns null until the first draw.
        mViewMatrix = view;
        for (Control control : controls) {
            control.draw(view, model, projection);
        }
    }

    public Animator.AnimationItem getAnimationItem(String propertyName) {
        return mAnimator == null ? null : mAnimator.getAnimationItem(propertyName);
    }

    public String getString(@StringRes int resId) {
        return (resourcesManager == null) ? null : resourcesManager.getString(resId);
    }

    public void removeControl(Control control) {
        // GL resources are freed before removal, and the provider is cleared so the control stops
        // using the group's matrix and alpha.
        control.release();
        controls.remove(control);
        control.setParentProvider(null);
    }

    public float[] getModelMatrix() {
        return mModelMatrix;
    }

    public boolean containsControl(Control control) {
        return controls.contains(control);
    }

    public float[] getViewMatrix() {
        return mViewMatrix;
    }

    public int getControlCount() {
        return controls.size();
    }

    public void clearControls() {
        // Releases each control's GL resources before emptying the list.
        for (Control control : controls) {
            control.release();
        }
        controls.clear();
    }

    public void sortControls() {
        // Needed after a control's priority, focusability or Z changes, since the list is
        // otherwise sorted only on add.
        Collections.sort(controls, drawOrder);
    }

    public Resources getResources() {
        return (resourcesManager == null) ? null : resourcesManager.getResources();
    }

    public ResourcesManager getResourcesManager() {
        return resourcesManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public SceneManager getSceneManager() {
        return sceneManager;
    }
}
