/*
 * Holds a scene object's transform and caches its model matrix. Position, pivot, scale, size and
 * two sets of rotations feed getMatrix, which rebuilds the matrix only after a setter has marked
 * it dirty and otherwise returns the same array. Alpha, visibility and tags are stored alongside
 * but do not affect the matrix. getProperty and setProperty give access to the same values by
 * name. The rotation setters come in two forms: double overloads take radians and float overloads
 * take degrees.
 */
package in.bravebex.common.controls;

import android.opengl.Matrix;

import java.util.HashSet;

public class Entity {
    /**
     * Starts true so that the first getMatrix call builds the matrix.
     */
    private boolean dirty = true;
    protected boolean visible = true;
    /**
     * The cached result of getMatrix; callers receive this array itself, so writing to it changes
     * the cached transform until the next rebuild.
     */
    private float[] matrix = new float[16];
    private float posX = 0;
    private float posY = 0;
    private float posZ = 0;
    private float alpha = 1.0f;
    private float pivotX = 0;
    private float pivotY = 0;
    private float scale = 1.0f;
    private float width = 0;
    private float height = 0;
    /**
     * Post-rotations are in degrees and turn the entity about its own position.
     */
    private float postRotateX = 0;
    private float postRotateY = 0;
    private float postRotateZ = 0;
    /**
     * Pre-rotations are in degrees and apply after translation, so they swing the whole entity
     * around the parent origin.
     */
    private float preRotateX = 0;
    private float preRotateY = 0;
    private float preRotateZ = 0;
    private HashSet<String> tags = null;


    public Entity() {
        Matrix.setIdentityM(this.matrix, 0);
    }

    /**
     * Converts radians to degrees: π/2 gives 90.
     */
    public static float toDegrees(double a) {
        return (float) (a * 180 / Math.PI);
    }

    public float getTop() {
        // Measures up from the pivot: posY 1, height 2, scale 1 and pivotY 0.5 give a top of 0.
        return this.posY - this.height * this.scale * pivotY;
    }

    public float getBottom() {
        float scaledHeight = this.height * this.scale;
        // Adds the scaled height to the top, so the same numbers give a bottom of 2.
        return scaledHeight + (this.posY - this.pivotY * scaledHeight);
    }

    public float getScale() {
        return this.scale;
    }

    public float getWidth() {
        return this.width;
    }

