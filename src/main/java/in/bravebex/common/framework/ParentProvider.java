/*
 * Extends Entity with two optional links that change where its state comes from. A parent provider
 * forms a chain that services are asked through: resources, animations, animation items, depth and
 * parent alpha. The chain's matrix and alpha are also combined with this entity's own. A parent
 * entity, when set, makes this object mirror that entity: nearly every getter reads from it and
 * most setters are silently dropped. Both links are set from outside through the setters at the
 * end, and setting either back to null detaches it.
 */
package in.bravebex.common.framework;

import android.opengl.Matrix;
import android.view.animation.Interpolator;

import in.bravebex.common.controls.Entity;
import in.bravebex.common.framework.animation.Animation;
import in.bravebex.common.framework.animation.Animator;

public class ParentProvider extends Entity {
    /**
     * Scratch buffer for the composed 4x4 matrix that getMatrix returns when a parent provider
     * exists. It is overwritten on each such call, so a caller that needs the result to outlive
     * the next call must copy it.
     */
    protected float[] transformMatrix = new float[16];
    /**
     * Next link in the provider chain. Null marks the top, where the delegating methods fall back
     * to null, 0f or this entity's own value.
     */
    private ParentProvider parentProvider = null;
    /**
     * When non-null, getters read from this entity and setters other than setVisible do nothing.
     */
    private Entity parentEntity = null;

    /**
     * Short-circuits to false without touching own state while a parent entity is attached, so
     * property writes on a mirroring object have no effect and report failure.
     */
    @Override
    public boolean setProperty(String id, float value) {
        return parentEntity == null && super.setProperty(id, value);
    }

    @Override
    public float getProperty(String id) {
        return parentEntity != null ? parentEntity.getProperty(id) : super.getProperty(id);
    }

    /**
     * Asked up the chain. A provider with no parent returns null unless a subclass overrides this,
     * so only an overriding link can supply a manager.
     */
    public ResourcesManager getResourcesManager() {
        return parentProvider != null ? parentProvider.getResourcesManager() : null;
    }

    /**
     * Recurses up the chain and yields 0f at a provider with no parent, unless a subclass
     * overrides it.
     */
    public float getParentAlpha() {
        return parentProvider != null ? parentProvider.getParentAlpha() : 0f;
    }

    public float getDepth() {
        return parentProvider != null ? parentProvider.getDepth() : 0f;
    }

    /**
     * Asked up the chain by name. It yields null at a provider with no parent unless overridden.
     */
    public Animator.AnimationItem getAnimationItem(String name) {
        return parentProvider != null ? parentProvider.getAnimationItem(name) : null;
    }

    /**
     * Same rule as the float overload: the call is refused and false is returned while a parent
     * entity is attached.
     */
    @Override
    public boolean setProperty(String id, int value) {
        return parentEntity == null && super.setProperty(id, value);
    }

    /**
     * A mirroring object reports the parent entity's alpha unchanged. Otherwise its own alpha is
     * multiplied by the provider's, which recurses, so the result is the product along the chain.
     * Example: chain alpha 0.5 and own alpha 0.8 give 0.4; with no provider the own alpha is
     * returned.
     */
    @Override
    public float getAlpha() {
        return parentEntity != null ? parentEntity.getAlpha() :
                (parentProvider != null ? parentProvider.getAlpha() * super.getAlpha() : super.getAlpha());
    }

    /**
     * The position, pivot, rotation, size, scale, visibility, dirty and edge getters below all
     * follow one rule: the parent entity's value when attached, otherwise the own value. Unlike
     * alpha and the matrix, they are never combined with the provider chain.
     */
    @Override
    public float getPosX() {
        return parentEntity != null ? parentEntity.getPosX() : super.getPosX();
    }

    @Override
    public float getPosY() {
        return parentEntity != null ? parentEntity.getPosY() : super.getPosY();
    }

    @Override
    public float getPosZ() {
        return parentEntity != null ? parentEntity.getPosZ() : super.getPosZ();
    }

