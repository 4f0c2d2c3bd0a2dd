/*
 * Draws a textured cube around its origin as a skybox, with all six faces sampled from one texture
 * laid out either as six cells in a row or as a three-by-two grid. initialize compiles the
 * tint-times-texture shader, looks up its locations and builds the texture coordinates, while
 * updateVertexBuffer supplies 24 cube vertices, four per face. Each draw call picks a texture id,
 * hands over a pending alpha animation once a texture is available, then draws the six faces as
 * separate triangle strips. When a second texture is set and enabled, the flipped flag toggles on
 * every draw call, so successive draws alternate between the second and the primary texture.
 */
package in.bravebex.common.controls;

import static android.opengl.GLES20.*;

import android.opengl.Matrix;

import in.bravebex.common.components.SharedTexture;
import in.bravebex.common.opengl.GLUtils;
import in.bravebex.common.utils.HLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SkyboxControl extends Control {
    /**
     * Atlas layouts read by updateTexCoordBuffer: STRIP puts the six faces side by side over the
     * full height, GRID puts them in three columns and two rows; any value other than LAYOUT_STRIP
     * is treated as the grid.
     */
    public static int LAYOUT_STRIP = 0;
    public static int LAYOUT_GRID = 1;

    private int positionLocation = -1;
    private int tintLocation = -1;
    private int textureLocation = -1;
    private int samplerLocation = -1;
    private int mvpLocation = -1;

    /**
     * Edge length of the cube; updateVertexBuffer places every face half of it from the centre, so
     * 200 gives corners at plus or minus 100.
     */
    private float skyboxSize = 200f;
    private int layout = LAYOUT_GRID;
    /**
     * RGB multiplier for the texture; the fourth entry is overwritten with the control's alpha on
     * every draw, so only the first three are set from outside.
     */
    private float[] tint = {1f, 1f, 1f, 1f};

    private SharedTexture texture = null;
    private SharedTexture secondTexture = null;
    /**
     * Pending alpha stored by animateAlpha and applied in draw once a usable texture id exists; -1
     * means nothing is pending.
     */
    private float targetAlpha = 0f;
    /**
     * Toggled at the end of every draw call, early returns included, and combined with
     * secondaryEnabled to alternate textures between draws.
     */
    private boolean flipped = false;
    private boolean secondaryEnabled = false;

    /**
     * Float division for texture-coordinate edges, e.g. ratio(2, 6) = 0.3333; y is a non-zero
     * constant in every call below.
     */
    private float ratio(int x, int y) {
        return (float)x / (float)y;
    }

    public void setTint(float red, float green, float blue) {
        tint[0] = red;
        tint[1] = green;
        tint[2] = blue;
    }

    @Override
    public void update(long dt) {
        // While hidden or before a primary texture is assigned, the base update is skipped, so
        // alpha animations do not advance.
        if (!isShown() || texture == null) return;

        super.update(dt);
    }

    public void setTextures(SharedTexture texture, SharedTexture secondTexture) {
        this.texture = texture;
        this.secondTexture = secondTexture;
    }

    @Override
    public void draw(float[] viewMatrix, float[] deltaMatrix, float[] projectionMatrix) {
        super.draw(viewMatrix, deltaMatrix, projectionMatrix);

        // The second texture is tried only on draws where flipped is true; if it is absent or its
        // upload yields -1, the primary texture is used instead.
        int textureId = -1;
        if (secondaryEnabled && flipped && secondTexture != null) {
            textureId = secondTexture.uploadTexture();
        }
        if (textureId == -1 && texture != null) {
            textureId = texture.uploadTexture();
        }
        // A missing texture forces alpha to 0, so the check below returns before drawing; once the
        // id is valid, a pending target alpha is passed to the base animation exactly once and
        // then reset to -1.
        if (textureId > 0) {
            if (targetAlpha >= 0) {
                HLog.debug("skybox", "alpha: " + getAlpha() + "   mRequestTargetAlpha: " + targetAlpha);
                super.animateAlpha(targetAlpha);
                targetAlpha = -1f;
            }
        } else {
            setAlpha(0f);
        }

        // Early exits still toggle flipped, so the alternation between textures stays in step with
        // the number of draw calls.
        if (!isShown() || getAlpha() < 0.01f || shaderProgram == -1 || textureId == -1) {
            flipped = !flipped;
            return;
        }

        glUseProgram(shaderProgram);
        GLUtils.checkGlError("glUseProgram, mShaderId: " + shaderProgram);
        glEnableVertexAttribArray(positionLocation);
        GLUtils.checkGlError("mPositionParam");
        glVertexAttribPointer(textureLocation, 2, GL_FLOAT, false, 8, texCoordBuffer);
        glEnableVertexAttribArray(textureLocation);
        // The MVP matrix is projection × view × the control's own matrix; deltaMatrix is not used
        // here.
        Matrix.multiplyMM(modelMatrix, 0, viewMatrix, 0, getMatrix(), 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelMatrix, 0);
        glVertexAttribPointer(positionLocation, 3, GL_FLOAT, false, 0, vertexBuffer);
        glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
        // The shader multiplies the texture colour by u_Tint, so writing the alpha here fades the
        // whole cube together with the control.
        tint[3] = getAlpha();
        glUniform4fv(tintLocation, 1, tint, 0);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        glEnable(GL_BLEND);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, textureId);
        glUniform1i(samplerLocation, 0);
        // Vertices are stored face after face, four each, so face n starts at vertex n*4.
        for (int face = 0; face < 6; ++face) {
            glDrawArrays(GL_TRIANGLE_STRIP, face * 4, 4);
        }
        glDisableVertexAttribArray(textureLocation);
        GLUtils.checkGlError("drawing image");

        flipped = !flipped;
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
        targetAlpha = getCurrentAlpha();
        positionLocation = glGetAttribLocation(shaderProgram, "a_Position");
        textureLocation = glGetAttribLocation(shaderProgram, "a_Texture");
        samplerLocation = glGetUniformLocation(shaderProgram, "v_Texture");
        mvpLocation = glGetUniformLocation(shaderProgram, "u_MVP");
        tintLocation = glGetUniformLocation(shaderProgram, "u_Tint");
        updateTexCoordBuffer();

        GLUtils.checkGlError("init");
    }

    @Override
    public void animateAlpha(float value) {
        targetAlpha = value;
        HLog.debug("skybox", "setTargetAlpha: " + value);
    }

    @Override
    public void updateVertexBuffer() {
        float up = skyboxSize/2;
        float down = skyboxSize/2;
        float left = skyboxSize/2;
        float right = skyboxSize/2;
        float front = skyboxSize/2;
        float back = skyboxSize/2;

        // Faces are front, right, back, left, bottom, top, each four vertices in triangle-strip
        // order, 72 floats in total; this order must match the texture cells built in
        // updateTexCoordBuffer.
        float[] vert = {
                -left, -down, front, right, -down, front, -left, up, front, right, up, front,//front
                right, -down, front, right, -down, -back, right, up, front, right, up, -back,//right
                right, -down, -back, -left, -down, -back, right, up, -back, -left, up, -back,//back
                -left, -down, -back, -left, -down, front, -left, up, -back, -left, up, front,//left
                -left, -down, front, right, -down, front, -left, -down, -back, right, -down, -back, //bottom
                -left, up, front, right, up, front, -left, up, -back, right, up, -back //top
        };

        // The vertex count never changes, so the buffer from the first call is reused and only
        // refilled; position(0) rewinds it for glVertexAttribPointer.
        if (vertexBuffer == null) {
            vertexBuffer = ByteBuffer.allocateDirect(vert.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        } else {
            vertexBuffer.clear();
        }

        vertexBuffer.put(vert);
        vertexBuffer.position(0);
    }

    @Override
    public void release() {
        // Only the primary texture reference is dropped; afterwards update returns early because
        // texture is null.
        texture = null;
    }

    public void setSecondaryEnabled(boolean enabled) {
        secondaryEnabled = enabled;
    }

    @Override
    public void updateTexCoordBuffer() {
        float[] vert;
        // Each face takes one cell, inset by 0.0005 on every side so sampling stays inside the
        // cell: face 1 spans u from 1/6 + 0.0005 ≈ 0.1672 to 2/6 - 0.0005 ≈ 0.3328 and v from
        // 0.0005 to 0.9995. The fifth face (bottom) lists its v values in reverse, which flips its
        // image vertically.
        if (layout == LAYOUT_STRIP) {
            vert = new float[] {
                    ratio(0, 6) + 0.0005f, 1 - 1 + 0.0005f, ratio(1, 6) - 0.0005f, 1 - 1 + 0.0005f, ratio(0, 6) + 0.0005f, 1 - 0 - 0.0005f, ratio(1, 6) - 0.0005f, 1 - 0 - 0.0005f,
                    ratio(1, 6) + 0.0005f, 1 - 1 + 0.0005f, ratio(2, 6) - 0.0005f, 1 - 1 + 0.0005f, ratio(1, 6) + 0.0005f, 1 - 0 - 0.0005f, ratio(2, 6) - 0.0005f, 1 - 0 - 0.0005f,
                    ratio(2, 6) + 0.0005f, 1 - 1 + 0.0005f, ratio(3, 6) - 0.0005f, 1 - 1 + 0.0005f, ratio(2, 6) + 0.0005f, 1 - 0 - 0.0005f, ratio(3, 6) - 0.0005f, 1 - 0 - 0.0005f,
                    ratio(3, 6) + 0.0005f, 1 - 1 + 0.0005f, ratio(4, 6) - 0.0005f, 1 - 1 + 0.0005f, ratio(3, 6) + 0.0005f, 1 - 0 - 0.0005f, ratio(4, 6) - 0.0005f, 1 - 0 - 0.0005f,
                    ratio(4, 6) + 0.0005f, 1 - 0 - 0.0005f, ratio(5, 6) - 0.0005f, 1 - 0 - 0.0005f, ratio(4, 6) + 0.0005f, 1 - 1 + 0.0005f, ratio(5, 6) - 0.0005f, 1 - 1 + 0.0005f,
                    ratio(5, 6) + 0.0005f, 1 - 1 + 0.0005f, ratio(6, 6) - 0.0005f, 1 - 1 + 0.0005f, ratio(5, 6) + 0.0005f, 1 - 0 - 0.0005f, ratio(6, 6) - 0.0005f, 1 - 0 - 0.0005f};
        } else {
            // In the grid, front, right and back take the three cells of v 0 to 0.5, and left,
            // bottom and top the cells of v 0.5 to 1; the bottom face again has its v order
            // reversed.
            vert = new float[] {
                    //горизонтальная сетка
                    ratio(0, 3) + 0.0005f, 1 - 1 + 0.0005f, ratio(1, 3) - 0.0005f, 1 - 1 + 0.0005f, ratio(0, 3) + 0.0005f, 0.5f - 0.0005f, ratio(1, 3) - 0.0005f, 0.5f - 0.0005f,
                    ratio(1, 3) + 0.0005f, 1 - 1 + 0.0005f, ratio(2, 3) - 0.0005f, 1 - 1 + 0.0005f, ratio(1, 3) + 0.0005f, 0.5f - 0.0005f, ratio(2, 3) - 0.0005f, 0.5f - 0.0005f,
                    ratio(2, 3) + 0.0005f, 1 - 1 + 0.0005f, ratio(3, 3) - 0.0005f, 1 - 1 + 0.0005f, ratio(2, 3) + 0.0005f, 0.5f - 0.0005f, ratio(3, 3) - 0.0005f, 0.5f - 0.0005f,
                    ratio(0, 3) + 0.0005f, 0.5f + 0.0005f, ratio(1, 3) - 0.0005f, 0.5f + 0.0005f, ratio(0, 3) + 0.0005f, 1 - 0.0005f, ratio(1, 3) - 0.0005f, 1 - 0.0005f,
                    ratio(1, 3) + 0.0005f, 1 - 0.0005f, ratio(2, 3) - 0.0005f, 1 - 0.0005f, ratio(1, 3) + 0.0005f, 0.5f + 0.0005f, ratio(2, 3) - 0.0005f, 0.5f + 0.0005f,
                    ratio(2, 3) + 0.0005f, 0.5f + 0.0005f, ratio(3, 3) - 0.0005f, 0.5f + 0.0005f, ratio(2, 3) + 0.0005f, 1 - 0.0005f, ratio(3, 3) - 0.0005f, 1 - 0.0005f,
            };
        }

        // Unlike the vertex buffer, this one is allocated anew on every call; both layouts give 48
        // floats, two per vertex for the 24 cube vertices.
        texCoordBuffer = ByteBuffer.allocateDirect(vert.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoordBuffer.put(vert);
        texCoordBuffer.position(0);
    }
}
