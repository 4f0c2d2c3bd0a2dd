/*
 * Draws a textured, tinted quad whose image is made off the GL thread and uploaded on a later
 * draw, with an optional second texture shown while focused. An image provider given to
 * setImageProvider runs on a background thread. Its bitmap waits in pendingBitmap and becomes a
 * texture inside draw, where a GL context is current. Focus and blur animate the scale between
 * pressedScale and normalScale and choose which texture to bind.
 */
package in.bravebex.common.controls;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import in.bravebex.common.opengl.GLUtils;
import in.bravebex.common.utils.HLog;

@Deprecated
public class ButtonControl extends Control
{
	private int positionAttrib = -1;
	private int tintUniform = -1;
	private int texCoordAttrib = -1;
	private int samplerUniform = -1;
	private int mvpUniform = -1;
	private int[] textureIds = null;
	/**
	 * The alpha entry is replaced by the control's alpha on every draw.
	 */
	private float[] tint = { 1.0f, 1.0f, 1.0f, 1.0f };

	private boolean focused = false;
	private float pressedScale = 1.4f;
	private float normalScale = 1.0f;

	/**
	 * Shared with the loader thread, and cleared once its bitmap has been handed over so it is not
	 * loaded again.
	 */
	private volatile ImageProvider imageProvider = null;
	private volatile Bitmap pendingBitmap = null;
	private boolean imageLoaded = false;
	private volatile boolean loading = false;

	protected void loadImageAsync() {
		// Captured once so it can be compared with the provider that is current when loading ends.
		final ImageProvider loaded = imageProvider;
		if (loaded != null && !loading) {
			loading = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						final Bitmap bitmap = loaded.createBitmap();
						synchronized (ButtonControl.this) {
							// If the provider was replaced during loading, this bitmap is
							// discarded, and a later draw loads the new provider.
							if (imageProvider == loaded) {
								pendingBitmap = bitmap;
								imageProvider = null;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Reset even on failure, so a later draw can retry with the same provider.
					loading = false;
				}
			}).start();
		}
	}

    public void setPressedScale(float scale) {
        pressedScale = scale;
    }

	public void setTextures(Bitmap bitmap, Bitmap pressedBitmap) {
		if (textureIds != null) {
			GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
		}

		// There are two slots only when a pressed image is given; slot 1 holds the focused
		// texture.
		textureIds = new int[pressedBitmap != null ? 2:1];

		if (bitmap != null && !bitmap.isRecycled()) {
			textureIds[0] = GLUtils.createTexture(bitmap);
			// Only the normal image sets this flag, so when that image is missing, draw keeps
			// trying to load.
			imageLoaded = true;
		}
		if (pressedBitmap != null && !pressedBitmap.isRecycled()) {
			textureIds[1] = GLUtils.createTexture(pressedBitmap);
		}
	}

	/**
	 * Uses the same lock as the loader's hand-off, so a stale bitmap cannot land after a new
	 * provider is set.
	 */
	public synchronized void setImageProvider(ImageProvider imageProvider) {
		this.imageProvider = imageProvider;
		pendingBitmap = null;
		imageLoaded = false;
	}

	@Override
	public void draw(float[] parentMatrix, float[] viewMatrix, float[] projectionMatrix) {
		super.draw(parentMatrix, viewMatrix, projectionMatrix);

		// Until a texture exists, each frame either starts the loader and skips drawing, or
		// uploads the bitmap the loader produced.
		if (!imageLoaded) {
			if (pendingBitmap == null) {
				loadImageAsync();
				return;
			}
			
			try {
				setTextures(pendingBitmap, null);
				// The pixels now live in the texture, so the bitmap's memory is freed at once.
				pendingBitmap.recycle();
				pendingBitmap = null;
			} catch (Exception e) {
				e.printStackTrace();
				HLog.debug("SphereImageCOntrol", e.toString());
			}
		}

		if (!isShown() || getAlpha() < 0.01f || shaderProgram == -1) {
			return;
		}

		GLES20.glUseProgram(shaderProgram);
		GLUtils.checkGlError("glUseProgram, mShaderId: " + shaderProgram);

		GLES20.glEnableVertexAttribArray(positionAttrib);
		GLUtils.checkGlError("mPositionParam");

		// A stride of 8 bytes covers the two floats of each texture coordinate.
		GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);

		GLES20.glEnableVertexAttribArray(texCoordAttrib);

		// The model matrix is the parent matrix times the control's own matrix; viewMatrix is not
		// applied here.
		Matrix.multiplyMM(modelMatrix, 0, parentMatrix, 0, getMatrix(), 0);
		Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelMatrix, 0);

		GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
		GLES20.glUniformMatrix4fv(mvpUniform, 1, false, mvpMatrix, 0);

		tint[3] = getAlpha();

		GLES20.glUniform4fv(tintUniform, 1, tint, 0);

		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		// The pressed texture is bound only while focused and only when two textures exist.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[(textureIds.length > 1) && focused ? 1 : 0]);
		GLES20.glUniform1i(samplerUniform, 0);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisableVertexAttribArray(texCoordAttrib);

		GLUtils.checkGlError("drawing image");
	}

	@Override
	public void initialize() {
		super.initialize();

		loadImageAsync();

		String vertexShaderCode =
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

		String fragmentShaderCode =
			"precision mediump float;\n" +
			"varying vec4 v_Color;\n" +
			"uniform sampler2D v_Texture;\n" +
			"varying vec2 texCoord;\n" +
			"void main() {\n" +
			"   gl_FragColor = v_Color*texture2D(v_Texture, texCoord);\n" +
			"}";

		createProgram(vertexShaderCode, fragmentShaderCode);

		// These names must match the shader sources above; the tint, with the control's alpha,
		// scales the sampled color.
		positionAttrib = GLES20.glGetAttribLocation(shaderProgram, "a_Position");
		texCoordAttrib = GLES20.glGetAttribLocation(shaderProgram, "a_Texture");
		samplerUniform = GLES20.glGetUniformLocation(shaderProgram, "v_Texture");

		mvpUniform = GLES20.glGetUniformLocation(shaderProgram, "u_MVP");
		tintUniform = GLES20.glGetUniformLocation(shaderProgram, "u_Tint");

		GLUtils.checkGlError("init");
	}

	@Override
	public void release() {
		if (textureIds != null) {
			GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
		}
		super.release();
	}

	@Override
	public void notifyFocus() {
		super.notifyFocus();
        animateScale(pressedScale);
        focused = true;
	}

	@Override
	public void notifyBlur() {
		super.notifyBlur();
        animateScale(normalScale);
        focused = false;
	}

	@Override
	public boolean isPressed() {
		// A hidden or fully transparent button neither reports presses nor counts as enabled.
		return isShown() && super.isPressed() && getAlpha() > 0;
	}

	@Override
	public boolean isEnabled() {
		return isShown() && super.isEnabled() && getAlpha() > 0;
	}
}
