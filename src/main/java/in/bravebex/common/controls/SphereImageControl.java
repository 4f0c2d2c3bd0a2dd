/*
 * Renders a textured sphere of radius 99 and hosts child controls that mark regions on it. The
 * image comes either from a SharedTexture or from a Bitmap that loadImageAsync builds on a
 * background thread from the ImageProvider; the next draw call uploads that bitmap to a GL texture
 * and recycles it. updateVertexBuffer runs buildSphere to fill the position and texture-coordinate
 * buffers as one triangle strip per latitude band, and draw issues one glDrawArrays per band.
 * Region controls are created lazily in update, only after the texture is ready, and follow this
 * control's visibility.
 */
package in.bravebex.common.controls;

import static android.opengl.GLES20.*;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import in.bravebex.common.components.SharedTexture;
import in.bravebex.common.opengl.GLUtils;
import in.bravebex.common.utils.HLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class SphereImageControl extends FrameLayout {

    private int positionLocation = -1;
    private int tintLocation = -1;
    private int textureLocation = -1;
    private int samplerLocation = -1;
    private int mvpLocation = -1;
    private int textureId = -1;

    /**
     * Tessellation: rows latitude bands and columns vertices around each ring; buildSphere and
     * draw both derive vertex counts from these two values.
     */
    private int columns = 48;
    private int rows = 48;
    /**
     * Sphere radius; it also scales region sizes and is the base distance for region placement in
     * createRegionControls.
     */
    private float radius = 99;
    private float[] tint = {1, 1, 1, 1};

    private volatile ImageProvider imageProvider = null;
    private volatile Bitmap bitmap = null;
    /**
     * Set once a texture id exists; update does nothing until then, and draw stops the bitmap path
     * once it is true.
     */
    private boolean textureReady = false;
    /**
     * Set when the background load thread starts, so loadImageAsync starts no second one; a failed
     * load clears it, so the next draw starts the load again.
     */
    private volatile boolean loading = false;

    public SphereImageControl() {
        super(null, null, null);
    }

    private ArrayList<Region> regions = new ArrayList<>();
    private boolean regionsDirty = false;
    /**
     * Shared by all region controls: focus raises a region to alpha 0.9, blur returns it to the
     * resting 0.5 set at creation.
     */
    private OnControlFocus focusListener = new OnControlFocus() {
        @Override
        public void onFocus(Control control) {
            control.animateAlpha(0.9f);
        }

        @Override
        public void onBlur(Control control) {
            control.animateAlpha(0.5f);
        }
    };
    private SharedTexture sharedTexture = null;

    /**
     * Clears the dirty flag, removes the current children and builds one control for each region
     * that has none yet.
     */
    private void createRegionControls() {
        regionsDirty = false;

        recycleChildren();

        for (Region region : regions) {
            if (region.control != null) continue;
            // Region width and height are fractions multiplied by radius, e.g. 0.4 × 99 = 39.6
            // units.
            float scaleX = scale(radius, region.width);
            float scaleY = scale(radius, region.height);
            // A flat control whose larger side is a chord of the sphere sits at radius minus
            // sagitta from the centre, and 4 more units move it further in. With radius 99 and a
            // side of 40: sagitta = 99 - sqrt(9801 - 400) ≈ 2.04, so regionRadius ≈ 92.96. A side
            // larger than 2 × radius makes the square root NaN.
            float regionRadius = radius - sagitta(Math.max(scaleX, scaleY)) - 4f;
            HLog.debug("fftf", "radius: " + regionRadius + "  / " + radius + "  size: " + Math.max(scaleX, scaleY));
            // Shape 1 gives a circle; every other value gives a rectangle, both white.
            switch (region.shape) {
                case 1:
                    CircleControl circleControl = new CircleControl();
                    circleControl.setColor(1, 1, 1);
                    region.control = circleControl;
                    break;
                default:
                    RectangleControl rectangleControl = new RectangleControl();
                    rectangleControl.setColor(1, 1, 1);
                    region.control = rectangleControl;
                    break;
            }

            // The control is rotated by the region's x and y and moved out along z to regionRadius
            // with a centred pivot; sort index 100 orders it against the other children.
            region.control.setPreRotate(region.x, region.y);
            region.control.setOnFocusListener(focusListener);
            region.control.setAlpha(0.5f);
            region.control.setSize(scaleX, scaleY);
            region.control.setPosition(0, 0, regionRadius);
            region.control.setPivot(0.5f, 0.5f);
            region.control.setPriority(100);
            addChild(region.control);
        }
    }

    /**
     * Height of the circular arc over a chord of length firstSide: radius - sqrt(radius² -
     * (firstSide/2)²).
     */
    private float sagitta(float firstSide) {
        return radius - (float)Math.sqrt(Math.pow(radius, 2d) - Math.pow(firstSide/2f, 2d));
    }

    private float scale(float side, double value) {
        return (float)(side * value);
    }

    @Override
    public void update(long dt) {
        // Region controls are built only after the sphere has a texture, and only while
        // regionsDirty is set.
        if (!isShown() || !textureReady) return;
        if (regionsDirty) createRegionControls();
        super.update(dt);
    }

    public void uploadBitmap(Bitmap bitmap) {
        // Null or recycled bitmaps are ignored, so textureReady stays false.
        if (bitmap == null || bitmap.isRecycled()) return;
        textureId = GLUtils.createTexture(bitmap);
        textureReady = true;
    }

    @Override
    public void draw(float[] viewMatrix, float[] deltaMatrix, float[] projectionMatrix) {
        super.draw(viewMatrix, deltaMatrix, projectionMatrix);

        int textureId = -1;

        // A shared texture takes precedence, and textureReady follows its upload result on every
        // frame; otherwise the bitmap path runs until one upload succeeds.
        if (sharedTexture != null) {
            textureId = sharedTexture.uploadTexture();
            textureReady = textureId != -1;
        } else if (!textureReady) {
            // While the bitmap is still loading, nothing is drawn; this call starts the load if
            // there is a provider and no load is running.
            if (bitmap == null) {
                loadImageAsync();
                return;
            }
            try {
                // After upload the bitmap is recycled and dropped to free its pixels; if the
                // upload throws, the exception is logged and this.textureId keeps its value, -1 if
                // no upload ever succeeded.
                uploadBitmap(bitmap);
                bitmap.recycle();
                bitmap = null;
            } catch (Exception ex) {
                ex.printStackTrace();
                HLog.error("SphereImageCOntrol", ex.toString());
            }
            textureId = this.textureId;
        } else {
            textureId = this.textureId;
        }

        if (!isShown() || getAlpha() < 0.01f) return;

        if (shaderProgram == -1 || textureId == -1) return;

        glUseProgram(shaderProgram);
        GLUtils.checkGlError("glUseProgram, mShaderId: " + shaderProgram);
        glEnableVertexAttribArray(positionLocation);
        GLUtils.checkGlError("mPositionParam");
        glEnableVertexAttribArray(textureLocation);
        glVertexAttribPointer(textureLocation, 2, GL_FLOAT, false, 0, texCoordBuffer);
        Matrix.multiplyMM(modelMatrix, 0, viewMatrix, 0, getMatrix(), 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelMatrix, 0);
        glVertexAttribPointer(positionLocation, 3, GL_FLOAT, false, 0, vertexBuffer);
        glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
        tint[3] = getAlpha();
        glUniform4fv(tintLocation, 1, tint, 0);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        glEnable(GL_BLEND);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, textureId);
        glUniform1i(samplerLocation, 0);
        // Bands are packed one after another with columns*2 vertices each, so with 48 × 48 band i
        // starts at vertex i × 96 and 4608 vertices are drawn in total.
        int tmVerticesPerBand = columns * 2;
        for (int i = 0; i < rows; ++i)
            glDrawArrays(GL_TRIANGLE_STRIP, i * tmVerticesPerBand, tmVerticesPerBand);
        GLUtils.checkGlError("drawing image");
    }

    @Override
    public void updateTexCoordBuffer() {

    }

    @Override
    public void initialize() {
        super.initialize();

        // The bitmap load starts before the shader is built, so it can run alongside the rest of
        // initialization.
        loadImageAsync();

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
    }

    @Override
    public void setShown(boolean visible) {
        super.setShown(visible);
        for (Region region : regions) {
            if (region.control != null) {
                region.control.setShown(visible);
            }
        }
    }

    @Override
    public void updateVertexBuffer() {
        buildSphere(true);
    }

    @Override
    public void release() {
        sharedTexture = null;
        // textureId stays -1 until uploadBitmap succeeds, so only a created texture is deleted.
        if (textureId >= 0) glDeleteTextures(1, new int[] {textureId}, 0);
        super.release();
    }

    private static class Region {
        /**
         * x and y are passed to setRotation, width and height are multiplied by radius, and shape
         * 1 selects a circle; control stays null until createRegionControls fills it.
         */
        public float x, y, width, height;
        public int shape;
        public Control control;
    }

    public void buildSphere(boolean generateTexture) {
        // two vertices per column in each band, with room for three extra vertices
        int tmVerticesPerBand = columns * 2 + 3;
        // The loops below write columns*2 vertices per band, packed contiguously, which is the
        // layout draw reads.
        int tmTotalVertices = tmVerticesPerBand * rows;
        float[] tmPositions = new float[tmTotalVertices * 3];
        float[] tmUvs = null;
        if (generateTexture) {
            tmUvs = new float[tmTotalVertices * 2];
        }

        int tmOffset3 = 0, tmOffset2 = 0;
        for (int iy = 0; iy < rows; iy++) {
            //здесь скорее широта
            float theta1 = (float) (Math.PI * ((float) (iy + 0) * (1d / (float) rows) - 0.5f));
            // theta runs from -π/2 at iy = 0 to π/2 at iy = rows; cosTheta is the ring's
            // horizontal scale, and sinTheta is the height. At iy = 0 the
            // lower ring has cosine 0, so all its vertices meet at (0, -radius, 0).
            float theta2 = (float) (Math.PI * ((float) (iy + 1) * (1d / (float) rows) - 0.5f));
            float cosTheta1 = (float) Math.cos(theta1);
            float cosTheta2 = (float) Math.cos(theta2);
            float sinTheta1 = (float) Math.sin(theta1);
            float sinTheta2 = (float) Math.sin(theta2);
            int localOffset2 = tmOffset2;
            for (int ix = 0; ix < columns; ix++) {
                // phi goes from -π down to -3π in columns-1 equal steps, a full turn, so the first
                // and last columns coincide and close the seam; with 48 columns the step is 2π/47.
                // columns must be at least 2, or the step divides by zero.
                float phi = -((float) Math.PI) + -(((float) Math.PI * 2f) * ix * (1f / (float) (columns - 1)));
                float cosPhi = (float) Math.cos(phi);
                float sinPhi = (float) Math.sin(phi);

                // Each column adds one vertex on the lower ring and one on the upper ring, the
                // zigzag order a triangle strip needs.
                tmPositions[tmOffset3 + 0] = radius * cosTheta1 * cosPhi;
                tmPositions[tmOffset3 + 1] = radius * sinTheta1;
                tmPositions[tmOffset3 + 2] = radius * cosTheta1 * sinPhi;
                tmPositions[tmOffset3 + 3] = (radius * cosTheta2) * cosPhi;
                tmPositions[tmOffset3 + 4] = radius * sinTheta2;
                tmPositions[tmOffset3 + 5] = (radius * cosTheta2) * sinPhi;

                if (generateTexture) {
                    // u runs from 0 to 1 with phi, and v = iy/rows rises from the bottom pole, so
                    // the image wraps once around the sphere.
                    float u = ix * (1f / (float) (columns - 1));
                    tmUvs[localOffset2 + 0] = u;
                    tmUvs[localOffset2 + 1] = (float) (iy + 0) / (float) (rows);
                    tmUvs[localOffset2 + 2] = u;
                    tmUvs[localOffset2 + 3] = (float) (iy + 1) / (float) (rows);
                    localOffset2 += 4;
                }
                tmOffset3 += 6;
            }
            // Copies the band's first UV pair into the slot after the band; the next band starts
            // at that slot and overwrites it.
            if (generateTexture && localOffset2 < tmUvs.length) {
                tmUvs[localOffset2 + 0] = tmUvs[tmOffset2 + 0];
                tmUvs[localOffset2 + 1] = tmUvs[tmOffset2 + 1];
            }
            tmOffset2 = localOffset2;
        }
        if (generateTexture) {
            // Buffers are allocated on the first build and refilled afterwards, so their capacity
            // comes from columns and rows at that time.
            if (texCoordBuffer == null) {
                texCoordBuffer = ByteBuffer.allocateDirect(tmUvs.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            } else {
                texCoordBuffer.clear();
            }
            texCoordBuffer.put(tmUvs);
            texCoordBuffer.position(0);
        }

        if (vertexBuffer == null) {
            vertexBuffer = ByteBuffer.allocateDirect(tmPositions.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        } else {
            vertexBuffer.clear();
        }
        vertexBuffer.put(tmPositions);
        vertexBuffer.position(0);
    }

    protected void loadImageAsync() {
        // imageProvider is cleared after a successful load, so later calls return at once.
        if (imageProvider == null || loading) return;
        loading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // bitmap is written on this thread and read by draw, which keeps returning
                    // early until it is non-null.
                    bitmap = imageProvider.createBitmap();
                    imageProvider = null;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    loading = false;
                }
            }
        }).start();
    }
}
