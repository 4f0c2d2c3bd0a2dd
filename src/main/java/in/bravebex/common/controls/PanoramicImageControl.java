/*
 * Draws an image wrapped on a vertical arc of a cylinder centered on the positive z axis. The
 * texture comes from a SharedTexture uploaded every frame, or from a bitmap that an ImageProvider
 * produces on a background thread; draw picks that bitmap up, turns it into a GL texture and
 * recycles it. initialize compiles the tint shader and builds the mesh through rebuildMesh, which
 * sizes the arc from the control's aspect ratio and fills the vertex and texture coordinate
 * buffers that draw feeds to a triangle strip.
 */
package in.bravebex.common.controls;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import in.bravebex.common.components.SharedTexture;
import in.bravebex.common.opengl.PanoramicPhotoRecognizer;
import in.bravebex.common.utils.HLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Renders image for panoramic pictures
 * Creates cylinder element with texture
 */
public class PanoramicImageControl extends Control {
    private int positionAttrib = -1;

    private int tintUniform = -1;

    private int texCoordAttrib = -1;
    private int textureUniform = -1;
    private int mvpUniform = -1;

    private int textureId = -1;
    private SharedTexture sharedTexture = null;
    private float radius = 50;
    private float panoramaHeight = 40;
    private int segments = 15;
    private double arcAngle = Math.PI;
    private float[] tintColor = {1, 1, 1, 1};
    private ImageProvider imageProvider = null;
    /**
     * Written by the loading thread and read by the render thread, hence volatile; draw sets it
     * back to null once it is uploaded.
     */
    private volatile Bitmap bitmap = null;
    private boolean hasTexture = false;
    /**
     * Allows at most one background load at a time; the thread clears it on failure so that a
     * later draw retries.
     */
    private volatile boolean recognitionStarted = false;

    /**
     * Turns an arc length into radians at the current radius; a length of 50 at radius 50 is 1
     * radian.
     */
    private double angleForLength(float value) {
        return value / radius;
    }

    /**
     * Takes effect on the mesh only when rebuildMesh runs again.
     */
    public void setRadius(float radius) {
        this.radius = radius;
    }

    /**
     * Updates are held back until a texture exists, so the control stays still while the image
     * loads.
     */
    @Override public void update(long delta) {
        if (this.isShown() && hasTexture){
            super.update(delta);
        }
    }

