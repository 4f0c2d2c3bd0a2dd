/*
 * Draws the inherited four-vertex quad in one solid color, using a shader that passes a tint
 * uniform to every fragment. initialize compiles the program and looks up its handles. draw then
 * uploads the transform and color before issuing one triangle strip. setCornerRadius rounds the
 * corners (in scene units) by discarding the fragments outside them; 0 keeps them square.
 */
package in.bravebex.common.controls;

import android.opengl.GLES20;
import android.opengl.Matrix;

import in.bravebex.common.opengl.GLUtils;

public class RectangleControl extends Control {

    private int positionLocation = -1;
    private int tintLocation = -1;
    private int mvpLocation = -1;
    private int sizeLocation = -1;
    private int radiusLocation = -1;
    private float cornerRadius = 0;
    /**
     * RGBA values; the alpha entry is replaced with getAlpha on every draw.
     */
    private float[] color = new float[] { 0.0f, 0.3398f, 0.9023f, 1.0f };

    /**
     * Only the RGB channels are stored; opacity always comes from the control's alpha.
     */
    public void setColor(float r, float g, float b) {
        color[0] = r;
        color[1] = g;
        color[2] = b;
    }

    public void setCornerRadius(float radius) {
        cornerRadius = radius;
    }

    @Override
    public void draw(float[] camera, float[] rotation, float[] perspective) {
        super.draw(camera, rotation, perspective);

        // Nearly transparent controls and controls without a compiled program draw nothing.
        if (!isShown() || getAlpha() < 0.01f || shaderProgram == -1) {
            return;
        }

        GLES20.glUseProgram(shaderProgram);
        GLUtils.checkGlError("glUseProgram");

        GLES20.glEnableVertexAttribArray(positionLocation);
        GLUtils.checkGlError("mPositionParam");

        Matrix.multiplyMM(modelMatrix, 0, camera, 0, getMatrix(), 0);
        Matrix.multiplyMM(mvpMatrix, 0, perspective, 0, modelMatrix, 0);

        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);

        // Writing the current alpha before the upload lets SRC_ALPHA blending fade the rectangle
        // with the control.
        color[3] = getAlpha();
        GLES20.glUniform4fv(tintLocation, 1, color, 0);
        GLES20.glUniform2f(sizeLocation, getWidth(), getHeight());
        GLES20.glUniform1f(radiusLocation, cornerRadius);

        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES20.GL_BLEND);

        // Four vertices in strip order make the quad from the base vertex buffer.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLUtils.checkGlError("drawing rectangle");
    }

    @Override
    public void initialize()
    {
        super.initialize();

        // The vertex shader.
        final String vertexShader =
                "uniform mat4 u_MVP;\n" +
                        "uniform vec4 u_Tint;\n" +
                        "attribute vec4 a_Position;\n" +
                        "varying vec4 v_Color;\n" +
                        "varying vec2 v_Position;\n" +
                        "void main() {\n" +
                        "    v_Color = u_Tint;\n" +
                        "    v_Position = a_Position.xy;\n" +
                        "    gl_Position = u_MVP * a_Position;\n" +
                        "}";

        final String fragmentShader =
                "precision mediump float;\n" +
                        "varying vec4 v_Color;\n" +
                        "varying vec2 v_Position;\n" +
                        "uniform vec2 u_Size;\n" +
                        "uniform float u_Radius;\n" +
                        "void main() {\n" +
                        "   vec2 d = max(vec2(u_Radius) - min(v_Position, u_Size - v_Position), 0.0);\n" +
                        "   if (length(d) > u_Radius) discard;\n" +
                        "   gl_FragColor = v_Color;\n" +
                        "}";

        createProgram(vertexShader, fragmentShader);

        mvpLocation = GLES20.glGetUniformLocation(shaderProgram, "u_MVP");
        positionLocation = GLES20.glGetAttribLocation(shaderProgram, "a_Position");

        tintLocation = GLES20.glGetUniformLocation(shaderProgram, "u_Tint");
        sizeLocation = GLES20.glGetUniformLocation(shaderProgram, "u_Size");
        radiusLocation = GLES20.glGetUniformLocation(shaderProgram, "u_Radius");
    }

    @Override
    public void release() {
        super.release();
    }

}
