/*
 * Draws a textured, alpha-tinted quad whose texture comes from a shared texture, a bitmap passed
 * to setBitmap, or an ImageProvider. With a provider, startImageLoad runs createBitmap on a new
 * thread and stores the result in the bitmap field. A later draw on the GL thread sees that
 * bitmap, uploads it through setBitmap, recycles it and sets hasTexture. Until a texture exists,
 * draw returns without drawing and retries starting the load each frame. setBitmap, draw and
 * release issue GL calls and need the GL context, and initialize must build the program before
 * anything is drawn.
 */
package in.bravebex.common.controls;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import in.bravebex.common.components.SharedTexture;
import in.bravebex.common.opengl.GLUtils;
import in.bravebex.common.utils.HLog;

public class ImageControl extends Control {

    private int positionHandle = -1;
    private int tintHandle = -1;
    private int texCoordHandle = -1;
    private int textureHandle = -1;
    private int mvpHandle = -1;
    /**
     * Owned GL texture name, -1 when there is none; setBitmap and release delete it.
     */
    private int textureId = -1;

    private SharedTexture sharedTexture = null;
    /**
     * Only the alpha slot changes, set each frame from getAlpha.
     */
    private float[] tint = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };

    private volatile ImageProvider provider = null;
    private volatile Bitmap bitmap = null;
    /**
     * While false, draw takes the load-and-upload path; set to true once a texture has been
     * created.
     */
    private boolean hasTexture = false;
    /**
     * Stops startImageLoad from starting a second thread while one is running.
     */
    private volatile boolean loading = false;

    public void setBitmap(Bitmap bitmap) {
        // Deletes the previous texture first so that replacing an image does not leave the old one
        // allocated.
        if (textureId != -1) {
            GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
            textureId = -1;
        }
        // A null or recycled bitmap leaves no texture and does not change hasTexture; the bitmap
        // is not recycled here, so the caller still owns it.
        if(bitmap != null && !bitmap.isRecycled()){
            textureId = GLUtils.createTexture(bitmap);
            hasTexture = true;
        }
    }

    public synchronized void setProvider(ImageProvider provider) {
        // Forces the next draw to load from the new provider, dropping a bitmap the previous one
        // made; the load itself starts from draw or initialize.
        hasTexture = false;
        bitmap = null;
        this.provider = provider;
    }
    @Override
    public void draw(float[] view, float[] parent, float[] perspective) {
        super.draw(view, parent, perspective);

        if (!isShown() || shaderProgram == -1) {
            return;
        }

        // Local copy so that a shared texture's name can be used for this frame without replacing
        // the owned one.
        int textureId = this.textureId;

        if (sharedTexture != null) {
            textureId = sharedTexture.uploadTexture();
            hasTexture = textureId != -1;
        } else if (!hasTexture) {
            // Upload the bitmap loaded in the background, or start loading it
            if (bitmap == null) {
                // Nothing has finished loading yet; startImageLoad ignores the call when no
                // provider is set or a load is already running.
                startImageLoad();
                return;
            }
            try {
                // If the upload throws, bitmap is kept and hasTexture stays false, so the next
                // frame tries again.
                setBitmap(bitmap);
                bitmap.recycle();
                bitmap = null;
            } catch (Exception e) {
                e.printStackTrace();
                HLog.error("SphereImageCOntrol", e.toString());
            }
            // Rereads the field because setBitmap has just replaced it.
            textureId = this.textureId;
        }

        // The upload above still happens at near-zero alpha, so the texture is ready when the
        // control fades in.
        if (textureId == -1 || getAlpha() < 0.01f) {
            return;
        }
        GLES20.glUseProgram(shaderProgram);
        GLUtils.checkGlError("glUseProgram, mShaderId: " + shaderProgram);

        GLES20.glEnableVertexAttribArray(positionHandle);
        GLUtils.checkGlError("mPositionParam");

        // Stride is 2 * 4 bytes: two 4-byte floats per texture coordinate.
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoordHandle);

        // Apply the projection and view transformation
        Matrix.multiplyMM(modelMatrix, 0, view, 0, getMatrix(), 0);

        Matrix.multiplyMM(mvpMatrix, 0, perspective, 0, modelMatrix, 0);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        // Apply the projection and view transformation
        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);

        // The RGB part of the tint stays 1, so only transparency changes: at alpha 0.5, an opaque
        // red texel (1, 0, 0, 1) is drawn as (1, 0, 0, 0.5).
        tint[3] = getAlpha();
        GLES20.glUniform4fv(tintHandle, 1, tint, 0);

        // Set the source blending factors
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // Enable alpha blending
        GLES20.glEnable(GLES20.GL_BLEND);

        // Bind the texture to this unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        // Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
        GLES20.glUniform1i(textureHandle, 0);
        // Draw the item
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Only the texture-coordinate array is disabled afterwards; the position array stays
        // enabled.
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        GLUtils.checkGlError("drawing image");
    }

    @Override
    public void initialize() {
        super.initialize();
        // Starts the provider load before the shaders are compiled, so decoding runs on its own
        // thread while the program is built.
        startImageLoad();

        String vertexShader = "uniform mat4 u_MVP;\n" +
                "uniform vec4 u_Tint;\n" +
                "attribute vec4 a_Position;\n" +
                "attribute vec2 a_Texture;\n" +
                "varying vec4 v_Color;\n" +
                "varying vec2 texCoord;\n" +
                "void main() {\n" +
                "    v_Color = u_Tint;\n" +
                "    texCoord = a_Texture;\n" +
                "    gl_Position = u_MVP * a_Position;\n" +
                "}";

        String fragmentShader = "precision mediump float;\n" +
                "varying vec4 v_Color;\n" +
                "uniform sampler2D v_Texture;\n" +
                "varying vec2 texCoord;\n" +
                "void main() {\n" +
                "   gl_FragColor = v_Color*texture2D(v_Texture, texCoord);\n" +
                "}";

        createProgram(vertexShader, fragmentShader);

        positionHandle = GLES20.glGetAttribLocation(shaderProgram, "a_Position");
        texCoordHandle = GLES20.glGetAttribLocation(shaderProgram, "a_Texture");
        textureHandle = GLES20.glGetUniformLocation(shaderProgram, "v_Texture");
        mvpHandle = GLES20.glGetUniformLocation(shaderProgram, "u_MVP");
        tintHandle = GLES20.glGetUniformLocation(shaderProgram, "u_Tint");

        GLUtils.checkGlError("init");
    }

    @Override
    public void release() {
        sharedTexture = null;
        // Texture names are non-negative; -1 means there is nothing to delete.
        if (textureId >= 0) {
            GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
        }
        super.release();
    }

    /**
     * Runs createBitmap off the GL thread, and only a later draw picks up the result. On success
     * provider becomes null, so further calls do nothing until setProvider supplies another one.
     * A result from a provider that setProvider has replaced meanwhile is dropped, and after a
     * failure the next draw starts the load again.
     */
    protected void startImageLoad() {
        final ImageProvider loaded = provider;
        if (loaded != null && !loading) {
            loading = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Bitmap result = loaded.createBitmap();
                        synchronized (ImageControl.this) {
                            if (provider == loaded) {
                                bitmap = result;
                                provider = null;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    loading = false;
                }
            }).start();
        }
    }
}