    public void loadBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            // Replaces textureId and marks the texture present; a null or recycled bitmap is
            // ignored.
            this.textureId = in.bravebex.common.opengl.GLUtils.createTexture(bitmap);
            this.hasTexture = true;
        }
    }

    public void setSharedTexture(SharedTexture sharedTexture) {
        this.sharedTexture = sharedTexture;
    }

    @Override
    public void draw(float[] modelMatrix, float[] viewMatrix, float[] projectionMatrix) {
        super.draw(modelMatrix, viewMatrix, projectionMatrix);

        int drawableTextureId = this.textureId;

        // A shared texture wins and is uploaded every frame; -1 from it means there is nothing to
        // draw yet.
        if (sharedTexture != null) {
            drawableTextureId = sharedTexture.uploadTexture();
            hasTexture = drawableTextureId != -1;
        } else if (!hasTexture) {
            // With no bitmap yet, the background load is started if needed and this frame is
            // skipped.
            if (bitmap == null) {
                recognizePanoramic();
                return;
            }

            try {
                loadBitmap(bitmap);
                // Once copied to GL the bitmap is recycled and dropped, so later frames take the
                // hasTexture path.
                bitmap.recycle();
                bitmap = null;
            } catch (Exception e) {
                e.printStackTrace();
                HLog.error("SphereImageCOntrol", e.toString());
            }
            drawableTextureId = this.textureId;
        }

        // Drawing needs a visible control, an alpha of at least 0.01, a compiled program and a
        // texture.
        if (this.isShown() && !(getAlpha() < 0.01f) && this.shaderProgram != -1 && drawableTextureId != -1) {
            GLES20.glUseProgram(this.shaderProgram); // Add program to OpenGL environment
            in.bravebex.common.opengl.GLUtils.checkGlError("glUseProgram, mShaderId: " + this.shaderProgram);

            GLES20.glEnableVertexAttribArray(positionAttrib);
            in.bravebex.common.opengl.GLUtils.checkGlError("mPositionParam");

            // Prepare the texturecoordinates
            GLES20.glEnableVertexAttribArray(texCoordAttrib);
            GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false,
                    0, this.texCoordBuffer);

            // Set the ModelViewProjection matrix for this objectHolder
            Matrix.multiplyMM(this.modelMatrix, 0, modelMatrix, 0, this.getMatrix(), 0);
            // The MVP is the projection times this control's matrix combined with the incoming
            // model matrix.
            Matrix.multiplyMM(this.mvpMatrix, 0, projectionMatrix, 0, this.modelMatrix, 0);

            // Prepare the shape coordinates
            GLES20.glVertexAttribPointer(positionAttrib, 3,
                    GLES20.GL_FLOAT, false,
                    0, this.vertexBuffer);

            // Apply the projection and view transformation
            GLES20.glUniformMatrix4fv(mvpUniform, 1, false, this.mvpMatrix, 0);

            // Set the vertex colors
            tintColor[3] = getAlpha();
            GLES20.glUniform4fv(tintUniform, 1, tintColor, 0);

            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glEnable(GLES20.GL_BLEND);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, drawableTextureId);
            GLES20.glUniform1i(textureUniform, 0);

            // Draw the triangle
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, segments * 2);

            // Disable textures
            GLES20.glDisableVertexAttribArray(texCoordAttrib);

            in.bravebex.common.opengl.GLUtils.checkGlError("drawing panoramicimagecontrol");
        }
    }

    @Override
    public void initialize() {
        super.initialize();

        // The load starts here so that the bitmap may already be ready by the first draw.
        recognizePanoramic();

        String vertexShaderText = "" +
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
                "}";
        String fragmentShaderText = "" +
                "precision mediump float;\n" +
                "varying vec4 v_Color;\n" +
                "uniform sampler2D v_Texture;\n" +
                "varying vec2 texCoord;\n" +
                "void main() {\n" +
                "   gl_FragColor = v_Color*texture2D(v_Texture, texCoord);\n" +
                "}";

        this.createProgram(vertexShaderText, fragmentShaderText);

        this.positionAttrib = GLES20.glGetAttribLocation(this.shaderProgram, "a_Position");
        this.texCoordAttrib = GLES20.glGetAttribLocation(this.shaderProgram, "a_Texture");
        this.textureUniform = GLES20.glGetUniformLocation(this.shaderProgram, "v_Texture");
        this.mvpUniform = GLES20.glGetUniformLocation(this.shaderProgram, "u_MVP");
        this.tintUniform = GLES20.glGetUniformLocation(this.shaderProgram, "u_Tint");

        rebuildMesh(true);
    }

    @Override
    public void updateVertexBuffer() {
        rebuildMesh(true);
    }

    /**
     * Left empty because rebuildMesh fills the texture coordinates together with the vertices.
     */
    @Override
    public void updateTexCoordBuffer() {
    }

    @Override
    public void release() {
        // The shared texture is only let go; only a texture this control created is deleted.
        sharedTexture = null;
        if (textureId >= 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
        super.release();
    }

    public void setPanoramaHeight(float height) {
        this.panoramaHeight = height;
    }

    public void rebuildMesh(boolean fillTexCoord) {
        // Width over height of the control; height 40 with aspect 4 gives width 160, an arc of 3.2
        // radians at radius 50.
        float aspectRatio = this.getWidth() / this.getHeight();
        float h = panoramaHeight;
        float w = panoramaHeight * aspectRatio;
        arcAngle = angleForLength(w);

        // An arc over a full turn is capped at 2π and both sides shrink by the same factor, which
        // keeps the aspect; with aspect 10, width 400 gives 8 radians, k about 0.785, width about
        // 314 and height about 31.4.
        if (arcAngle > (Math.PI * 2)) {
            float k = (float) (Math.PI * 2 / arcAngle);
            arcAngle = Math.PI * 2;
            w *= k;
            h *= k;
        }
        setWidth(w);
        setHeight(h);

        float x, z, u, v;
        float top = h / 2;
        // About 30 segments per π radians and at least 10; 3.2 radians give 31, a full turn gives
        // 60.
        segments = Math.max(10, (int)(0.5 + arcAngle * 30 / Math.PI));
        float r = radius;

        float[] vertices = new float[segments * 2 *3];
        float[] textureCoords = fillTexCoord ? new float[segments * 4] : null;
        int vOffset, cOffset;
        // Starting at (π - arcAngle)/2 centers the arc on π/2, where x is 0 and z equals the
        // radius.
        double angle = (Math.PI - arcAngle) / 2;
        // Dividing by segments - 1 puts the last column exactly at the end of the arc.
        double angleDelta = arcAngle / ((double)segments - 1);

        for (int i = 0; i< segments; i++){
            vOffset = i*6;
            x = (float) (Math.cos(angle) * r);
            z = (float) (Math.sin(angle) * r);

            // u runs from 1 at the first column to 0 at the last, so the image runs against
            // increasing angle.
            u = 1 - i / ((float)segments-1);
            v = 0;
            // Each column writes a bottom vertex at -top, then a top vertex at +top with the same
            // x and z; v is 0 at the bottom and 1 at the top.
            vertices[vOffset] = vertices[vOffset + 3] = x;
            vertices[vOffset + 1] = -top;
            vertices[vOffset + 2] = z;
            vertices[vOffset + 5] = z;
            vertices[vOffset + 4] = top;

            cOffset = i*4;
            if (fillTexCoord) {
                textureCoords[cOffset] = textureCoords[cOffset + 2] = u;
                textureCoords[cOffset + 1] = v;
                textureCoords[cOffset + 3] = 1;
            }

            angle += angleDelta;
        }

        if (fillTexCoord) {
            // Direct buffers in native order for GL, rewound so that drawing reads from the first
            // value.
            this.texCoordBuffer = ByteBuffer.allocateDirect(textureCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            this.texCoordBuffer.put(textureCoords);
            ((Buffer) this.texCoordBuffer).position(0);
        }

        this.vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.vertexBuffer.put(vertices);
        ((Buffer) this.vertexBuffer).position(0);
    }

    protected void recognizePanoramic() {
        // Runs only with a provider and no load in progress; success clears the provider, so it
        // runs only once.
        if (imageProvider != null && !recognitionStarted) {
            recognitionStarted = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bitmap bitmap = imageProvider.createBitmap();
                        // The recognizer's score is only logged; the bitmap is handed to draw
                        // either way.
                        float k = PanoramicPhotoRecognizer.recognize(bitmap,0.1f);
                        HLog.debug("recognize", "k: " + k + " it is " + (k >= PanoramicPhotoRecognizer.THRESHOLD ? "panoramic" : "not panoramic"));
                        PanoramicImageControl.this.bitmap = bitmap;
                        imageProvider = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                        recognitionStarted = false;
                    }
                }
            }).start();
        }
    }
}
