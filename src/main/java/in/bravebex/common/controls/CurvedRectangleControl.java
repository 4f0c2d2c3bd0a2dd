/*
 * Draws a flat, tinted band bent into a circular arc and reports where a ray crosses it, as a
 * fraction of the arc. updateVertexBuffer samples segmentCount points along the arc and stores a
 * bottom and a top vertex for each. draw renders those vertices as one triangle strip through a
 * small lit shader, and intersect tests them as segmentCount-1 rectangles. The X pivot shifts
 * where the arc starts instead of translating it. The hit result stays in the shared rayDirection
 * vector for callers to read afterwards.
 */
package in.bravebex.common.controls;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.google.vr.sdk.base.sensors.internal.Vector3d;

import in.bravebex.common.components.Ray;
import in.bravebex.common.framework.GeometryHelpers;
import in.bravebex.common.opengl.GLUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CurvedRectangleControl extends Control {

        private int positionHandle = -1;

        private int tintHandle = -1;
        private int mvpHandle = -1;

        /**
         * The arc's span in radians, which updateVertexBuffer reads through cos and sin.
         */
        private double arcAngle = Math.PI;
        private float radius = 10.0f;
        private double startFraction = 0.0f;
        /**
         * The number of sample points along the arc, which gives segmentCount-1 quads and
         * segmentCount*2 strip vertices.
         */
        private int segmentCount = 20;
        /**
         * Holds six floats per sample point: bottom x, y, z followed by top x, y, z.
         */
        private float[] vertexData = null;
        private float[] tintColor = {0.0f, 0.3398f, 0.9023f, 1f};

    public void setArcAngle(double angle) {
            this.arcAngle = angle;
            setVisible(true);
        }
    public void setRadius(float radius) {
            this.radius = radius;
        setVisible(true);
    }

        @Override
        public void setPivot(float x, float y) {
            // Entity's X pivot is forced to 0, and the value becomes the fraction of arcAngle by
            // which the start angle shifts, so an x of 0.5 centres the arc on the local origin.
            super.setPivot(0, y);
            this.startFraction = x;
        }

        @Override
        public void draw(float[] parentMatrix, float[] projectionMatrix, float[] viewMatrix) {
            super.draw(parentMatrix, projectionMatrix, viewMatrix);

            if (!isShown() || getAlpha() < 0.01f || shaderProgram == -1)
                return;

            GLES20.glUseProgram(shaderProgram);
            GLUtils.checkGlError("glUseProgram");

            GLES20.glEnableVertexAttribArray(positionHandle);
            GLUtils.checkGlError("mPositionParam");

            Matrix.multiplyMM(modelMatrix, 0, parentMatrix, 0, getMatrix(), 0);
            Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);

            GLES20.glVertexAttribPointer(positionHandle, 3,
                    GLES20.GL_FLOAT, false,
                    0, vertexBuffer);


            GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);

            // The fragment shader writes the interpolated vertex colour unchanged, so this alpha
            // becomes the band's opacity.
            tintColor[3] = getAlpha();
            GLES20.glUniform4fv(this.tintHandle, 1, tintColor, 0);

            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glEnable(GLES20.GL_BLEND);

            // Draws every vertex pair: 20 sample points give 40 vertices, which is the whole
            // strip.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, segmentCount * 2);

            GLUtils.checkGlError("drawing rectangle");
        }

        @Override
        public Vector3d intersect(float[] parentMatrix, Ray ray) {
            // A z of -1 is the miss marker that callers check; it is set first so the early return
            // below reports a miss.
            rayDirection.set(0, 0, -1);
            if (vertexData == null || isVisible()) return rayDirection;
            Matrix.multiplyMM(modelMatrix, 0, parentMatrix, 0, getMatrix(), 0);
                // Each quad starts at step i's bottom vertex, with the bottom of step i+1 as one
                // edge and the top of step i as the other, all moved into world space by the model
                // matrix.
                for (int i = 0; i < segmentCount - 1; i++) {
                    float[] v00 = {vertexData[(i) * 6], vertexData[(i) * 6 + 1], vertexData[(i) * 6 + 2], 1};
                    float[] v01 = {vertexData[(i + 1) * 6], vertexData[(i + 1) * 6 + 1],
                            vertexData[(i + 1) * 6 + 2], 1};
                    float[] v10 = {vertexData[(i) * 6 + 3], vertexData[(i) * 6 + 4],
                            vertexData[(i) * 6 + 5], 1};

                    Matrix.multiplyMV(cornerOrigin, 0, modelMatrix, 0, v00, 0);
                    Matrix.multiplyMV(cornerX, 0, modelMatrix, 0, v01, 0);
                    Matrix.multiplyMV(cornerY, 0, modelMatrix, 0, v10, 0);

                    worldOrigin.set(cornerOrigin[0], cornerOrigin[1], cornerOrigin[2]);
                    worldX.set(cornerX[0], cornerX[1], cornerX[2]);
                    worldY.set(cornerY[0], cornerY[1], cornerY[2]);
                    GeometryHelpers.intersectRayRect(rayDirection, ray, worldOrigin, worldX, worldY);
                    // With 20 sample points, a hit halfway across segment 9 gives 9/19 + 0.5/19 =
                    // 0.5, the middle of the arc.
                    if (rayDirection.z != -1) {
                        // map the hit inside this segment to a fraction of the whole arc
                        rayDirection.x = (double) i / (double) (segmentCount - 1) + rayDirection.x / (double) (segmentCount - 1);

                        // Breaking here keeps the first segment, in arc order, that the ray hits.
                        break;
                    }
                }
        return rayDirection;
    }

        @Override
        public void initialize() {
            super.initialize();
            // The vertex shader floors the diffuse term at 0.5 and dims it slightly with distance
            // from u_LightPos before applying the tint; below, locations are fetched only for
            // u_MVP, a_Position and u_Tint.
            createProgram("uniform mat4 u_MVP;\n"
                + "uniform mat4 u_MVMatrix;\n"
                + "uniform vec3 u_LightPos;\n"
                + "uniform vec4 u_Tint;\n"
                + "attribute vec4 a_Position;\n"
                + "attribute vec3 a_Normal;\n"
                + "varying vec4 v_Color;\n"
                + "void main() {\n"
                + "    vec3 modelViewVertex = vec3(u_MVMatrix * a_Position);\n"
                + "    vec3 modelViewNormal = vec3(u_MVMatrix * vec4(a_Normal, 0.0));\n"
                + "    float distance = length(u_LightPos - modelViewVertex);\n"
                + "    vec3 lightVector = normalize(u_LightPos - modelViewVertex);\n"
                + "    float diffuse = max(dot(modelViewNormal, lightVector), 0.5   );\n"
                + "    diffuse = diffuse * (1.0 / (1.0 + (0.00001 * distance * distance)));\n"
                + "    v_Color = vec4((u_Tint * diffuse).xyz, u_Tint.w);\n"
                + "    gl_Position = u_MVP * a_Position;\n"
                + "}",
                            "precision mediump float;\n"
                                    + "varying vec4 v_Color;\n"
                                    + "void main() {\n"
                                    + "   gl_FragColor = v_Color;\n"
                                    + "}");
            mvpHandle = GLES20.glGetUniformLocation(shaderProgram, "u_MVP");
            positionHandle = GLES20.glGetAttribLocation(shaderProgram, "a_Position");
            tintHandle = GLES20.glGetUniformLocation(shaderProgram, "u_Tint");
        }

        @Override
        public void updateVertexBuffer() {
            // two vertices per step along the arc: one at the bottom edge, one at the top edge
            vertexData = new float[segmentCount * 6];

            // Angles start at π/2 plus the pivot shift and step down by arcAngle/(segmentCount-1).
            // With arcAngle π and a pivot of 0.5 the start is π, so in x,z the strip runs from
            // (-radius, -radius) through (0, 0) at the middle to (radius, -radius).
            double angle = this.arcAngle * this.startFraction + Math.PI / 2;
            double dA = -arcAngle / (double) (segmentCount - 1);
            int j = 0;
            float h = getHeight();
            for (int i = 0; i < segmentCount; i++) {
                vertexData[j * 6] = (float) (Math.cos(angle) * (double) radius);
                vertexData[j * 6 + 1] = 0;
                // Subtracting radius moves the circle so its point at π/2 lies at z 0, and the
                // rest of the arc bends toward negative z.
                vertexData[j * 6 + 5] = vertexData[j * 6 + 2] = (float) (Math.sin(angle) *
                        (double) radius) - radius;
                vertexData[j * 6 + 3] = vertexData[j * 6];
                vertexData[j * 6 + 4] = h;
                j++;
                angle += dA;
            }

            // The direct buffer uses native byte order for GL and is allocated only once, with
            // later calls reusing it; this works because segmentCount, and so the array length, is
            // never reassigned in this class.
            if (vertexBuffer == null) {
                vertexBuffer = ByteBuffer.allocateDirect(vertexData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            } else {
                ((Buffer) vertexBuffer).clear();
            }
            // After put, the position is rewound to 0 so glVertexAttribPointer reads from the
            // first vertex.
            this.vertexBuffer.put(vertexData);
            ((Buffer) this.vertexBuffer).position(0);
        }

        @Override
        public void release() {
            super.release();
        }
    }
