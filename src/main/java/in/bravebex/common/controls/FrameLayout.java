/*
 * A Control that keeps child controls in a ControlsGroup and passes update, draw, hit testing and
 * clicks on to them. The group receives this layout as its parent entity, along with a provider
 * that reports this layout's isShown state. hitTest records the topmost child under the ray as
 * focusedChild. isPressed, notifyClick, isFocusRequested and asControl all consult focusedChild,
 * so their answers follow the most recent hitTest call.
 */
package in.bravebex.common.controls;

import android.support.annotation.NonNull;

import in.bravebex.common.components.Ray;
import in.bravebex.common.framework.ParentProvider;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;

public class FrameLayout extends Control {
    private ControlsGroup group;
    /**
     * Set by hitTest and cleared at the start of each call; it stays null when no child was hit.
     */
    private Control focusedChild = null;
    private ParentProvider visibilityProvider = new ParentProvider() {
        @Override
        public boolean isRoot() {
            return isShown();
        }
    };

    public FrameLayout(ResourcesManager resourcesManager) {
        group = new ControlsGroup(null, resourcesManager, null);
        group.setParentEntity(this);
        group.setParentProvider(visibilityProvider);
        // Both flags start set, but isPressed and isFocusRequested still need a click listener or
        // a focused child that agrees before they return true.
        this.pressed = true;
        this.enabled = true;
    }

    public FrameLayout(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        group = new ControlsGroup(sceneManager, resourcesManager, soundManager);
        group.setParentEntity(this);
        group.setParentProvider(visibilityProvider);
        this.pressed = true;
        this.enabled = true;
    }

    public ResourcesManager getResourcesManager() {
        return group.resourcesManager;
    }

    public SoundManager getSoundManager() {
        return group.soundManager;
    }

    public SceneManager getSceneManager() {
        return group.sceneManager;
    }

    public void recycleChildren() {
        group.clearControls();
    }

    public void sortChildren() {
        group.sortControls();
    }

    public int getChildCount() {
        return group.getControlCount();
    }

    public ParentProvider getParentProvider() {
        return group.getParentProvider();
    }

    @Override
    public void update(long currentTime) {
        super.update(currentTime);
        group.update(currentTime);
    }

    @Override
    public void draw(float[] parentMatrix, float[] projectionMatrix, float[] viewMatrix) {

        super.draw(parentMatrix, projectionMatrix, viewMatrix);
        // Children draw after this layout's own content and receive the same matrices this layout
        // received.
        group.draw(parentMatrix, projectionMatrix, viewMatrix);
    }

    @Override
    public boolean hitTest(final float[] parentMatrix, @NonNull Ray ray) {
        this.focusedChild = null;
        boolean result = false;
        // When the layout is disabled, hidden or given no matrix, no child receives a focus or
        // blur notification.
        if (isEnabled() && isShown() && parentMatrix != null) {
            int count = getChildCount();

            // children added last are on top, so test them first
            for (int i = 0; i < count; i++) {
                Control child = getChild(count - i - 1);
                if (child.hitTest(parentMatrix, ray)) {
                    if (this.focusedChild == null) {
                        // asControl lets a nested layout hand back its own focused child, so focus
                        // resolves to the deepest control that was hit.
                        this.focusedChild = child.asControl();
                    }
                    // Every child under the ray receives notifyFocus, but only the topmost one
                    // becomes focusedChild.
                    child.notifyFocus();
                } else
                    child.notifyBlur();
            }
            // The layout counts as hit when any child is hit, even if its own area misses.
            if (this.focusedChild != null || super.hitTest(parentMatrix, ray)) {
                result = true;
            }
        }
        return result;
    }

    public Control getChild(int index) {
        return group.getControl(index);
    }

    @Override
    public void release() {
        // Children are cleared before the base class releases this control.
        group.clearControls();
        super.release();
    }

    public void addChild(Control control) {
        group.addControl(control);
    }

    public void removeChild(Control control) {
        group.removeControl(control);
    }

    @Override
    public boolean isPressed() {
        return super.isPressed() && (this.clickListener != null || (this.focusedChild != null && this.focusedChild.isPressed()));
    }

    public boolean containsChild(Control child) {
        return group.containsControl(child);
    }

    @Override
    public void notifyClick() {
        // A click goes to the focused child only when that child is pressed; otherwise this layout
        // handles the click itself.
        if (this.focusedChild != null && this.focusedChild.isPressed())
            this.focusedChild.notifyClick();
        else
            super.notifyClick();
    }

    @Override
    public boolean isFocusRequested() {
        return super.isFocusRequested() && (this.clickListener != null || (this.focusedChild != null && this.focusedChild.isFocusRequested()));
    }

    @Override
    public Control asControl() {
        return this.focusedChild != null ? this.focusedChild : this;
    }
}
