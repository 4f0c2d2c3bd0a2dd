/*
 * Renders frames streamed into an external OES texture onto either a flat quad or a textured
 * sphere. initialize generates the texture, compiles a shader that samples it through
 * samplerExternalOES, and wraps the texture in a SurfaceTexture, which producers get from
 * getSurfaceTexture. update latches the newest frame each tick before draw uses it. Geometry comes
 * from updateVertexBuffer: a sphere when shape is 2, the inherited quad otherwise.
 * updateTexCoordBuffer builds two texture-coordinate sets that draw alternates between on
 * successive calls, so split stereo layouts show a different half of the frame on consecutive
 * draws.
 */
package in.bravebex.common.controls;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;

import in.bravebex.common.opengl.GLUtils;
import in.bravebex.common.utils.HLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class PlayerDisplayControl extends Control
{
    /**
     * Shader handles filled in by initialize; each stays -1 until then.
     */
    private int positionLocation = -1;
    private int texCoordLocation = -1;
    private int textureLocation = -1;
    private int mvpLocation = -1;
    /**
     * Name of the external texture; -1 means initialize has not run, and update and draw both
     * return early while it is.
     */
    private int textureId = -1;

    /**
     * Two coordinate sets built by updateTexCoordBuffer; they hold the same data unless stereoMode
     * splits the frame, in which case flippedTexCoords addresses the other half.
     */
    private FloatBuffer texCoords = null;
    private FloatBuffer flippedTexCoords = null;
    /**
     * 0 uses the whole frame, 1 splits it along v (0..0.5 and 0.5..1), and 2 splits the quad along
     * u; any other value matches no case in updateTexCoordBuffer.
     */
    private int stereoMode = 0;
    /**
     * Inverted on every draw call, including skipped ones, so consecutive draws keep alternating
     * between the two coordinate sets.
     */
    private boolean useFlippedCoords = false;
    private SurfaceTexture surfaceTexture = null;

    /**
     * 2 selects the sphere; every other value uses the inherited quad.
     */
    private int shape = 0;
    /**
     * Sphere tessellation: rows is the number of latitude bands and columns the vertices around
     * each band edge; radius scales every sphere vertex.
     */
    private int columns = 48;
    private int rows = 48;
    private float radius = 99;

    /**
     * Needs a current GL context, and must run before the SurfaceTexture is created because that
     * wraps this texture id. Clamping stops sampling from wrapping across frame edges, and nearest
     * filtering reads single texels without blending.
     */
    private void initTexture()
    {
        textureId = GLUtils.genTexture();
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);

        // Drain pending GL errors reported by some Samsung drivers
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            // Calling glGetError until it returns zero clears every queued error flag, so the next
            // checkGlError does not report errors left here.
            int glError = 0;
            while ((glError = GLES20.glGetError()) != 0) {
                HLog.debug("samsung", "implementation defect glError " + glError);
            }
        }
    }

    /**
     * Null until initialize has run; frames written into it appear after the next update.
     */
    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    @Override
    public void update(long dt) {
        // Hidden or uninitialised controls skip latching, so pending frames wait until the control
        // is visible again.
        if (textureId == -1 || !isShown() || getAlpha() < 0.01f) {
            return;
        }

        if (surfaceTexture != null) {
            // Latches the newest available frame into the external texture; this must happen on
            // the GL thread before draw samples it.
            surfaceTexture.updateTexImage();
        }

        super.update(dt);
    }

    @Override
    public void draw(float[] camera, float[] rotation, float[] perspective) {
        super.draw(camera, rotation, perspective);

        // The toggle also runs on this early-return path, so the alternation stays in step with
        // the sequence of draw calls even when nothing is rendered.
        if (textureId == -1 || !isShown() || getAlpha() < 0.01f
                || shaderProgram == -1) {
            useFlippedCoords = !useFlippedCoords;
            return;
        }

        GLES20.glUseProgram(shaderProgram);
        GLUtils.checkGlError("glUseProgram, mShaderId: " + shaderProgram);

        GLES20.glEnableVertexAttribArray(positionLocation);
        GLUtils.checkGlError("mPositionParam");

        // Stride 2 * 4 bytes is two floats per vertex; the buffer chosen here changes on alternate
        // calls.
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 2 * 4, useFlippedCoords ? flippedTexCoords : texCoords);
        GLES20.glEnableVertexAttribArray(texCoordLocation);

        // model = camera × control matrix, then mvp = perspective × model, matching gl_Position =
        // u_MVP * a_Position in the shader.
        Matrix.multiplyMM(modelMatrix, 0, camera, 0, getMatrix(), 0);
        Matrix.multiplyMM(mvpMatrix, 0, perspective, 0, modelMatrix, 0);

        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);

        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES20.GL_BLEND);

        // The sampler reads unit 0, where the external texture is bound just before.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniform1i(textureLocation, 0);

        // shape 2 is the sphere
        if (shape == 2) {
            // Each latitude band is drawn as its own strip of columns*2 vertices starting at
            // slice*verticesPerRow; with 48x48 that is 48 calls of 96 vertices at offsets 0, 96,
            // 192 and so on, matching the packed order buildSphere writes.
            int verticesPerRow = columns * 2;
            int slices = rows;
            for (int slice = 0; slice < slices; slice += 1) {
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, slice * verticesPerRow, verticesPerRow);
            }
        } else {
            // Four vertices in strip order make the quad's two triangles.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }

        GLES20.glDisableVertexAttribArray(texCoordLocation);

        GLUtils.checkGlError("drawing image");

        useFlippedCoords = !useFlippedCoords;
    }

    @Override
    public void initialize()
    {
        // Order matters: the texture must exist before new SurfaceTexture(textureId) wraps it, and
        // createProgram must run before the locations are queried.
        super.initialize();

        initTexture();

        // The vertex shader.
        final String vertexShader =
                "uniform mat4 u_MVP;\n" +
                "attribute vec4 a_Position;\n" +
                "attribute vec2 a_Texture;\n" +
                "varying vec2 texCoord;\n" +
                "void main() {\n" +
                "    texCoord = a_Texture;\n" +
                "    gl_Position = u_MVP * a_Position;\n" +
                "}";

        // The fragment shader.
        final String fragmentShader =
                "#extension GL_OES_EGL_image_external : require\n" +
                        "precision mediump float;\n" +
                        "uniform samplerExternalOES v_Texture;\n" +
                        "varying vec2 texCoord;\n" +
                        "void main() {\n" +
                        "    gl_FragColor = texture2D(v_Texture, texCoord);\n" +
                        "}";

        createProgram(vertexShader, fragmentShader);

        positionLocation = GLES20.glGetAttribLocation(shaderProgram, "a_Position");
        texCoordLocation = GLES20.glGetAttribLocation(shaderProgram, "a_Texture");
        textureLocation = GLES20.glGetUniformLocation(shaderProgram, "v_Texture");
        mvpLocation = GLES20.glGetUniformLocation(shaderProgram, "u_MVP");

        // Frames written to this SurfaceTexture land in the texture that draw binds.
        surfaceTexture = new SurfaceTexture(textureId);

        GLUtils.checkGlError("init");
    }

    /**
     * The buffers are rebuilt only when the mode actually changes; passing the stored mode again
     * does nothing.
     */
    public void setStereoMode(int mode) {
        if (stereoMode != mode) {
            stereoMode = mode;
            updateTexCoordBuffer();
        }

    }

    /**
     * For the sphere, buildSphere's vertices replace the inherited quad geometry.
     */
    @Override
    public void updateVertexBuffer() {
        if (shape == 2) {
            this.buildSphere();
        } else {
            super.updateVertexBuffer();
        }
    }

    @Override
    public void release() {
        // Frees the SurfaceTexture and the external texture before the base class releases its
        // own resources.
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
        super.release();
    }

    /**
     * Resetting stereoMode to -1 makes the next setStereoMode call differ from the stored value,
     * so that call always rebuilds the coordinates for the new shape; no geometry is rebuilt here.
     */
    public void setShape(int shapeId) {
        shape = shapeId;
        stereoMode = -1;
    }

    @Override
    public void updateTexCoordBuffer() {
        if (shape == 2) {
            // For each band, u runs 0..1 in steps of 1/(columns-1) and v spans that band, so each
            // pair of coordinates lines up with one upper/lower vertex pair from buildSphere.
            int verticesPerRow = (columns * 2) + 2 + 1;
            int slices = rows;
            float[] buffer = new float[(verticesPerRow * slices) * 2];
            float[] flippedBuffer = null;
            if (stereoMode == 1) {
                flippedBuffer = new float[(verticesPerRow * slices) * 2];
            }

            float sliceStep = 1.0f / (columns - 1);

            int offset = 0;

            for (int slice = 0; slice < slices; slice += 1)
            {
                int sliceOffset = offset;

                for (int i = 0; i < columns; i += 1)
                {
                    // With rows 48, slice 0 gives top 0 and bottom 1/48 ≈ 0.0208; mode 1 halves
                    // these to 0 and 0.0104, and the flipped copy adds 0.5 to get 0.5 and 0.5104.
                    float topHeight    = (float)(slice + 0) / slices;
                    float bottomHeight = (float)(slice + 1) / slices;
                    float u = i * sliceStep;

                    if (stereoMode == 1) {
                        buffer[offset + 0] = u;
                        flippedBuffer[offset + 0] = u;
                        buffer[offset + 1] = topHeight / 2;
                        flippedBuffer[offset + 1] = buffer[offset + 1];

                        buffer[offset + 2] = u;
                        flippedBuffer[offset + 2] = u;
                        buffer[offset + 3] = bottomHeight / 2;
                        flippedBuffer[offset + 3] = buffer[offset + 3];

                        flippedBuffer[offset + 1] += 0.5f;
                        flippedBuffer[offset + 3] += 0.5f;
                    } else {
                        buffer[offset + 0] = u;
                        buffer[offset + 1] = topHeight;

                        buffer[offset + 2] = u;
                        buffer[offset + 3] = bottomHeight;
                    }

                    offset += 4;
                }

                // Copies the band's first coordinate pair to the slot after its last column,
                // guarded against running past the array.
                if (offset < buffer.length) {
                    buffer[offset + 0] = buffer[sliceOffset + 0];
                    buffer[offset + 1] = buffer[sliceOffset + 1];
                }

                if (flippedBuffer != null && offset < flippedBuffer.length) {
                    flippedBuffer[offset + 0] = flippedBuffer[sliceOffset + 0];
                    flippedBuffer[offset + 1] = flippedBuffer[sliceOffset + 1];
                }
            }

            // Direct native-order buffers are what glVertexAttribPointer reads; position is reset
            // to 0 so GL reads from the start.
            texCoords = ByteBuffer.allocateDirect(buffer.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            texCoords.put(buffer);
            ((Buffer) texCoords).position(0);

            flippedTexCoords = ByteBuffer.allocateDirect(buffer.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            // Without a split mode both buffers receive the same data, so the alternation in draw
            // has no visible effect.
            flippedTexCoords.put(flippedBuffer != null ? flippedBuffer : buffer);
            ((Buffer) flippedTexCoords).position(0);
        } else {
            // 32 bytes holds four (u, v) float pairs, one for each quad vertex.
            texCoords = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
            flippedTexCoords = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();

            switch (stereoMode)
            {
                case 0:
                    float[] buffer = {
                            0.0f, 0.0f,
                            1.0f, 0.0f,
                            0.0f, 1.0f,
                            1.0f, 1.0f
                    };

                    texCoords.put(buffer);
                    flippedTexCoords.put(buffer);
                    break;
                case 1:
                    // Mode 1: texCoords reads v 0..0.5 and the flipped set v 0.5..1.
                    texCoords.put(new float[]{
                            0.0f, 0.0f,
                            1.0f, 0.0f,
                            0.0f, 0.5f,
                            1.0f, 0.5f
                    });
                    flippedTexCoords.put(new float[]{
                            0.0f, 0.5f,
                            1.0f, 0.5f,
                            0.0f, 1.0f,
                            1.0f, 1.0f
                    });
                    break;
                case 2:
                    // Mode 2: the split runs along u, with texCoords reading 0..0.5 and the
                    // flipped set 0.5..1.
                    texCoords.put(new float[]{
                            0.0f, 0.0f,
                            0.5f, 0.0f,
                            0.0f, 1.0f,
                            0.5f, 1.0f
                    });
                    flippedTexCoords.put(new float[]{
                            0.5f, 0.0f,
                            1.0f, 0.0f,
                            0.5f, 1.0f,
                            1.0f, 1.0f
                    });
                    break;
            }

            ((Buffer) texCoords).position(0);
            ((Buffer) flippedTexCoords).position(0);

        }
    }

    /**
     * Latitude runs from -π/2 to +π/2 in rows bands. Each band emits columns pairs of vertices, a
     * lower-latitude then a higher-latitude point at the same longitude, forming one triangle
     * strip per band at radius·(cos pitch·cos angle, sin pitch, cos pitch·sin angle).
     */
    public void buildSphere() {
        float[] buffer = new float[(((columns * 2) + 2 + 1) * rows) * 3];
        int offset = 0;

        double pitchStep = 1.0 / rows;
        float sliceStep = 1.0f / (columns - 1);

        for (int pitch = 0; pitch < rows; pitch += 1)
        {
            // With rows 48, band 0 has pitch1 = -π/2 and pitch2 = π·(1/48 - 0.5) ≈ -1.505 rad; the
            // last band ends at +π/2.
            float pitch1 = (float)(Math.PI * (pitch * pitchStep - 0.5));
            float pitch2 = (float)(Math.PI * ((pitch + 1) * pitchStep - 0.5));
            float cosPitch1 = (float)Math.cos(pitch1);
            float cosPitch2 = (float)Math.cos(pitch2);
            float sinPitch1 = (float)Math.sin(pitch1);
            float sinPitch2 = (float)Math.sin(pitch2);

            for (int slice = 0; slice < columns; slice += 1) {
                // Longitude starts at -π and falls by 2π/(columns-1) per column, so the last
                // column reaches -3π, the same direction as the first, which closes the seam.
                float angle = -(float)Math.PI + (2 * -(float)Math.PI) * slice * sliceStep;
                float cosAngle = (float)Math.cos(angle);
                float sinAngle = (float)Math.sin(angle);

                buffer[offset + 0] = radius * cosPitch1 * cosAngle;
                buffer[offset + 1] = radius * sinPitch1;
                buffer[offset + 2] = radius * cosPitch1 * sinAngle;
                offset += 3;

                buffer[offset + 0] = radius * cosPitch2 * cosAngle;
                buffer[offset + 1] = radius * sinPitch2;
                buffer[offset + 2] = radius * cosPitch2 * sinAngle;
                offset += 3;
            }
        }

        // Replaces the inherited vertexBuffer that draw passes to glVertexAttribPointer.
        vertexBuffer = ByteBuffer.allocateDirect(buffer.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(buffer);
        ((Buffer) vertexBuffer).position(0);
    }

}