    public float getHeight() {
        return this.height;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public float getPostRotateX() {
        return postRotateX;
    }

    public float getPostRotateY() {
        return postRotateY;
    }

    public float getPostRotateZ() {
        return postRotateZ;
    }

    public float getPreRotateX() {
        return preRotateX;
    }

    public float getPreRotateY() {
        return preRotateY;
    }

    public float getPreRotateZ() {
        return preRotateZ;
    }

    public boolean isDirty() {
        return this.dirty;
    }


    /**
     * An unknown name falls through the switch and returns 0, which looks the same as a real value
     * of 0.
     */
    public float getProperty(String name) {
        float result = 0;
        switch (name) {
            case "x":
                result = getPosX();
                break;
            case "y":
                result = getPosY();
                break;
            case "z":
                result = getPosZ();
                break;
            case "alpha":
                result = getAlpha();
                break;
            case "scale":
                result = getScale();
                break;
            case "pivotX":
                result = getPivotX();
                break;
            case "pivotY":
                result = getPivotY();
                break;
            case "width":
                result = getWidth();
                break;
            case "height":
                result = getHeight();
                break;
            case "postRotateX":
                result = getPostRotateX();
                break;
            case "preRotateX":
                result = getPreRotateX();
                break;
            case "postRotateY":
                result = getPostRotateY();
                break;
            case "preRotateY":
                result = getPreRotateY();
                break;
            case "postRotateZ":
                result = getPostRotateZ();
                break;
            case "preRotateZ":
                result = getPreRotateZ();
                break;
        }
        return result;
    }

    public void setPivot(float posX, float posY) {
        this.setPivotX(posX);
        this.setPivotY(posY);
    }

    /**
     * Returns false only for a name the switch does not know, and in that case the value is
     * ignored.
     */
    public boolean setProperty(String name, float v) {
        boolean result = false;
        switch (name) {
            case "x":
                setPosX(v);
                result = true;
                break;
            case "y":
                setPosY(v);
                result = true;
                break;
            case "z":
                setPosZ(v);
                result = true;
                break;
            case "alpha":
                setAlpha(v);
                result = true;
                break;
            case "scale":
                setScale(v);
                result = true;
                break;
            case "pivotX":
                setPivotX(v);
                result = true;
                break;
            case "pivotY":
                setPivotY(v);
                result = true;
                break;
            case "width":
                setWidth(v);
                result = true;
                break;
            case "height":
                setHeight(v);
                result = true;
                break;
            case "postRotateX":
                setPostRotateX(v);
                result = true;
                break;
            case "preRotateX":
                setPreRotateX(v);
                result = true;
                break;
            case "postRotateY":
                setPostRotateY(v);
                result = true;
                break;
            case "preRotateY":
                setPreRotateY(v);
                result = true;
                break;
            case "postRotateZ":
                setPostRotateZ(v);
                result = true;
                break;
            case "preRotateZ":
                // Has the same effect as setPreRotateZ: it marks the matrix dirty only when the
                // value changes.
                if (this.preRotateZ != v) {
                    this.preRotateZ = v;
                    dirty = true;
                }
                result = true;
                break;
        }
        return result;
    }

    /**
     * An int value takes the float path.
     */
    public boolean setProperty(String name, int v) {
        return setProperty(name, (float) v);
    }

    /**
     * Both values are radians and are converted to degrees.
     */
    public void setPostRotate(double rX, double rY) {
        setPostRotateX(rX);
        setPostRotateY(rY);
    }

    public void setSize(float x, float y) {
        this.setWidth(x);
        this.setHeight(y);
    }


    public void setPosition(float x, float y, float z) {
        this.setPosX(x);
        this.setPosY(y);
        this.setPosZ(z);
    }

    /**
     * Treats its value as radians, whereas a float argument selects the overload that takes
     * degrees, so the argument's type decides the unit.
     */
    public void setPostRotateX(double a) {
        setPostRotateX(toDegrees(a));
    }

    public void setPreRotate(double rX, double rY) {
        setPreRotateX(rX);
        setPreRotateY(rY);
    }

    /**
     * Takes float arguments as degrees, unlike the double overload above.
     */
    public void setPreRotate(float rX, float rY) {
        setPreRotateX(rX);
        setPreRotateY(rY);
    }


    /**
     * Creates the set on first use; hasTag and removeTag also work while it is still null.
     */
    public void addTag(String tag) {
        if (this.tags == null)
            this.tags = new HashSet<>();
        this.tags.add(tag);
    }

    public void setPostRotateY(double a) {
        setPostRotateY(toDegrees(a));
    }

    public void setAlpha(float alpha) {
        // Alpha is not part of the matrix, so dirty is left unchanged.
        this.alpha = alpha;
    }

    public void removeTag(String tag) {
        if (this.tags != null)
            this.tags.remove(tag);
    }

    public void setPreRotateX(double a) {
        setPreRotateX(toDegrees(a));
    }

    public boolean hasTag(String tag) {
        return this.tags != null && this.tags.contains(tag);
    }

    public void setPreRotateY(double a) {
        setPreRotateY(toDegrees(a));
    }

    public void setPosX(float posX) {
        // Each transform setter marks dirty only when the value actually changes, so repeated
        // calls with the same value keep the cached matrix.
        if (this.posX != posX) {
            this.posX = posX;
            dirty = true;
        }
    }

    public void setVisible(boolean value) {
        // Visibility is not part of the matrix either.
        this.visible = value;
    }

    public void setPosY(float posY) {
        if (this.posY != posY) {
            this.posY = posY;
            dirty = true;
        }
    }

    /**
     * Setting this false makes getMatrix return the cached array without rebuilding it.
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setPosZ(float posZ) {
        if (this.posZ != posZ) {
            this.posZ = posZ;
            dirty = true;
        }
    }

    public void setPivotX(float pivotX) {
        if (this.pivotX != pivotX) {
            this.pivotX = pivotX;
            dirty = true;
        }
    }

    public void setPivotY(float pivotY) {
        if (this.pivotY != pivotY) {
            this.pivotY = pivotY;
            dirty = true;
        }
    }

    public void setScale(float scale) {
        if (this.scale != scale) {
            this.scale = scale;
            dirty = true;
        }
    }

    public float getAlpha() {
        return this.alpha;
    }

    public void setWidth(float width) {
        if (this.width != width) {
            this.width = width;
            // A change of size also makes the entity visible again.
            visible = true;
            dirty = true;
        }
    }

    public void setHeight(float height) {
        if (this.height != height) {
            this.height = height;
            visible = true;
            dirty = true;
        }
        this.height = height;
    }

    public void setPostRotateX(float postRotateX) {
        if (this.postRotateX != postRotateX) {
            this.postRotateX = postRotateX;
            dirty = true;
        }
    }

    public float[] getMatrix() {
        if (isDirty()) {
            setDirty(false);
            // The rotateM, translateM and scaleM calls of android.opengl.Matrix multiply on the
            // right, so a vertex takes these steps in reverse: pivot offset, scale, post-rotations
            // Z then X then Y, translation, and finally pre-rotations Z then X then Y.
            Matrix.setIdentityM(matrix, 0);
            float a = getPreRotateY();
            if (a != 0) {
                Matrix.rotateM(matrix, 0, a, 0, 1.0f, 0);
            }

            a = getPreRotateX();
            if (a != 0) {
                Matrix.rotateM(matrix, 0, a, 1.0f, 0, 0);
            }

            a = getPreRotateZ();
            if (a != 0) {
                Matrix.rotateM(matrix, 0, a, 0, 0, 1.0f);
            }

            Matrix.translateM(matrix, 0, getPosX(), getPosY(), getPosZ());

            a = getPostRotateY();
            if (a != 0) {
                Matrix.rotateM(matrix, 0, a, 0, 1.0f, 0);
            }

            a = getPostRotateX();
            if (a != 0) {
                Matrix.rotateM(matrix, 0, a, 1.0f, 0, 0);
            }

            a = getPostRotateZ();
            if (a != 0) {
                Matrix.rotateM(matrix, 0, a, 0, 0, 1.0f);
            }


            a = getScale();
            // A scale of 0 skips scaling, which leaves the size unchanged rather than collapsing
            // it.
            if (a != 0) {
                Matrix.scaleM(matrix, 0, a, a, a);
            }

            // The pivot offset is in unscaled local units: a width of 4 with pivotX 0.5 moves the
            // geometry 2 to the left, so its middle sits at posX.
            Matrix.translateM(matrix, 0, -(getWidth() * getPivotX()), -(getHeight() * getPivotY
                    ()), 0);

        }
        return this.matrix;
    }

    public void setPostRotateY(float postRotateY) {
        if (this.postRotateY != postRotateY) {
            this.postRotateY = postRotateY;
            dirty = true;
        }
    }

    public void setPostRotateZ(float postRotateZ) {
        if (this.postRotateZ != postRotateZ) {
            this.postRotateZ = postRotateZ;
            dirty = true;
        }
    }

    public void setPreRotateX(float preRotateX) {
        if (this.preRotateX != preRotateX) {
            this.preRotateX = preRotateX;
            dirty = true;
        }
    }

    public void setPreRotateZ(float preRotateZ) {
        if (this.preRotateZ != preRotateZ) {
            this.preRotateZ = preRotateZ;
            dirty = true;
        }
    }

    public void setPreRotateY(float preRotateY) {
        if (this.preRotateY != preRotateY) {
            this.preRotateY = preRotateY;
            dirty = true;
        }
    }

    public float getPosX() {
        return posX;
    }

    public float getPosY() {
        return posY;
    }

    public float getPosZ() {
        return posZ;
    }

    public float getPivotX() {
        return pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }
}