    @Override
    public float getPivotX() {
        return parentEntity != null ? parentEntity.getPivotX() : super.getPivotX();
    }

    @Override
    public float getPivotY() {
        return parentEntity != null ? parentEntity.getPivotY() : super.getPivotY();
    }

    @Override
    public float getPreRotateX() {
        return parentEntity != null ? parentEntity.getPreRotateX() : super.getPreRotateX();
    }

    @Override
    public float getPreRotateY() {
        return parentEntity != null ? parentEntity.getPreRotateY() : super.getPreRotateY();
    }

    @Override
    public float getPreRotateZ() {
        return parentEntity != null ? parentEntity.getPreRotateZ() : super.getPreRotateZ();
    }

    @Override
    public float getPostRotateX() {
        return parentEntity != null ? parentEntity.getPostRotateX() : super.getPostRotateX();
    }

    @Override
    public float getPostRotateY() {
        return parentEntity != null ? parentEntity.getPostRotateY() : super.getPostRotateY();
    }

    @Override
    public float getPostRotateZ() {
        return parentEntity != null ? parentEntity.getPostRotateZ() : super.getPostRotateZ();
    }

    @Override
    public float getWidth() {
        return parentEntity != null ? parentEntity.getWidth() : super.getWidth();
    }

    @Override
    public float getHeight() {
        return parentEntity != null ? parentEntity.getHeight() : super.getHeight();
    }

    @Override
    public boolean isVisible() {
        return parentEntity != null ? parentEntity.isVisible() : super.isVisible();
    }

    /**
     * Reads the parent entity's flag, while setDirty below drops writes, so the flag of a
     * mirroring object can only be cleared on the parent entity itself.
     */
    @Override
    public boolean isDirty() {
        return parentEntity != null ? parentEntity.isDirty() : super.isDirty();
    }

    @Override
    public float getScale() {
        return parentEntity != null ? parentEntity.getScale() : super.getScale();
    }

    @Override
    public float getBottom() {
        return parentEntity != null ? parentEntity.getBottom() : super.getBottom();
    }

    @Override
    public float getTop() {
        return parentEntity != null ? parentEntity.getTop() : super.getTop();
    }

    /**
     * Multiplies with android.opengl.Matrix.multiplyMM, parent on the left and own matrix on the
     * right, so the own transform applies first and the parent's after it. Because the parent's
     * getMatrix recurses, the result carries the whole chain.
     */
    @Override
    public float[] getMatrix() {
        // A mirroring object uses the parent entity's matrix as is, without the provider chain.
        if (parentEntity != null) return parentEntity.getMatrix();

        if (parentProvider != null) {
            Matrix.multiplyMM(transformMatrix, 0, parentProvider.getMatrix(), 0, super.getMatrix(), 0);
            return transformMatrix;
        } else {
            // At the top of the chain the own matrix array is returned directly, not a copy placed
            // in transformMatrix.
            return super.getMatrix();
        }
    }

    /**
     * Handed up the chain. A provider with no parent returns null unless a subclass overrides
     * this.
     */
    public Animation startAnimation(Animation animation, Entity target, String tag, Interpolator interpolator) {
        return parentProvider != null ? parentProvider.startAnimation(animation, target, tag, interpolator) : null;
    }

    /**
     * Recurses until a provider with no parent, which answers true. A subclass override at any
     * link decides the answer for every link below it.
     */
    public boolean isRoot() {
        return parentProvider == null || parentProvider.isRoot();
    }

    /**
     * Each setter below writes own state only when no parent entity is attached. While one is
     * attached, the call is dropped without error and the parent entity is left unchanged.
     */
    @Override
    public void setPosX(float value) {
        if (parentEntity == null) {
            super.setPosX(value);
        }
    }

    @Override
    public void setPosY(float value) {
        if (parentEntity == null) {
            super.setPosY(value);
        }
    }

