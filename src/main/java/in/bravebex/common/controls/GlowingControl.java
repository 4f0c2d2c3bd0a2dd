/*
 * Draws a rectangular glow frame: a quad whose edges fade from a color to transparent black, with
 * a fully transparent interior and rounded fades at the corners. initialize compiles the two
 * shaders through createProgram and caches the attribute and uniform locations. draw needs those,
 * so it skips all drawing while shaderProgram is still -1. Each frame, draw builds the
 * model-view-projection matrix from the view, the control's matrix and the perspective. It then
 * uploads the size, color and border values that the fragment shader uses to pick each pixel's
 * region. The stored size always includes the border that setSize or setBloomSize adds.
 */
package in.bravebex.common.controls;

import android.opengl.GLES20;
import android.opengl.Matrix;

import in.bravebex.common.opengl.GLUtils;

public class GlowingControl extends Control {

    /**
     * Locations looked up in initialize; every one stays -1 until then.
     */
    private int positionHandle = -1;
    private int mvpHandle = -1;
    private int sizeHandle = -1;
    private int colorHandle = -1;
    private int borderHandle = -1;
    private int screenPaddingHandle = -1;

    /**
     * The shader's fade width is border minus screenPadding, so the defaults give 2.25 - 1.0 =
     * 1.25 units of fade along each edge.
     */
    private float border = 2.25f;
    private float screenPadding = 1.0f;
    /**
     * RGB glow color sent as u_Color; the shader replaces it with white whenever any channel is at
     * or below 0.05.
     */
    private float[] color = new float[]{1, 1, 1};
    /**
     * Reused every frame to carry the current width and height into u_Size.
     */
    private float[] size = new float[2];

    @Override
    public void draw(float[] view, float[] parent, float[] perspective) {
        super.draw(view, parent, perspective);

        // Alpha only decides whether the draw happens; the shader's edge alpha is fixed at 0.7 and
        // does not follow getAlpha.
        if (!isShown() || getAlpha() < 0.01f || shaderProgram == -1) {
            return;
        }

        GLES20.glUseProgram(shaderProgram);
        GLUtils.checkGlError("glUseProgram");

        GLES20.glEnableVertexAttribArray(positionHandle);
        GLUtils.checkGlError("mPositionParam");

        // Apply the projection and view transformation
        Matrix.multiplyMM(modelMatrix, 0, view, 0, getMatrix(), 0);
        Matrix.multiplyMM(mvpMatrix, 0, perspective, 0, modelMatrix, 0);
        // Size is read again each frame, so a resize takes effect on the next draw without
        // reinitializing.
        size[0] = getWidth();
        size[1] = getHeight();
        GLES20.glUniform2fv(sizeHandle,1, size, 0);
        GLES20.glUniform3fv(colorHandle,1, color, 0);
        GLES20.glUniform1f(borderHandle,border);
        GLES20.glUniform1f(screenPaddingHandle,screenPadding);
        // Three floats per vertex; only x and y reach the fragment shader, which compares them
        // against 0 and u_Size, so its region tests treat positions as running from 0 to the width
        // and height.
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);


