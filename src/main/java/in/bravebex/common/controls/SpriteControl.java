/*
 * Draws one textured quad taken from a Sprite, faded by the control's alpha through the same
 * tint-times-texture shader as the other controls. setSprite and setBounds keep the held sprite's
 * trim fraction equal to bounds in either call order. updateVertexBuffer passes the control's size
 * to the sprite so it rebuilds its coordinates, and draw reads both attribute buffers straight
 * from the sprite. Nothing is drawn without a sprite, while the sprite reports itself invisible,
 * or before it has a texture id.
 */
package in.bravebex.common.controls;

import static android.opengl.GLES20.*;

import android.graphics.RectF;
import android.opengl.Matrix;

import in.bravebex.common.components.Sprite;
import in.bravebex.common.opengl.GLUtils;

//sprite extended Control
public class SpriteControl extends Control {

    private int positionLocation = -1;
    private int tintLocation = -1;
    private int textureLocation = -1;
    private int samplerLocation = -1;
    private int mvpLocation = -1;

    /**
     * Trim fractions, stored so that setSprite can apply them to a sprite set later.
     */
    protected RectF bounds = new RectF(0, 0, 0, 0);
    /**
     * Passed to the sprite's setStretch when a sprite is set.
     */
    protected boolean filtered = true;
    private Sprite sprite = null;
    private float[] tint = {1, 1, 1, 1};

    public Sprite getSprite() {
        return sprite;
    }

    public void setBounds(float left, float top, float right, float bottom) {
        bounds.set(left, top, right, bottom);
        // Forwarded at once when a sprite is held; otherwise the next setSprite applies it.
        if (sprite != null) sprite.setTrimFraction(left, top, right, bottom);
    }

    @Override
    public void update(long dt) {
        if (!isShown()) return;
        super.update(dt);
    }

    public void setSprite(Sprite sprite) {
        if (sprite != null) {
            // The control keeps a new Sprite built from the argument and applies its own stretch
            // flag and stored bounds to that instance; null clears the sprite, after which draw
            // returns early and getSpriteName returns null.
            this.sprite = new Sprite(sprite);
            this.sprite.setStretch(filtered);
            this.sprite.setTrimFraction(bounds.left, bounds.top, bounds.right, bounds.bottom);
            invalidateGeometry();
        } else {
            this.sprite = null;
        }
    }

    @Override
    public void draw(float[] viewMatrix, float[] deltaMatrix, float[] projectionMatrix) {
        super.draw(viewMatrix, deltaMatrix, projectionMatrix);

        // Returns early when hidden, when initialize has not built the program, or without a
        // visible sprite.
        if (!isShown() || shaderProgram == -1 || sprite == null || !sprite.isVisible()) return;

        int textureId = sprite.getTextureId();
        // A sprite with no texture id yet, or an almost transparent control, draws nothing.
        if (textureId == -1 || getAlpha() < 0.01f) return;

        glUseProgram(shaderProgram);
        GLUtils.checkGlError("glUseProgram, mShaderId: " + shaderProgram);
        glEnableVertexAttribArray(positionLocation);
        GLUtils.checkGlError("mPositionParam");
        glVertexAttribPointer(textureLocation, 2, GL_FLOAT, false, 8, sprite.getTexCoords());
        glEnableVertexAttribArray(textureLocation);
        Matrix.multiplyMM(modelMatrix, 0, viewMatrix, 0, getMatrix(), 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelMatrix, 0);
        glVertexAttribPointer(positionLocation, 3, GL_FLOAT, false, 0, sprite.getVertices());
        glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
        // Alpha goes into the tint, so the shader fades the quad together with the control.
        tint[3] = getAlpha();
        glUniform4fv(tintLocation, 1, tint, 0);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        glEnable(GL_BLEND);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, textureId);
        glUniform1i(samplerLocation, 0);
        // The sprite supplies a single four-vertex strip.
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
        glDisableVertexAttribArray(textureLocation);
        GLUtils.checkGlError("drawing image");
    }

    @Override
    public void initialize() {
        super.initialize();

        createProgram(
                "uniform mat4 u_MVP;\n" +
                "uniform vec4 u_Tint;\n" +
                "attribute vec4 a_Position;\n" +
                "attribute vec2 a_Texture;\n" +
                "varying vec4 v_Color;\n" +
                "varying vec2 texCoord;\n" +
                "void main() {\n" +
                "    v_Color = u_Tint;\n" +
                "    texCoord = a_Texture;\n" +
                "    gl_Position = u_MVP * a_Position;\n" +
                "}",

                "precision mediump float;\n" +
                "varying vec4 v_Color;\n" +
                "uniform sampler2D v_Texture;\n" +
                "varying vec2 texCoord;\n" +
                "void main() {\n" +
                "   gl_FragColor = v_Color*texture2D(v_Texture, texCoord);\n" +
                "}"
        );
        positionLocation = glGetAttribLocation(shaderProgram, "a_Position");
        textureLocation = glGetAttribLocation(shaderProgram, "a_Texture");
        samplerLocation = glGetUniformLocation(shaderProgram, "v_Texture");
        mvpLocation = glGetUniformLocation(shaderProgram, "u_MVP");
        tintLocation = glGetUniformLocation(shaderProgram, "u_Tint");

        GLUtils.checkGlError("init");
    }

    @Override
    public void updateVertexBuffer() {
        if (sprite != null) {
            // The sprite gets the control's current width and height and rebuilds its own
            // coordinates; without a sprite there is nothing to size.
            sprite.setUvScale(getWidth(), getHeight());
            sprite.updateVertices();
        }
    }

    public void setFiltered(boolean filtered) {
        // Repeated calls with the same value do nothing; a change only marks the control dirty,
        // and setStretch receives the flag the next time setSprite runs.
        if (this.filtered == filtered) return;
        this.filtered = filtered;
        setDirty(true);
    }

    @Override
    public void updateTexCoordBuffer() {
    }

    public String getSpriteName() {
        return sprite == null ? null : sprite.getName();
    }
}