    @Override
    public void setPosZ(float value) {
        if (parentEntity == null) {
            super.setPosZ(value);
        }
    }

    @Override
    public void setPivotX(float value) {
        if (parentEntity == null) {
            super.setPivotX(value);
        }
    }

    @Override
    public void setPivotY(float value) {
        if (parentEntity == null) {
            super.setPivotY(value);
        }
    }

    @Override
    public void setPreRotateX(float value) {
        if (parentEntity == null) {
            super.setPreRotateX(value);
        }
    }

    @Override
    public void setPreRotateY(float value) {
        if (parentEntity == null) {
            super.setPreRotateY(value);
        }
    }

    @Override
    public void setPreRotateZ(float value) {
        if (parentEntity == null) {
            super.setPreRotateZ(value);
        }
    }

    @Override
    public void setPostRotateX(float value) {
        if (parentEntity == null) {
            super.setPostRotateX(value);
        }
    }

    @Override
    public void setPostRotateY(float value) {
        if (parentEntity == null) {
            super.setPostRotateY(value);
        }
    }

    @Override
    public void setWidth(float value) {
        if (parentEntity == null) {
            super.setWidth(value);
        }
    }

    @Override
    public void setHeight(float value) {
        if (parentEntity == null) {
            super.setHeight(value);
        }
    }

    @Override
    public void setAlpha(float value) {
        if (parentEntity == null) {
            super.setAlpha(value);
        }
    }

    @Override
    public void setSize(float width, float height) {
        if (parentEntity == null) {
            super.setSize(width, height);
        }
    }

    @Override
    public void setPosition(float x, float y, float z) {
        if (parentEntity == null) {
            super.setPosition(x, y, z);
        }
    }

    @Override
    public void setPivot(float x, float y) {
        if (parentEntity == null) {
            super.setPivot(x, y);
        }
    }

    @Override
    public void setScale(float value) {
        if (parentEntity == null) {
            super.setScale(value);
        }
    }

    @Override
    public void setPreRotate(float x, float y) {
        if (parentEntity == null) {
            super.setPreRotate(x, y);
        }
    }

    @Override
    public void setPreRotateX(double angle) {
        if (parentEntity == null) {
            super.setPreRotateX(angle);
        }
    }

    @Override
    public void setPreRotateY(double angle) {
        if (parentEntity == null) {
            super.setPreRotateY(angle);
        }
    }

    @Override
    public void setPostRotateX(double angle) {
        if (parentEntity == null) {
            super.setPostRotateX(angle);
        }
    }

    @Override
    public void setPostRotateY(double angle) {
        if (parentEntity == null) {
            super.setPostRotateY(angle);
        }
    }

    @Override
    public void setPreRotate(double x, double y) {
        if (parentEntity == null) {
            super.setPreRotate(x, y);
        }
    }

    @Override
    public void setPostRotate(double x, double y) {
        if (parentEntity == null) {
            super.setPostRotate(x, y);
        }
    }

    /**
     * The one setter that forwards instead of dropping. With a parent entity attached, the new
     * visibility is written to that entity, which also changes what isVisible returns here.
     */
    @Override
    public void setVisible(boolean value) {
        if (parentEntity != null) {
            parentEntity.setVisible(value);
        } else {
            super.setVisible(value);
        }
    }

    @Override
    public void setDirty(boolean value) {
        if (parentEntity == null) {
            super.setDirty(value);
        }
    }

    public Entity getParentEntity() {
        return parentEntity;
    }

    /**
     * No checks are made. Passing null detaches, after which the own stored values, left untouched
     * while attached, are read again.
     */
    public void setParentEntity(Entity parentEntity) {
        this.parentEntity = parentEntity;
    }

    /**
     * The chain must not loop back to this object, since getMatrix, getAlpha and the delegating
     * getters recurse through it with no depth limit.
     */
    public void setParentProvider(ParentProvider parentProvider) {
        this.parentProvider = parentProvider;
    }
}