        // Apply the projection and view transformation
        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);

        // Set the source blending factors
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // Enable alpha blending
        GLES20.glEnable(GLES20.GL_BLEND);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        // Draw the item
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLUtils.checkGlError("drawing rectangle");
    }

    @Override
    public void initialize() {
        super.initialize();

        String vertexShader = "uniform mat4 u_MVP;\n"
                + "attribute vec4 a_Position;\n"
                + "varying vec2 v_CurrentPosition;\n"
                + "void main() {\n"
                + "    v_CurrentPosition = a_Position.xy;"
                + "    gl_Position = u_MVP * a_Position;\n"
                + "}";

        // Example with the defaults and a 10 by 5 control: bloomBorder is 1.25, so any point with
        // x in (1.25, 8.75) and y in (1.25, 3.75) is transparent black. On the left edge, x =
        // 0.625 gives mix(black, color, 0.5), half the glow, and x = 0 gives black, so edges fade
        // outward. In the bottom-left corner, the point (0.5, 0.5) lies about 1.06 from (1.25,
        // 1.25), so it gets mix(color, black, 0.85) and is mostly faded.
        String fragmentShader = "precision highp float;\n"
                + "uniform vec2 u_Size;\n"
                + "varying vec2 v_CurrentPosition;\n"
                + "uniform vec3 u_Color;\n"
                + "uniform float u_Border;\n"
                + "uniform float u_ScreenPadding;\n"
                + "\n"
                + "void main() {\n"
                + "    vec4 black = vec4(0.0, 0.0, 0.0, 0.0);\n"
                + "    vec4 color;\n"
                + "    if (u_Color.r > 0.05 && u_Color.g > 0.05 && u_Color.b > 0.05) {\n"
                + "        color = vec4(u_Color, 0.7);\n"
                + "    } else {\n"
                + "        color = vec4(1.0, 1.0, 1.0, 0.7);\n"
                + "    }\n"
                + "    float bloomBorder = u_Border - u_ScreenPadding;\n"
                + "    if (v_CurrentPosition.x > bloomBorder && v_CurrentPosition.x < (u_Size.x - bloomBorder) && v_CurrentPosition.y > bloomBorder && v_CurrentPosition.y < (u_Size.y - bloomBorder)) {\n"
                + "        gl_FragColor = black;\n"
                + "        return;\n"
                + "    }\n"
                + "    if (v_CurrentPosition.x > (u_Size.x - bloomBorder)) {\n"
                + "     if (v_CurrentPosition.y > (u_Size.y - bloomBorder)) {\n"
                + "         float currRadius = length(v_CurrentPosition - (u_Size - bloomBorder));\n"
                + "         gl_FragColor = mix(color, black, currRadius / bloomBorder);\n"
                + "     } else if (v_CurrentPosition.y < bloomBorder){\n"
                + "         float currRadius = length(vec2( v_CurrentPosition.x - (u_Size.x - bloomBorder), bloomBorder - v_CurrentPosition.y));\n"
                + "         gl_FragColor = mix(color, black, currRadius / bloomBorder);\n"
                + "     } else {\n"
                + "        gl_FragColor = mix(black, color, (u_Size.x - v_CurrentPosition.x) / bloomBorder);\n"
                + "     }\n"
                + "    } else if(v_CurrentPosition.x < bloomBorder) {"
                + "      if (v_CurrentPosition.y > (u_Size.y - bloomBorder)) {"
                + "           float currRadius = length(vec2(bloomBorder - v_CurrentPosition.x, v_CurrentPosition.y - (u_Size.y - bloomBorder)));\n"
                + "           gl_FragColor = mix(color, black, currRadius / bloomBorder);\n"
                + "      } else if (v_CurrentPosition.y < bloomBorder) {\n"
                + "         float currRadius = length(bloomBorder - v_CurrentPosition);\n"
                + "         gl_FragColor = mix(color, black, currRadius / bloomBorder);\n"
                + "      } else {\n"
                + "        gl_FragColor = mix(black, color, v_CurrentPosition.x / bloomBorder);\n"
                + "      }\n"
                + "    } else if (v_CurrentPosition.y < bloomBorder) {\n"
                + "        gl_FragColor = mix(black, color, v_CurrentPosition.y / bloomBorder);\n"
                + "    } else {\n"
                + "        gl_FragColor = mix(black, color, (u_Size.y - abs(v_CurrentPosition.y)) / bloomBorder);\n"
                + "    }"
                + "}";

        // Sets shaderProgram, which every location lookup below depends on.
        createProgram(vertexShader, fragmentShader);

        mvpHandle = GLES20.glGetUniformLocation(shaderProgram, "u_MVP");

        positionHandle = GLES20.glGetAttribLocation(shaderProgram, "a_Position");
        sizeHandle = GLES20.glGetUniformLocation(shaderProgram, "u_Size");
        colorHandle = GLES20.glGetUniformLocation(shaderProgram, "u_Color");
        borderHandle = GLES20.glGetUniformLocation(shaderProgram, "u_Border");
        screenPaddingHandle = GLES20.glGetUniformLocation(shaderProgram, "u_ScreenPadding");
    }

    // The glow border is added around the requested size
    @Override
    public void setSize(float width, float height) {
        // The border is added once to each dimension, not once per side: setSize(10, 5) stores
        // 12.25 by 7.25 with the default border.
        super.setSize(border + width, border + height);
    }

    @Override
    public void release() {
        super.release();
    }

    /**
     * The new border replaces the earlier one in the size already stored. Example: after
     * setSize(10, 5), setBloomSize(3, 1) gives 13 by 8 and a fade width of 3 - 1 = 2.
     */
    public void setBloomSize(float border, float screenPadding) {
        super.setSize(getWidth() - this.border + border, getHeight() - this.border + border);
        this.border = border;
        this.screenPadding = screenPadding;
    }
}
