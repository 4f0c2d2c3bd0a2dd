/*
 * Draws a flat ring, or an arc of it, as one triangle strip whose outer and inner vertices
 * alternate around the circle. setProgress picks how many of segmentCount angular steps are
 * visible and triggers a geometry rebuild. updateVertexBuffer turns that count into vertices, and
 * draw renders them with a flat tint. hitTest accepts rays that meet the control inside an
 * inscribed circle.
 */
package in.bravebex.common.controls;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.google.vr.sdk.base.sensors.internal.Vector3d;

import in.bravebex.common.components.Ray;
import in.bravebex.common.opengl.GLUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RingControl extends Control {
    /**
     * segmentCount steps span a full turn; visibleSegments of them are drawn, starting with all of
     * them.
     */
    private int segmentCount = 100;

    private int positionLocation = -1;
    private int tintLocation = -1;
    private int mvpLocation = -1;
    /**
     * Radial offsets from half the width: the inner edge sits innerWidth inside it and the outer
     * edge outerWidth beyond it.
     */
    private float innerWidth = 0.2f;
    private float outerWidth = 0.2f;
    private int visibleSegments = segmentCount;
    private float[] color = new float[] { 0.97f, 0.55f, 0.13f, 1.0f };

    /**
     * True when (x, y) lies within 0.5 of (0.5, 0.5), the circle inscribed in the unit square.
     */
    private static boolean isInsideCircle(double x, double y) {
        return ((x - 0.5) * (x - 0.5)) + ((y - 0.5) * (y - 0.5)) <= (0.5 * 0.5);
    }

    public void setProgress(float progress) {
        // The cast truncates: with 100 segments, progress 0.337 gives 33; values above 1 cap at
        // segmentCount, and results below 2 leave nothing to draw.
        int count = Math.min(segmentCount, (int)(segmentCount * progress));
        if (visibleSegments != count) {
            visibleSegments  = count;
            setVisible(true);
        }
    }

    public void setColor(float r, float g, float b) {
        color[0] = r;
        color[1] = g;
        color[2] = b;
    }

    @Override
    public void draw(float[] camera, float[] rotation, float[] perspective) {
        super.draw(camera, rotation, perspective);

        // A strip needs at least two segments (four vertices) to form any triangle.
        if (!isShown() || getAlpha() < 0.01f || shaderProgram == -1 || visibleSegments < 2) {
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

        color[3] = getAlpha();
        GLES20.glUniform4fv(tintLocation, 1, color, 0);

        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES20.GL_BLEND);

        if (visibleSegments > 1) {
            // capacity / 3 is the vertex count, which is two per visible segment.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexBuffer.capacity() / 3);
        }

        GLUtils.checkGlError("drawing ring");
    }

    @Override
    public boolean hitTest(float[] mat, Ray ray) {
        boolean result = false;

        if(!isEnabled() || !isShown() || mat == null) {
            return result;
        }

        Vector3d point = intersect(mat, ray);

        // A hit needs a non-negative z from the intersection and a point inside the inscribed
        // circle.
        if (point.z >= 0 && isInsideCircle(point.x, point.y))
        {
            result = true;
        }


        return result;
    }

    @Override
    public void initialize()
    {
        super.initialize();

        final String vertexShader =
                "uniform mat4 u_MVP;\n" +
                        "uniform mat4 u_MVMatrix;\n" +
                        "uniform vec3 u_LightPos;\n" +
                        "uniform vec4 u_Tint;\n" +
                        "attribute vec4 a_Position;\n" +
                        "attribute vec3 a_Normal;\n" +
                        "varying vec4 v_Color;\n" +
                        "void main() {\n" +
                        "    v_Color = vec4(u_Tint.xyz, u_Tint.w);\n" +
                        "    gl_Position = u_MVP * a_Position;\n" +
                        "}";

        // The fragment shader.
        final String fragmentShader =
                "precision mediump float;\n" +
                        "varying vec4 v_Color;\n" +
                        "void main() {\n" +
                        "   gl_FragColor = v_Color;\n" +
                        "}";

        createProgram(vertexShader, fragmentShader);

        mvpLocation = GLES20.glGetUniformLocation(shaderProgram, "u_MVP");
        positionLocation = GLES20.glGetAttribLocation(shaderProgram, "a_Position");

        tintLocation = GLES20.glGetUniformLocation(shaderProgram, "u_Tint");
    }

    /**
     * The new count takes effect only at the next geometry rebuild; visibleSegments is not
     * recomputed here.
     */
    public void setSegmentCount(int count) {
        segmentCount = count;
    }

    @Override
    public void updateVertexBuffer() {
        // With fewer than two segments, the existing buffer is cleared and no geometry is built.
        if (visibleSegments < 2) {
            if (vertexBuffer != null) {
                ((Buffer) vertexBuffer).clear();
            }
            return;
        }

        int offset = 0;
        float[] buffer = new float[visibleSegments * 6];
        float centerX = getWidth() / 2.0f;
        float centerY = getHeight() / 2.0f;

        // With width and height 1 and both border values 0.2, the centers are 0.5, so the inner
        // radius is 0.3 and the outer 0.7.
        double ix = centerX - innerWidth;
        double ox = centerX + outerWidth;
        double iy = centerY - innerWidth;
        double oy = centerY + outerWidth;

        for (int i = 0; i < visibleSegments; i++) {
            // The angle starts at -π/2 and advances 2π/(segmentCount-1) per step, so i =
            // segmentCount-1 reaches 3π/2 and closes the circle; with 100 segments, step 33 is at
            // 2π·33/99 - π/2 = π/6.
            double p = (double)i / (double)(segmentCount - 1) * 2 * Math.PI - (Math.PI / 2);
            double sin = Math.sin(p);
            double cos = Math.cos(p);

            // The outer vertex comes first, then the inner one at the same angle, so each
            // consecutive pair adds one quad to the strip.
            buffer[offset++] = centerX + (float)(ox * cos);
            buffer[offset++] = centerY + (float)(oy * sin);
            buffer[offset++] = 0;

            buffer[offset++] = centerX + (float)(ix * cos);
            buffer[offset++] = centerY + (float)(iy * sin);
            buffer[offset++] = 0;
        }

        vertexBuffer = ByteBuffer.allocateDirect(buffer.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(buffer);
        ((Buffer) vertexBuffer).position(0);
    }

    /**
     * Stores the border widths without rebuilding; they apply at the next updateVertexBuffer.
     */
    public void setBorder(float inner, float outer) {
        innerWidth = inner;
        outerWidth = outer;
    }
}
