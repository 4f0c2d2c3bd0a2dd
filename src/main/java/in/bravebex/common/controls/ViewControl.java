/*
 * Shows an Android View inside the 3D scene. The view is either given directly or inflated from a
 * layout id; it is measured and drawn into a bitmap on a worker thread, handed to a SharedTexture,
 * and uploaded to OpenGL on the render thread during draw. The control's size in scene units is
 * the bitmap size divided by a dp density read in initialize. The geometry is a triangle strip of
 * segmentCount vertex pairs, either flat or bent into an arc by radius, and hitTest intersects a
 * pick ray with each strip segment to find where across the width it landed. Setters mostly set
 * viewDirty or needsLayout, and draw acts on them.
 */
package in.bravebex.common.controls;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.vr.sdk.base.sensors.internal.Vector3d;

import de.greenrobot.event.EventBus;

import in.bravebex.common.R;
import in.bravebex.common.components.Ray;
import in.bravebex.common.components.SharedTexture;
import in.bravebex.common.events.CrashaliticsEvent;
import in.bravebex.common.framework.GeometryHelpers;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.opengl.GLUtils;
import in.bravebex.common.utils.HLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * {@link Control} implementation that displays arbitrary Android view into OpenGL texture.
 */
public class ViewControl extends Control {

    private static final String TAG = ViewControl.class.getSimpleName();

    private int positionParam = -1;
    private int tintParam = -1;
    private int textureCoordParam = -1;
    private int samplerParam = -1;
    private int mvpParam = -1;

    /**
     * Passes the bitmap from the worker thread, which sets it, to the GL thread, which uploads it
     * in draw.
     */
    private SharedTexture texture = new SharedTexture();
    private float[] tint = new float[]{1f, 1f, 1f, 1f};
    /**
     * Causes inflation and a new render at the next draw. updateTexture sets it again when
     * rendering produced no bitmap, so draw retries.
     */
    private boolean viewDirty = false;
    /**
     * Set while a render worker runs, so draw starts no second one until it has finished.
     */
    private volatile boolean rendering = false;
    private View view = null;
    @LayoutRes
    private int layoutId = -1;
    /**
     * Last intersection result; a z of -1 means no hit.
     */
    private Vector3d hitPoint = new Vector3d(-1, -1, -1);
    /**
     * Strip vertices, 6 floats per column: (x, 0, z) followed by (x, height, z).
     * updateVertexBuffer rebuilds them.
     */
    private float[] quadVertices = null;
    private boolean clickable = false;
    /**
     * Number of vertex columns, never below 2; a flat quad uses 2.
     */
    private int segmentCount = 2;
    /**
     * Render sizes in units that density converts to pixels. A value of 0 or less leaves that axis
     * unconstrained, so by default only the width is fixed, at 10.
     */
    private float fixedWidth = 10f;
    private float fixedHeight = 0;
    /**
     * Upper limit on the laid-out height in the same units; 20 at density 3 caps the view at 60
     * px.
     */
    private float maxHeight = 20f;
    private float density = 1f;
    /**
     * How far the middle of the curved strip bulges out in z. A value of 0 keeps the strip flat.
     */
    private float radius = 0f;
    private OnViewInflateListener inflateListener = null;
    private OnRenderListener renderListener = null;
    private final ResourcesManager resourcesManager;

    /**
     * Creates new {@link ViewControl} that uses provided {@link ResourcesManager}.
     *
     * @param resourcesManager a {@link ResourcesManager}.
     */
    public ViewControl(final ResourcesManager resourcesManager) {
        this.resourcesManager = resourcesManager;
    }

