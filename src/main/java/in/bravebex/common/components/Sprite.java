/*
 * Describes one region of a shared atlas texture and builds the two float buffers needed to draw
 * it as a four-corner quad. Texture coordinates come from the frame and the texture size, and
 * vertex positions are fitted into the uv rect from the source size. Trim fractions cut the quad
 * from each side in both buffers. The sizes must be set before initialize, which fills only the
 * texture coordinates; vertex positions are built by updateVertices or setTrimFraction.
 */
package in.bravebex.common.components;

import android.graphics.Rect;
import android.graphics.RectF;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Sprite
{
	protected SharedTexture texture = null;
	protected Rect frame = new Rect();
	protected RectF uvRect = new RectF(0, 0, 1, 1);
	/**
	 * Fraction of the source width or height cut from each side; zero draws the whole sprite.
	 */
	protected RectF trimFraction = new RectF(0, 0, 0 ,0);

	protected Rect sourceSize = new Rect();
	protected Rect trimmedRect = new Rect();
	protected Rect textureSize = new Rect();

	protected String name = null;
	protected boolean stretch = true;
	protected boolean initialized = false;
	protected boolean valid = false;

	protected FloatBuffer texCoords = null;
	protected FloatBuffer vertices = null;

	public Sprite(SharedTexture texture)
	{
		this.texture = texture;
	}

	/**
	 * The copy starts untrimmed and gets its own texture coordinate buffer from initialize.
	 */
	public Sprite(Sprite that)
	{
		texture = that.texture;
		frame = new Rect(that.frame);
		uvRect = new RectF(that.uvRect);
		sourceSize = new Rect(that.sourceSize);
		trimmedRect = new Rect(that.trimmedRect);
		textureSize = new Rect(that.textureSize);
		stretch = that.stretch;
		name = that.name;

		initialize();
	}

	public String getName() {
		return name;
	}

	public void setUvScale(float u, float v) {
		uvRect.set(0, 0, u, v);
	}

	/**
	 * Rebuilds the vertices first and the texture coordinates second, so valid ends up reflecting
	 * the texture coordinate check.
	 */
	public void setTrimFraction(float left, float top, float right, float bottom) {
		trimFraction.set(left, top, right, bottom);
		updateVertices();
		updateTexCoords();
	}

	public void setSourceSize(int w, int h) {
		sourceSize.set(0, 0, w, h);
	}

	public void setFrame(int x, int y, int w, int h) {
		frame.set(x, y, x + w, y + h);
	}

	public void setName(String s) {
		name = s;
	}

	public void setStretch(boolean stretch) {
		this.stretch = stretch;
	}

	/**
	 * A zero height gives infinity or NaN rather than an exception, because the division is done
	 * in double.
	 */
	public double getAspectRatio() {
		return (double)sourceSize.width() / sourceSize.height();
	}

	public void setTextureSize(int w, int h) {
		textureSize.set(0, 0, w, h);
	}

	public void setTrimmedRect(int x, int y, int w, int h) {
		trimmedRect.set(x, y, x + w, y + h);
	}

	/**
	 * Each call first uploads any pending bitmap, so it must run on the GL thread.
	 */
	public int getTextureId() {
		return texture == null
				? -1
				: texture.uploadTexture();
	}

	public void initialize()
	{
		// Runs only once; releaseBuffers does not reset this flag.
		if (initialized) {
			return;
		}

		initialized = true;

		// When no trimmed rectangle is given, the whole source rectangle is treated as the trimmed
		// area.
		if (trimmedRect.isEmpty()) {
			trimmedRect.set(sourceSize);
		}

		// 8 floats of 4 bytes each hold u and v for four corners, in native byte order as GL
		// expects.
		texCoords = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		updateTexCoords();
	}

	public void updateTexCoords()
	{
		if (texCoords == null) {
			texCoords = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		} else {
			texCoords.clear();
		}

		float[] texturePoints = new float[8];

		float trimmedLeft = sourceSize.width() * trimFraction.left;
		float trimmedRight = sourceSize.width() * trimFraction.right;
		float trimmedTop = sourceSize.height() * trimFraction.top;
		float trimmedBottom = sourceSize.height() * trimFraction.bottom;

		// These are pixel edges in the atlas: the frame, pulled inward by the trim. For example, a
		// 30x40 frame at (10,20) with an untrimmed 50x50 source and no trim gives 10, 20, 40, 60.
		// In a 100x100 atlas that is u 0.1 to 0.4 and v 0.2 to 0.6. A left fraction of 0.2 raises
		// the left edge to 20.
		texturePoints[0] = Math.max(frame.left, trimmedLeft + ((float)frame.left - trimmedRect.left));
		texturePoints[1] = Math.max(frame.top, trimmedTop + ((float)frame.top - trimmedRect.top));
		texturePoints[2] = Math.min(frame.right, (float)frame.right + (sourceSize.right - trimmedRect.right) - trimmedRight);
		texturePoints[3] = Math.min(frame.bottom, (float)frame.bottom + (sourceSize.bottom - trimmedRect.bottom) - trimmedBottom);

		// When the trim meets or crosses the opposite edge, the sprite is marked invalid and
		// nothing is written to the buffer.
		valid = texturePoints[0] < texturePoints[2] && texturePoints[1] < texturePoints[3];

		if (valid) {
			// Corners go top-left, top-right, bottom-left, bottom-right, the same order as the
			// vertex buffer.
			float[] data = new float[]{
					texturePoints[0] / textureSize.width(), texturePoints[1] / textureSize.height(),
					texturePoints[2] / textureSize.width(), texturePoints[1] / textureSize.height(),
					texturePoints[0] / textureSize.width(), texturePoints[3] / textureSize.height(),
					texturePoints[2] / textureSize.width(), texturePoints[3] / textureSize.height()
			};

			texCoords.put(data);
			texCoords.position(0);
		}
	}

	public void updateVertices()
	{
		if (vertices == null) {
			// Four xyz corners take 12 floats.
			vertices = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		} else {
			vertices.clear();
		}

		// Scale from source pixels to uv units. For example, a 1x1 uv rect over a 50x25 source
		// gives 0.02 and 0.04.
		double uScale = (double)uvRect.width() / sourceSize.width();
		double vScale = (double)uvRect.height() / sourceSize.height();

		float trimmedLeft = sourceSize.width() * trimFraction.left;
		float trimmedRight = sourceSize.width() * trimFraction.right;
		float trimmedTop = sourceSize.height() * trimFraction.top;
		float trimmedBottom = sourceSize.height() * trimFraction.bottom;

		float left, top, right, bottom;

		// Stretching scales each axis separately, so the source fills the whole uv rect.
		if (stretch) {
			left   = (float)(Math.max(trimmedRect.left, trimmedLeft) * uScale);
			top    = (float)(Math.max(trimmedRect.top, trimmedTop) * vScale);
			right  = (float)(Math.min(trimmedRect.right, sourceSize.right - trimmedRight) * uScale);
			bottom = (float)(Math.min(trimmedRect.bottom, sourceSize.bottom - trimmedBottom) * vScale);
		} else {
			// keep the aspect ratio and center the sprite inside the uv rect
			double ratio = Math.min(uScale, vScale);
			left = (float)(Math.max(trimmedRect.left, trimmedLeft) * ratio);
			top = (float)(Math.max(trimmedRect.top, trimmedTop) * ratio);
			right = (float)(Math.min(trimmedRect.right, sourceSize.right - trimmedRight) * ratio);
			bottom = (float)(Math.min(trimmedRect.bottom, sourceSize.bottom - trimmedBottom) * ratio);

			// Half the leftover space on each axis. In the 50x25 example the ratio is 0.02, so the
			// height becomes 0.5 and 0.25 is added to top and bottom, giving 0.25 to 0.75.
			float uvDiffU = (uvRect.width() - (float)(sourceSize.width() * ratio)) / 2.0f;
			float uvDiffV = (uvRect.height() - (float)(sourceSize.height() * ratio)) / 2.0f;

			left += uvDiffU;
			top += uvDiffV;
			right += uvDiffU;
			bottom += uvDiffV;
		}

		// Overwrites the valid flag set by updateTexCoords.
		valid = left < right && top < bottom;

		if (valid) {
			float[] data = new float[]{
					left, top, 0.0f,
					right, top, 0.0f,
					left, bottom, 0.0f,
					right, bottom, 0.0f
			};
			vertices.put(data);
			vertices.position(0);
		}
	}

	public FloatBuffer getTexCoords()
	{
		return texCoords;
	}

	public FloatBuffer getVertices()
	{
		return vertices;
	}

	public boolean isVisible()
	{
		// Hidden when the uv rect is empty, when opposite trims together cover a whole axis, or
		// when the last buffer update found no area.
		return !uvRect.isEmpty()
				&& !(trimFraction.left + trimFraction.right >= 1.0)
				&& !(trimFraction.top + trimFraction.bottom >= 1.0)
				&& valid;
	}

	/**
	 * The next updateTexCoords or updateVertices call allocates the buffers again.
	 */
	public void releaseBuffers()
	{
		if (vertices != null) {
			vertices.clear();
			vertices = null;
		}

		if (texCoords != null) {
			texCoords.clear();
			texCoords = null;
		}
	}
}
