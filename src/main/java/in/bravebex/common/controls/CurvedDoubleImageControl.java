/*
 * Draws two images on one vertical strip bent along a circular arc, switching between them at a
 * progress threshold, and hit-tests a ray against the curved strip. The radius, arc angle, column
 * count and pivot fraction determine the vertex positions. Control.draw rebuilds these through
 * updateVertexBuffer whenever setRadius, setArcAngle or invalidateGeometry raises the inherited
 * visible flag. Each column has a bottom and a top vertex drawn as a triangle strip, with u
 * running from 0 to 1 across the columns. intersect tests the quads between neighbouring columns
 * and reports how far along the arc the ray hit.
 */
package in.bravebex.common.controls;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.google.vr.sdk.base.sensors.internal.Vector3d;

import in.bravebex.common.components.Ray;
import in.bravebex.common.framework.GeometryHelpers;
import in.bravebex.common.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CurvedDoubleImageControl extends Control {

    /**
     * Shader attribute and uniform locations, looked up once in initialize.
     */
    private int aPositionLoc = -1, uTintLoc = -1, aTextureLoc = -1, uTextureLoc = -1, uTexture2Loc = -1, uProgressLoc = -1, uMvpLoc = -1;
    private int[] textures = null;
    private Vector3d hitPoint = new Vector3d();
    private float[] tint = new float[]{1, 1, 1, 1};
    private float progress = 0;
    /**
     * Set by setTextures; draw skips the control until then.
     */
    private boolean texturesReady = false;

    /**
     * arcAngle is in radians, segments is the column count, and angleOffset is the fraction of the
     * arc placed at the local origin by setPivot.
     */
    private double arcAngle = Math.PI;
    private float radius = 10f;
    private double angleOffset = 0;
    private int segments = 20;

    /**
     * A bottom and top vertex per column, six floats per column; null until the first vertex
     * rebuild, and intersect needs it.
     */
    private float[] curveVertices = null;


    public Vector3d pointOnArc(double ratio, double radius) {
        double x, y;
        // The angle starts at pi/2 and falls as ratio grows, and subtracting radius puts the point
        // at angle pi/2 on the origin; with arcAngle pi, offset 0 and radius 10, ratio 0 gives
        // (0,0,0) and ratio 1 gives (0,0,-20).
        double theta = Math.PI/2 + arcAngle*angleOffset - arcAngle*ratio;
        x = radius*Math.cos(theta);
        y = 0;
        double z = radius*Math.sin(theta) - radius;
        return new Vector3d(x, y, z);
    }

    public void setArcAngle(double angle) {
        this.arcAngle = angle;
        setVisible(true);
    }

    public void setProgress(float progress) {
        // Fraction of u below which the second texture is shown; 0 shows only the first texture.
        this.progress =  progress;
    }

    @Override
    public void setPivot(float anchorX, float anchorY) {
        // The horizontal anchor moves the arc instead of the quad: anchorX 0.5 with arcAngle pi
        // starts the arc at angle pi, which puts the arc's midpoint at the origin.
        super.setPivot(0, anchorY);
        this.angleOffset = anchorX;
    }

    public void setTextures(Bitmap bitmap1, Bitmap bitmap2) {

        // Old textures are deleted first, so calling this again does not leak GL textures.
        if(textures != null) {
            GLES20.glDeleteTextures(textures.length, textures, 0);
            textures = null;
        }

        textures = new int[2];
        // A null or recycled bitmap leaves 0 in its slot, and the control is still marked ready.
        if (bitmap1 != null && !bitmap1.isRecycled()) {
            textures[0] = GLUtils.createTexture(bitmap1);
        }

        if (bitmap2 != null && !bitmap2.isRecycled()) {
            textures[1] = GLUtils.createTexture(bitmap2);
        }

        this.texturesReady = true;
    }

    @Override
    public void draw(float[] viewMatrix, float[] worldMatrix, float[] perspectiveMatrix) {
        super.draw(viewMatrix, worldMatrix, perspectiveMatrix);

        // Skipped until textures exist, while hidden, at an effective alpha below 0.01, or before
        // initialize has made a program; super.draw has already rebuilt any dirty buffers.
        if ((texturesReady) && isShown() && !(getAlpha() < 0.01f) && (shaderProgram != -1)) {
            GLES20.glUseProgram(shaderProgram);
            GLUtils.checkGlError("glUseProgram, mShaderId: " + shaderProgram);

            GLES20.glEnableVertexAttribArray(aPositionLoc);
            GLUtils.checkGlError("mPositionParam");


            // A stride of 8 bytes is two floats per texture coordinate.
            GLES20.glVertexAttribPointer(aTextureLoc, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
            GLES20.glEnableVertexAttribArray(aTextureLoc);

            // MVP is projection times view times the control matrix, which includes the parent's
            // matrix.
            Matrix.multiplyMM(modelMatrix, 0, viewMatrix, 0, getMatrix(), 0);
            Matrix.multiplyMM(mvpMatrix, 0, perspectiveMatrix, 0, modelMatrix, 0); //PROJECTION

            GLES20.glVertexAttribPointer(aPositionLoc, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
            GLES20.glUniformMatrix4fv(uMvpLoc, 1, false, mvpMatrix, 0);

            // The tint's alpha carries the effective alpha, including the parent factor.
            tint[3] = getAlpha();
            GLES20.glUniform4fv(uTintLoc, 1, tint, 0);
            GLES20.glUniform1f(uProgressLoc, progress);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glEnable ( GLES20.GL_BLEND );

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            // The first image goes on unit 0 and the second on unit 1, matching the sampler
            // indexes set next.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            GLES20.glUniform1i(uTextureLoc, 0);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1]);
            GLES20.glUniform1i(uTexture2Loc, 1);

            // Two vertices per column, so 20 columns draw 40 vertices forming 38 triangles.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, segments *2);

            GLES20.glDisableVertexAttribArray(aTextureLoc);
            GLUtils.checkGlError("drawing image");
        }
    }

    public double angleAt(double ratio){
        // The same angle as pointOnArc without the pi/2 base; with arcAngle pi and offset 0.5,
        // ratio 0.5 gives 0.
        return arcAngle*angleOffset - arcAngle*ratio;
    }

    @Override
    public Vector3d intersect(float[] view, Ray ray) {
        hitPoint.set(0, 0, -1);

        // Tested only once vertices exist and no rebuild is pending, so the test uses the geometry
        // that was last drawn.
        if(curveVertices != null && !isVisible()) {
            Vector3d worldOrigin = new Vector3d();
            Vector3d worldX = new Vector3d();
            Vector3d worldY = new Vector3d();

            Matrix.multiplyMM(modelMatrix, 0, view, 0, getMatrix(), 0);

            // segments columns give segments - 1 quads, each with column i's bottom as origin,
            // column i+1's bottom as its x corner and column i's top as its y corner; the first
            // quad hit wins.
            for (int i = 0; i < segments - 1; i++) {
                float[] origin = new float[]{curveVertices[i*6], curveVertices[i*6 + 1], curveVertices[i*6 + 2], 1}, x = new float[]{curveVertices[(i + 1)*6], curveVertices[(i + 1)*6 + 1], curveVertices[(i + 1)*6 + 2], 1}, y = new float[]{curveVertices[i*6 + 3], curveVertices[i*6 + 4], curveVertices[i*6 + 5], 1};
                Matrix.multiplyMV(cornerOrigin, 0, modelMatrix, 0, origin, 0);
                Matrix.multiplyMV(cornerX, 0, modelMatrix, 0, x, 0);
                Matrix.multiplyMV(cornerY, 0, modelMatrix, 0, y, 0);
                worldOrigin.set(cornerOrigin[0], cornerOrigin[1], cornerOrigin[2]);
                worldX.set(cornerX[0], cornerX[1], cornerX[2]);
                worldY.set(cornerY[0], cornerY[1], cornerY[2]);

                GeometryHelpers.intersectRayRect(hitPoint, ray, worldOrigin, worldX, worldY);
                // A z other than the starting -1 marks a hit; with 20 columns, x halfway across
                // quad 4 becomes 4/19 + 0.5/19, about 0.237 of the arc.
                if (hitPoint.z != -1) {
                    // map the hit within this segment onto the whole arc
                    hitPoint.x = (double) i / (segments - 1) + hitPoint.x / (segments - 1);
                    break;
                }
            }
        }
        return hitPoint;
    }

    @Override
    public void initialize() {
        super.initialize();

        String vertexShaderCodeString =
                        "uniform mat4 u_MVP;\n" +
                        "uniform vec4 u_Tint;\n" +
                        "attribute vec4 a_Position;\n" +
                        "attribute vec2 a_Texture;\n" +
                        "varying vec4 v_Color;\n" +
                        "varying vec2 texCoord;\n" +
                        "void main() {\n" +
                        "    v_Color = u_Tint;\n" +
                        "    texCoord = a_Texture;\n" +
                        "    gl_Position = u_MVP * a_Position;\n" + "}";

        // Fragments left of u_Progress sample the second texture and the rest sample the first,
        // both multiplied by the tint.
        String fragmentShaderCodeString =
                        "precision mediump float;\n" +
                        "varying vec4 v_Color;\n" +
                        "uniform sampler2D u_Texture, u_Texture2;\n" +
                        "uniform float u_Progress;\n" +
                        "varying vec2 texCoord;\n" +
                        "void main() {\n" +
                        "   if(texCoord.x >= u_Progress)\n" +
                        "       gl_FragColor = v_Color*texture2D(u_Texture, texCoord);\n" +
                        "   else\n" +
                        "       gl_FragColor = v_Color*texture2D(u_Texture2, texCoord);\n" +
                        "}";
        // Issues GL calls, so initialize, and therefore ControlsGroup.addControl for this control,
        // needs a current GL context.
        createProgram(vertexShaderCodeString, fragmentShaderCodeString);

        aPositionLoc = GLES20.glGetAttribLocation(shaderProgram, "a_Position");
        aTextureLoc = GLES20.glGetAttribLocation(shaderProgram, "a_Texture");
        uTextureLoc = GLES20.glGetUniformLocation(shaderProgram, "u_Texture");
        uTexture2Loc = GLES20.glGetUniformLocation(shaderProgram, "u_Texture2");
        uProgressLoc = GLES20.glGetUniformLocation(shaderProgram, "u_Progress");
        uMvpLoc = GLES20.glGetUniformLocation(shaderProgram, "u_MVP");
        uTintLoc = GLES20.glGetUniformLocation(shaderProgram, "u_Tint");

        GLUtils.checkGlError("init");
    }

    @Override
    public void updateVertexBuffer() {
        curveVertices = new float[segments*6];
        // Columns start at pi/2 plus the pivot's share of the arc and step down by
        // arcAngle/(segments-1), so the last column lands exactly arcAngle further on.
        double startAngle = Math.PI/2 + arcAngle*angleOffset;
        double offset = arcAngle / (double)(segments - 1);
        float h = getHeight();

        for(int i = 0; i < segments; i++) {
            // The bottom and top vertices share x and z and differ only in y, 0 against the
            // control height.
            curveVertices[i*6] = (float)(radius * Math.cos(startAngle));
            curveVertices[i*6 + 3] = (float)(radius * Math.cos(startAngle));

            curveVertices[i*6 + 1] = 0;

            curveVertices[i*6 + 2] = (float) (radius * Math.sin(startAngle)) - radius;
            curveVertices[i*6 + 5] = (float) (radius * Math.sin(startAngle)) - radius;

            curveVertices[i*6 + 4] = h;
            startAngle -= offset;
        }

        // GL reads a direct native-order buffer; once allocated it is cleared and refilled.
        if (vertexBuffer == null) {
            vertexBuffer = ByteBuffer.allocateDirect(curveVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        } else {
            vertexBuffer.clear();
        }

        vertexBuffer.put(curveVertices);
        vertexBuffer.position(0);
    }

    @Override
    public void release() {
        // Deletes both textures before the base class deletes the program.
        if(textures != null) {
            GLES20.glDeleteTextures(textures.length, textures, 0);
        }
        textures = null;
        super.release();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        this.setVisible(true);
    }

    @Override
    public void updateTexCoordBuffer() {
        float[] texturesInfo = new float[segments*4];

        for(int i = 0; i < segments; i++) {
            // u steps from 0 to 1 across the columns, so column 19 of 20 gets 1; v is 0 at the
            // bottom vertex and 1 at the top.
            texturesInfo[i*4] = (float)i/(float)(segments-1);
            texturesInfo[i*4 + 2] = (float)i/(float)(segments-1);

            texturesInfo[i*4 + 1] = 0;
            texturesInfo[i*4 + 3] = 1;

        }

        // Unlike the base class, this allocates a new buffer on every call instead of reusing one.
        texCoordBuffer = ByteBuffer.allocateDirect(texturesInfo.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoordBuffer.put(texturesInfo);
        texCoordBuffer.position(0);
    }
}