    /**
     * Measures and lays out the view at the configured size, draws it through the drawing cache
     * and returns a copy, or null on failure. It runs on the worker thread started by draw.
     */
    private Bitmap renderViewToBitmap(final View pView) {
        Bitmap bitmap = null;

        int specWidth = -1;
        int specHeight = -1;

        try {
            // The default specs let the view pick its own size on any axis that has no fixed
            // value.
            specWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            specHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

            // Fixed sizes become exact pixel specs: fixedWidth 10 at density 3 gives exactly 30
            // px. The layout params are set to the same sizes.
            if(fixedHeight > 0 && fixedWidth > 0) {
                specWidth = View.MeasureSpec.makeMeasureSpec((int) (fixedWidth * density), View.MeasureSpec.EXACTLY);
                specHeight = View.MeasureSpec.makeMeasureSpec((int) (fixedHeight * density), View.MeasureSpec.EXACTLY);

                pView.setLayoutParams(new ViewGroup.LayoutParams((int) (fixedWidth * density), (int) (fixedHeight * density)));
            } else if(fixedHeight > 0) {
                specHeight = View.MeasureSpec.makeMeasureSpec((int) (fixedHeight * density), View.MeasureSpec.EXACTLY);

                pView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (fixedHeight * density)));
            } else if(fixedWidth > 0) {
                specWidth = View.MeasureSpec.makeMeasureSpec((int) (fixedWidth * density), View.MeasureSpec.EXACTLY);
                pView.setMinimumWidth((int) (fixedWidth * density));

                pView.setLayoutParams(new ViewGroup.LayoutParams((int) (fixedWidth * density), ViewGroup.LayoutParams.MATCH_PARENT));
            }

            pView.measure(specWidth, specHeight);
            // The height is clipped to maxHeight * density even when the view measured taller.
            pView.layout(0, 0, pView.getMeasuredWidth(), Math.min((int) (maxHeight * density), pView.getMeasuredHeight()));

            pView.clearFocus();

            // Clickable also sets the pressed state, so the bitmap shows the view as pressed.
            pView.setClickable(clickable);
            pView.setPressed(clickable);

            // The drawing-cache settings are saved, then forced so the cache can be built with no
            // background color, and restored afterwards. A nonzero previous background color means
            // any existing cache is discarded first.
            final boolean willNotCache = pView.willNotCacheDrawing();
            pView.setWillNotCacheDrawing(false);

            final int color = pView.getDrawingCacheBackgroundColor();
            pView.setDrawingCacheBackgroundColor(0);

            if(color != 0) {
                pView.destroyDrawingCache();
            }

            // Failures while reading the drawing cache are not reported
            try {
                pView.buildDrawingCache();
                final Bitmap cacheBitmap = pView.getDrawingCache();

                if(cacheBitmap != null && !cacheBitmap.isRecycled()) {
                    // The cache bitmap is copied because the cache is destroyed further down.
                    bitmap = Bitmap.createBitmap(cacheBitmap);
                } else {
                    HLog.warn(TAG, "mwidth: " + pView.getMeasuredWidth() + "  mheight: " + pView.getMeasuredHeight()
                            + " mFixedWidth: " + fixedWidth + "  mFixedHeight: " + fixedHeight + " specWidth: "
                            + specWidth + "  specHeight: " + specHeight + " px: " + density + "  cacheBitmap: " + cacheBitmap);

                    HLog.error(TAG, "failed getViewBitmap(" + pView + ")");
                    return bitmap;
                }
            } catch(Exception ignored) {
                return bitmap;
            }

            pView.destroyDrawingCache();
            pView.setWillNotCacheDrawing(willNotCache);
            pView.setDrawingCacheBackgroundColor(color);
        } catch(Exception ex) {
            StringBuilder b = new StringBuilder();
            b.append(ex.toString()).append("\n\n");
            b.append("mLayoutId: " + layoutId + " mFixedWidth: " + fixedWidth + "  mFixedHeight: " + fixedHeight + " specWidth: "
                    + specWidth + "  specHeight: " + specHeight + " px: " + density);

            ex.printStackTrace();
            // Failures are posted as a CrashaliticsEvent on the default EventBus, together with
            // the sizes in use, and null is returned.
            EventBus.getDefault().post(new CrashaliticsEvent(b.toString()));
            HLog.error(TAG, b.toString());
        }

        return bitmap;
    }

    /**
     * Marks this views as out of date/needs to be rerendered. View will be redrawn
     * on next rendering cycle.
     */
    public void invalidateView() {
        viewDirty = true;
    }

    /**
     * Checks whether this view is rendered as clickable.
     *
     * @return true, if view is clickable.
     */
    public boolean isClickable() {
        return clickable;
    }

    /**
     * Returns the angle in radians, between 0 and pi, at vertex (X2, Y2) between the lines to (X1,
     * Y1) and (X3, Y3), using the normalized dot product. For (1, 0), (0, 0), (0, 1) the dot is 0
     * and the result is pi / 2. A point equal to the vertex gives NaN.
     */
    final double angleBetween(final double X1, final double Y1, final double X2, final double Y2, final double X3, final double Y3) {
        final double deltaX1 = X1 - X2;
        final double deltaX2 = X3 - X2;
        final double deltaY1 = Y1 - Y2;
        final double deltaY2 = Y3 - Y2;
        final double dot = deltaX1 * deltaX2 + deltaY1 * deltaY2;
        final double modulusY1 = Math.sqrt((deltaX1 * deltaX1) + (deltaY1 * deltaY1));
        final double modulusY2 = Math.sqrt((deltaX2 * deltaX2) + (deltaY2 * deltaY2));
        return Math.acos(dot / (modulusY1 * modulusY2));
    }

    /**
     * Sets radius for this view.
     *
     * @param newValue a radius.
     */
    public void setRadius(final float newValue) {
        // Only the magnitude is kept; updateVertexBuffer decides the direction of the bend.
        radius = Math.abs(newValue);
    }

    @Override
    public void update(final long timeElapsed) {
        // Nothing updates until a view exists.
        if(!isShown() || (view == null))
            return;

        super.update(timeElapsed);
    }

    /**
     * Sets view for rendering into this {@link ViewControl}.
     *
     * @param newView a {@link View}.
     */
    public void setView(final View newView) {
        view = newView;
        viewDirty = true;
    }

    /**
     * Sets a {@link OnRenderListener} for this {@link ViewControl}.
     *
     * @param listener a {@link OnRenderListener}
     */
    public void setOnRenderListener(final OnRenderListener listener) {
        renderListener = listener;
    }

    /**
     * Sets a {@link OnViewInflateListener} that notifies about view inflates.
     *
     * @param listener a {@link OnViewInflateListener}
     */
    public void setOnViewInflateListener(OnViewInflateListener listener) {
        inflateListener = listener;
    }

    @Override
    public void draw(final float[] viewMatrix, final float[] projectionMatrix, final float[] viewMatrixProjectionMatrix) {
        super.draw(viewMatrix, projectionMatrix, viewMatrixProjectionMatrix);

        // Inflation runs here on the render thread, and only when a layout id is set and no view
        // exists yet. The listener can then fill in the new view.
        if(viewDirty) {
            if((resourcesManager != null) && (layoutId > 0) && (view == null)) {
                view = LayoutInflater.from(resourcesManager.getContext()).inflate(layoutId, null);

                if((view != null) && (inflateListener != null)) {
                    inflateListener.onViewInflated(view);
                }
            }

            // The flag is cleared before the worker starts. Another invalidation before it
            // finishes waits for it, and the next draw after it starts a new worker.
            if((view != null) && !rendering) {
                viewDirty = false;
                rendering = true;

                // Rendering to a bitmap happens off the render thread; the result reaches the GL
                // side through the shared texture.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        updateTexture();
                        rendering = false;
                    }
                }).start();
            }
        }

        // The upload is attempted every frame, before the visibility checks, so it also runs while
        // the control is hidden. A result of -1 means no texture is available yet.
        final int textureId = texture != null ? texture.uploadTexture() : -1;

        if(!isShown())
            return;

        final float opacity = getAlpha();
        if(opacity < 0.01f)
            return;

        if(shaderProgram == -1 || textureId == -1)
            return;

        GLES20.glUseProgram(shaderProgram);
        GLUtils.checkGlError("glUseProgram, mShaderId: " + shaderProgram);

        GLES20.glEnableVertexAttribArray(positionParam);
        GLUtils.checkGlError("mPositionParam");

        GLES20.glVertexAttribPointer(textureCoordParam, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(textureCoordParam);

        Matrix.multiplyMM(modelMatrix, 0, viewMatrix, 0, getMatrix(), 0);
        Matrix.multiplyMM(mvpMatrix, 0, viewMatrixProjectionMatrix, 0, modelMatrix, 0);

        GLES20.glVertexAttribPointer(positionParam, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glUniformMatrix4fv(mvpParam, 1, false, mvpMatrix, 0);

        tint[3] = opacity;
        GLES20.glUniform4fv(tintParam, 1, tint, 0);

        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES20.GL_BLEND);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        GLES20.glUniform1i(samplerParam, 0);
        // The strip has two vertices per column, so a segmentCount of 5 draws 10 vertices, which
        // make 8 triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, segmentCount * 2);

        GLES20.glDisableVertexAttribArray(textureCoordParam);
        GLUtils.checkGlError("drawing image");
    }

    @Override
    public boolean hitTest(float[] view, Ray pickRay) {
        boolean result = false;

        if(isShown() && (view != null)) {
            hitPoint = intersect(view, pickRay);
            result = hitPoint.z >= 0;
        } else {
            hitPoint.set(0, 0, -1);
        }

        return result;
    }

    @Override
    public Vector3d intersect(float[] view, Ray pickRay) {
        // Starts from a miss, and returns it unchanged when no vertices have been built yet or
        // when the control is disabled.
        hitPoint.set(0, 0, -1);

        if((quadVertices == null) || !isEnabled())
            return hitPoint;

        final Vector3d topLeft0 = new Vector3d();
        final Vector3d bottomLeft0 = new Vector3d();
        final Vector3d topRight0 = new Vector3d();

        // Corners are transformed by view times model only, with no projection.
        Matrix.multiplyMM(modelMatrix, 0, view, 0, getMatrix(), 0);

        // Each segment between column i and column i + 1 is tested as a rectangle given by three
        // corners: the first vertex of column i, the first vertex of column i + 1, and the second
        // vertex of column i. The first hit ends the loop.
        for(int i = 0; i < segmentCount - 1; i++) {
            float[] tl = new float[]{quadVertices[i * 6], quadVertices[i * 6 + 1], quadVertices[i * 6 + 2], 1.0f};
            float[] bl = new float[]{quadVertices[(i + 1) * 6], quadVertices[(i + 1) * 6 + 1], quadVertices[(i + 1) * 6 + 2], 1.0f};
            float[] tr = new float[]{quadVertices[i * 6 + 3], quadVertices[i * 6 + 4], quadVertices[i * 6 + 5], 1.0f};

            Matrix.multiplyMV(cornerOrigin, 0, modelMatrix, 0, tl, 0);
            Matrix.multiplyMV(cornerX, 0, modelMatrix, 0, bl, 0);
            Matrix.multiplyMV(cornerY, 0, modelMatrix, 0, tr, 0);

            topLeft0.set(cornerOrigin[0], cornerOrigin[1], cornerOrigin[2]);
            bottomLeft0.set(cornerX[0], cornerX[1], cornerX[2]);
            topRight0.set(cornerY[0], cornerY[1], cornerY[2]);

            GeometryHelpers.intersectRayRect(hitPoint, pickRay, topLeft0, bottomLeft0, topRight0);

            if(hitPoint.z != -1) {
                // Turns the hit x within segment i into a fraction of the whole strip: with 5
                // columns (4 segments), a hit at 0.5 in segment 2 gives (2 + 0.5) / 4 = 0.625.
                hitPoint.x = i / ((double) segmentCount - 1) + hitPoint.x / ((double) segmentCount - 1);
                break;
            }
        }

        return hitPoint;
    }

    @Override
    public void initialize() {
        super.initialize();

        String vertexShader =
                "uniform mat4 u_MVP;\n"
                        + "uniform vec4 u_Tint;\n"

                        + "attribute vec4 a_Position;\n"
                        + "attribute vec2 a_Texture;\n"

                        + "varying vec4 v_Color;\n"
                        + "varying vec2 texCoord;\n"

                        + "void main() {\n"
                        + "    v_Color = u_Tint;\n"
                        + "    texCoord = a_Texture;\n"
                        + "    gl_Position = u_MVP * a_Position;\n"
                        + "}";

        String fragmentShader =
                "precision mediump float;\n"
                        + "varying vec4 v_Color;\n"
                        + "uniform sampler2D v_Texture;\n"
                        + "varying vec2 texCoord;\n"

                        + "void main() {\n"
                        + "   gl_FragColor = v_Color*texture2D(v_Texture, texCoord);\n"
                        + "}";

        createProgram(vertexShader, fragmentShader);

        // Factor from scene units to pixels, read from the dp dimension resource. A value of 0
        // falls back to 1, so updateTexture never divides by zero.
        density = parentProvider.getResourcesManager().getResources().getDimension(R.dimen.dp);

        if(density == 0) {
            density = 1f;
        }

        positionParam = GLES20.glGetAttribLocation(shaderProgram, "a_Position");

        textureCoordParam = GLES20.glGetAttribLocation(shaderProgram, "a_Texture");
        samplerParam = GLES20.glGetUniformLocation(shaderProgram, "v_Texture");

        mvpParam = GLES20.glGetUniformLocation(shaderProgram, "u_MVP");
        tintParam = GLES20.glGetUniformLocation(shaderProgram, "u_Tint");

        GLUtils.checkGlError("init");
    }

    /**
     * Sets number of segments (vertices) to split this {@link Control} when rendering.
     * Control preserves its initial bounds.
     *
     * @param newSegmentCount number of segments to split.
     */
    public void setSegmentCount(int newSegmentCount) {
        // Values below 2 are raised to 2 so the strip always has at least one segment. The
        // geometry is rebuilt on the next layout.
        segmentCount = Math.max(2, newSegmentCount);
        needsLayout = true;
        setVisible(true);
    }

    @Override
    public void updateVertexBuffer() {
        // Rebuilds the strip vertices from the current width, height, radius and segment count,
        // then copies them into vertexBuffer.
        quadVertices = new float[segmentCount * 6];

        final float planeWidth = getWidth();
        final float planeHeight = getHeight();

        // The strip is flat when there is no bend, only one segment, or a zero size. Columns are
        // then evenly spaced from x 0 to the width at z 0: width 4 with 5 columns gives x = 0, 1,
        // 2, 3, 4.
        if((radius <= 0) || (segmentCount == 2) || (planeWidth == 0) || (planeHeight == 0)) {
            final double segmentWidth = planeWidth / (((double) segmentCount) - 1.0);
            float segmentX = 0;

            for(int i = 0; i < segmentCount; i++) {
                quadVertices[i * 6 + 1] = 0f;
                quadVertices[i * 6 + 4] = planeHeight;

                quadVertices[i * 6] = segmentX;
                quadVertices[i * 6 + 3] = segmentX;

                quadVertices[i * 6 + 2] = 0f;
                quadVertices[i * 6 + 5] = 0f;

                segmentX += segmentWidth;
            }
        } else {
            final double halfWidth = planeWidth / 2.0f;
            double segmentAngle = Math.PI;
            double angleStep;

            double centerDelta = 0;
            double radius2;

            // A bend smaller than the width makes an arc that passes through both edges at z 0 and
            // reaches z = radius in the middle. The circle radius radius2 is (radius^2 +
            // halfWidth^2) / (2 * radius), and its center lies centerDelta behind the plane. For
            // width 4 and radius 1: radius2 = 2.5, centerDelta = 1.5, and the arc spans angles
            // from -0.927 to +0.927 rad.
            if(radius < planeWidth) {
                // Clamped to at least 0.01 so the later divisions stay finite.
                final double radius1 = Math.max(radius, 0.01);
                final double deltaTopBottom = Math.abs(angleBetween(0, 0, 0, radius1, -halfWidth, 0));
                centerDelta = ((Math.sqrt(radius1 * radius1 + halfWidth * halfWidth) / (Math.cos(deltaTopBottom) * 2)) - radius1);
                radius2 = radius1 + centerDelta;
                final double initialAngle = Math.abs(angleBetween(-halfWidth, 0, 0, -centerDelta, 0, radius2));

                angleStep = initialAngle * 2 / (((double) segmentCount) - 1.0);

                segmentAngle = -initialAngle;
            } else {
                // A bend at least as large as the width makes the columns go once around a full
                // circle of diameter width, centered at x = halfWidth, z = 0. It starts at angle
                // pi, which is x = halfWidth, z = -halfWidth.
                angleStep = Math.PI * 2.0 / (((double) segmentCount) - 1.0);
                radius2 = halfWidth;
            }

            for(int i = 0; i < segmentCount; i++) {
                quadVertices[i * 6 + 1] = 0f;
                quadVertices[i * 6 + 4] = planeHeight;

                // Each column's x comes from the sine of the angle around halfWidth, and its z
                // from the cosine shifted back by centerDelta. The two vertices of a column share
                // the same x and z.
                quadVertices[i * 6 + 3] = quadVertices[i * 6] = (float) (Math.sin(segmentAngle) * radius2 + halfWidth);

                quadVertices[i * 6 + 2] = quadVertices[i * 6 + 5] = (float) (-centerDelta + (Math.cos(segmentAngle) * radius2));

                segmentAngle += angleStep;
            }
        }

        // The direct buffer is allocated on the first call and whenever the strip has grown, and
        // reused otherwise; clear resets its position and limit before the new data is written.
        if((vertexBuffer == null) || (vertexBuffer.capacity() < quadVertices.length)) {
            vertexBuffer =
                    ByteBuffer.allocateDirect(quadVertices.length * 4).order(ByteOrder.nativeOrder())
                            .asFloatBuffer();
        } else {
            ((Buffer) vertexBuffer).clear();
        }

        vertexBuffer.put(quadVertices);
        ((Buffer) vertexBuffer).position(0);
    }

    @Override
    public void release() {
        if(texture != null) {
            texture.deleteTexture();
        }

        super.release();
    }

    /**
     * Sets layout id to be used for rendering this {@link ViewControl}.
     *
     * @param newLayoutId a layout id.
     */
    public void setLayoutId(@LayoutRes final int newLayoutId) {
        // Changing the id drops the current view, so the next draw inflates the new layout.
        // Setting the same id again does nothing.
        if(layoutId != newLayoutId) {
            layoutId = newLayoutId;
            view = null;
            viewDirty = true;
        }
    }

    /**
     * Searches for view child with specified id.
     *
     * @param id view id. Either layout-assigned one or custom generated using {@link View#generateViewId()}
     * @return a {@link View} or null if current {@link ViewControl} has no view or no child with specified id.
     */
    public View findViewById(@IdRes final int id) {
        return (view == null)? null : view.findViewById(id);
    }

    /**
     * Sets fixed size for view rendering.
     *
     * @param fixedWidth  a fixed width.
     * @param fixedHeight a fixed height.
     */
    public void setFixedSize(float fixedWidth, float fixedHeight) {
        // These values are only read by the next render; they do not mark the view dirty.
        this.fixedWidth = fixedWidth;
        this.fixedHeight = fixedHeight;
    }

    /**
     * Marks this {@link ViewControl} as clickable/not clickable.
     *
     * @param clickable true if view is clickable.
     */
    public void setClickable(boolean clickable) {
        // Also read only at the next render, where it sets both the view's clickable and pressed
        // states.
        this.clickable = clickable;
    }

    @Override
    public void updateTexCoordBuffer() {
        // Texture u runs from 0 to 1 across the columns, matching the vertex columns. v is 0 on
        // the y = 0 vertex and 1 on the y = height vertex. A new buffer is allocated on every
        // call.
        float[] textureCoords = new float[segmentCount * 4];

        for(int i = 0; i < segmentCount; i++) {
            final float segmentWidth = (float) i / (float) (segmentCount - 1.0);

            textureCoords[i * 4] = textureCoords[i * 4 + 2] = segmentWidth;
            textureCoords[i * 4 + 1] = 0f;
            textureCoords[i * 4 + 3] = 1f;
        }

        texCoordBuffer = ByteBuffer.allocateDirect(textureCoords.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        texCoordBuffer.put(textureCoords);
        ((Buffer) texCoordBuffer).position(0);
    }

    /**
     * Called from the worker thread that draw starts. On success the control is resized so that
     * one scene unit equals density pixels: a 300 x 150 px bitmap at density 3 becomes 100 x 50. A
     * null bitmap sets viewDirty, so the next draw tries again.
     */
    public void updateTexture() {
        if(view != null) {
            final Bitmap bitmap = renderViewToBitmap(view);

            if(bitmap != null) {
                if(bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                    setSize(bitmap.getWidth() / density, bitmap.getHeight() / density);
                    needsLayout = true;
                }

                texture.setBitmap(bitmap);

                // The listener is called on the worker thread that rendered the bitmap, right
                // after the bitmap is handed to the shared texture.
                if(renderListener != null) {
                    renderListener.onRender(this);
                }
            } else {
                viewDirty = true;
            }
        }
    }

    /**
     * Listener for view inflation events.
     */
    public interface OnViewInflateListener {
        /**
         * Called when view inflated
         *
         * @param view a view inflated for this {@link ViewControl}.
         */
        void onViewInflated(@NonNull View view);
    }

    /**
     * Listener for view rendering event.
     */
    public interface OnRenderListener {
        /**
         * Called after the view of this {@link ViewControl} has been rendered into its texture bitmap.
         *
         * @param control the rendered {@link ViewControl}.
         */
        void onRender(@NonNull ViewControl control);
    }
}
