/*
 * Draws one line of text onto an ARGB_4444 bitmap with an Android Canvas, uploads it as an OpenGL
 * texture and draws it on a quad whose color is tinted and faded by the control's opacity. Setters
 * only mark the text dirty; the next draw throws away the old bitmap, calls renderText to rebuild
 * it and uploadTexture to replace the texture, then recycles the bitmap. If a nonzero cursor color
 * is set before initialize, a thin RectangleControl acts as a cursor: renderText places it after
 * the text and update drives its blinking from the wall clock. initialize must run on the GL
 * thread before draw, because draw skips everything while no shader program exists.
 */
package in.bravebex.common.controls;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.text.TextUtils;

import in.bravebex.common.opengl.GLUtils;
import in.bravebex.common.utils.HLog;

/**
 * Extends {@link Control}, this class renders a single line of text into an OpenGL texture
 * and can show a blinking cursor after it.
 */
public class TextboxControl extends Control {

	/**
	 * Shader attribute and uniform locations, looked up in initialize and -1 until then.
	 */
	private int mPositionParam = -1;
	private int mTintParam = -1;
	private int mTexCoordParam = -1;
	private int mSamplerParam = -1;
	private int mMVPParam = -1;

	/**
	 * GL name of the current text texture. It is -1 when none exists, and draw stops before
	 * drawing while it is not positive.
	 */
	private int mTextureId = -1;

	private String mText = null;
	/**
	 * Set by every setter that changes the picture. draw clears it, recycles the bitmap and forces
	 * a new render and upload.
	 */
	private boolean textDirty = false;
	/**
	 * When true, renderText and getTextWidth resize the control so its width follows the measured
	 * text. Changing it does not trigger a re-render by itself.
	 */
	private boolean isFitText = false;
	/**
	 * RGBA tint sent to u_Tint. The alpha slot is overwritten with the control's opacity on every
	 * draw.
	 */
	private float[] tint = new float[] {1f, 1f, 1f, 1f};
	private Bitmap bitmap = null;
	/**
	 * Becomes true once a texture has been created, and update does nothing until then.
	 */
	private boolean textureReady = false;
	private boolean centered = false;
	private int backgroundColor = 0;
	private int cursorColor = 0;
	/**
	 * Cursor bar. It only exists when cursorColor was nonzero at initialize.
	 */
	private RectangleControl cursor = null;
	/**
	 * Half of the blink period in milliseconds: with 500 the cursor shows for 500 ms, then hides
	 * for 500 ms.
	 */
	private long blinkInterval = 500L;
	private long blinkTime = 0L;
	/**
	 * Distance in control units from the control's x to the end of the text, computed by
	 * renderText.
	 */
	private float cursorOffset = 0f;

	/**
	 * Extra bitmap height as a fraction of the line height, split evenly above and below the text.
	 */
	private float paddingRatio = 0.4f;

	private final Paint mTextPaint = new Paint();

	/**
	 * Constructs TextboxControl instance with the default text paint.
	 */
	public TextboxControl() {

		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(25.0f);
	}

	/**
	 * The cursor sits at the end of the text plus a fixed gap of 0.1.
	 */
	private float getCursorX() {
		return getPosX() + cursorOffset + 0.1f;
	}

	/**
	 * Text longer than 100 characters is cut to 98 characters plus an ellipsis, but only when
	 * there is no cursor. Empty or null text is drawn as a single space.
	 */
	protected void renderText() {
		String textLine = TextUtils.isEmpty(mText)? " " : (cursor != null || mText.length() <= 100)
				? mText
				: mText.substring(0, 98) + "\u2026";
		Rect r = new Rect();
		mTextPaint.getTextBounds(textLine, 0, textLine.length(), r);

		// Line height comes from the paint metrics (ascent is negative), so bHeight depends on the
		// font and not on the glyphs. If linesHeight is 30, bHeight = 30 * 0.4 + 0.5 + 30 = 42.5,
		// truncated to 42.
		float linesHeight = mTextPaint.descent() - mTextPaint.ascent();
		int bHeight = (int) ((linesHeight * paddingRatio) + 0.5f + linesHeight);
		int bWidth;
		if(isFitText && !r.isEmpty()) {
			// In fit mode, the bitmap width follows the text's pixel width scaled by the same
			// padding factor, plus 2 px. The control width becomes text width * height / line
			// height, so the text keeps the aspect it has on the bitmap.
			bWidth = Math.max(r.width(), (int) ((r.width() * bHeight / linesHeight) + 0.5f)) + 2;
			setWidth(r.width() * getHeight() / linesHeight);
		} else {
			// Otherwise the bitmap keeps the control's aspect ratio: a 4 x 1 control with bHeight
			// 42 gets 4 * 42 / 1 + 0.5 = 168.5, so 168 px.
			bWidth = (int) ((getWidth() * bHeight / getHeight()) + 0.5f);
		}
		// Both sizes are clamped to at least 1 px because Bitmap.createBitmap rejects sizes of
		// zero or less.
		bitmap = Bitmap.createBitmap(Math.max(1, bWidth), Math.max(1, bHeight), Bitmap.Config.ARGB_4444);

		final Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(backgroundColor);

		// This baseline centers the line vertically: half the padding plus -ascent, which is the
		// distance from the top of the line to its baseline.
		float textYOffset = (bHeight - linesHeight) / 2
				+ -mTextPaint.ascent();

		// With a cursor, text wider than the bitmap is shifted left by the overflow so its end
		// stays visible, and the cursor goes to the right edge.
		if((cursor != null) && (bWidth < r.width())) {
			float textXOffset = bWidth - r.width();
			canvas.drawText(textLine, textXOffset, textYOffset, mTextPaint);

			cursorOffset = getWidth();
		} else {
			if(centered) {
				float textXOffset = (bWidth - r.width()) / 2f;

				canvas.drawText(textLine, textXOffset, textYOffset, mTextPaint);

				// The cursor offset is the text's right edge as a fraction of the bitmap width,
				// scaled to the control width.
				cursorOffset = getWidth() * ((r.width() + textXOffset) / bWidth);
			} else {
				canvas.drawText(textLine, 0, textYOffset, mTextPaint);

				cursorOffset = getWidth() * ((float) r.width() / bWidth);
			}
		}

		// In fit mode this measures the text again; otherwise it returns the current width
		// unchanged.
		setWidth(getTextWidth());

		if(cursor != null) {
			cursor.setPosX(getCursorX());
		}
	}

	/**
	 * Drops the final character and marks the text dirty. Null or empty text is left as it is.
	 */
	public void deleteLastChar() {
		if(!TextUtils.isEmpty(mText)) {
			mText = mText.substring(0, mText.length() - 1);
			textDirty = true;
		}
	}

	public void centerText() {
		centered = true;
		textDirty = true;
	}

	/**
	 * Returns the width in control units. In fit mode this is the measured text width times height
	 * / line height; otherwise it is the plain control width. Empty text gives empty bounds and
	 * also keeps the plain width.
	 */
	public float getTextWidth() {
		float width = getWidth();
		if(isFitText) {
			String textLine = TextUtils.isEmpty(mText) ? "" : ((cursorColor != 0 || mText.length() <= 100) ? mText : mText
					.substring(0, 98) + "\u2026");

			Rect r = new Rect();
			mTextPaint.getTextBounds(textLine, 0, textLine.length(), r);
			if(!r.isEmpty()) {
				float linesHeight = mTextPaint.descent() - mTextPaint.ascent();
				width = r.width() * getHeight() / linesHeight;
			}
		}
		return width;
	}

	/**
	 * Set image tint color
	 *
	 * @param red   red component, 0.0 - 1.0
	 * @param green green component, 0.0 - 1.0
	 * @param blue  blue component, 0.0 - 1.0
	 */
	public void setTint(float red, float green, float blue) {
		// Alpha is not set here; draw fills it from getAlpha().
		tint[0] = red;
		tint[1] = green;
		tint[2] = blue;
	}

	@Override
	public void update(long timeElapsed) {
		// Nothing advances while the control is hidden or before the first texture exists.
		if(isShown() && textureReady) {
			super.update(timeElapsed);

			if(cursor != null) {
				cursor.update(timeElapsed);

				// Gives the phase within a cycle of 2 * blinkInterval, taken from the system clock
				// rather than from timeElapsed. draw shows the cursor only in the first half of
				// the cycle.
				blinkTime = System.currentTimeMillis() % (blinkInterval * 2);
			}
		}
	}

	/**
	 * The previous texture is always deleted first. A null or recycled bitmap leaves no texture
	 * and does not change textureReady.
	 */
	public void uploadTexture(Bitmap bitmap) {
		if(mTextureId != -1) {
			GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
			mTextureId = -1;
		}

		if(bitmap == null || bitmap.isRecycled()) {
			return;
		}

		mTextureId = GLUtils.createTexture(bitmap);

		textureReady = true;
	}

	/**
	 * Draws this control, reloads texture if necessary, sends shader transform matrix and
	 * processes transparency.
	 *
	 * @param view      view matrix
	 * @param projection projection matrix
	 * @param viewProjection view-projection matrix
	 */
	@Override
	public void draw(float[] view, float[] projection, float[] viewProjection) {
		super.draw(view, projection, viewProjection);

		if(!isShown())
			return;

        if(shaderProgram == -1)
            return;

		// A dirty flag forces a full rebuild: the old bitmap is recycled, so the next block
		// renders fresh text.
		if(textDirty) {
			textureReady = false;
			textDirty = false;
			if(bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		}

		// The bitmap is only needed until it is uploaded and is recycled right after, so
		// renderText runs again on every rebuild.
		if(!textureReady) {
			if(bitmap == null) {
				renderText();
			}

			// Upload errors are logged, and drawing goes on with whatever texture id remains.
			try {
				if(bitmap != null) {
					uploadTexture(bitmap);

					bitmap.recycle();
					bitmap = null;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				HLog.error("TextboxControl", ex.toString());
			}
		}

		if(mTextureId <= 0) {
			return;
		}

		float opacity = getAlpha();
	    if(opacity < 0.01f) { // Stop rendering if completely transparent
	      return;
	    }
		
		// Configure shader states
		GLES20.glUseProgram(shaderProgram);
	    GLUtils.checkGlError("glUseProgram, mShaderId: " + shaderProgram);

		GLES20.glEnableVertexAttribArray(mPositionParam);
	    GLUtils.checkGlError("mPositionParam");
	    
	    GLES20.glVertexAttribPointer(mTexCoordParam, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
	    GLES20.glEnableVertexAttribArray(mTexCoordParam);

		// Compute the model-view-projection matrix
		Matrix.multiplyMM(modelMatrix, 0, view, 0, getMatrix(), 0);
	    Matrix.multiplyMM(mvpMatrix, 0, viewProjection, 0, modelMatrix, 0);

		// Set various shader params
		GLES20.glVertexAttribPointer(
			mPositionParam, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
		
		GLES20.glUniformMatrix4fv(mMVPParam, 1, false, mvpMatrix, 0);
	    
	    // The fragment color is tint times texel, so the control's opacity fades the text through
	    // the alpha channel.
	    tint[3] = opacity;
	    GLES20.glUniform4fv(mTintParam, 1, tint, 0);

	    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	    GLES20.glEnable(GLES20.GL_BLEND);
	    
	    // Bind the text texture
	    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
	    
	    GLES20.glUniform1i(mSamplerParam, 0);
	    
	    // Draw
	    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		
	    GLES20.glDisableVertexAttribArray(mTexCoordParam);
	    GLUtils.checkGlError("drawing image");

		// The cursor is drawn only in the visible half of the blink cycle. Each frame it is moved
		// to the text end, 0.1 lower in z.
		if((cursor != null) && (blinkTime < blinkInterval)) {
			cursor.setPosition(getCursorX(), getPosY(), getPosZ() - 0.1f);
			cursor.draw(view, projection, viewProjection);
		}
	}

	@Override
	public void initialize() {
		super.initialize();

		// The first bitmap is rendered here, so the first draw only needs to upload it.
		renderText();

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
		
		// Get handles to OpenGL shader attribute and uniform variables
		mPositionParam = GLES20.glGetAttribLocation(shaderProgram, "a_Position");

		mTexCoordParam = GLES20.glGetAttribLocation(shaderProgram, "a_Texture");
		mSamplerParam = GLES20.glGetUniformLocation(shaderProgram, "v_Texture");

		mMVPParam = GLES20.glGetUniformLocation(shaderProgram, "u_MVP");
	    mTintParam = GLES20.glGetUniformLocation(shaderProgram, "u_Tint");
	    
	    // The cursor is only ever created here; a later setCursorColor only recolors or hides an
	    // existing one. The color takes the RGB bytes of the ARGB int and ignores alpha:
	    // 0xFF3366CC gives 0x33/255, 0x66/255 and 0xCC/255.
	    if(cursorColor != 0) {
			cursor = new RectangleControl();
			cursor.setColor((0xff & (cursorColor >> 16)) / 255f, (0xff & (cursorColor >> 8)) / 255f, (0xff & cursorColor) / 255f);
			cursor.setPosition(getCursorX(), getPosY(), getPosZ() - 0.1f);
			cursor.setPivot(0f, getPivotY());
			cursor.setParentProvider(parentProvider);
			cursor.setAlpha(1f);
			cursor.setSize(0.1f, getHeight());
			cursor.initialize();
	    }
			
		GLUtils.checkGlError("init");
	}

	public void setTextColor(int color) {
		mTextPaint.setColor(color);
		textDirty = true;
	}
	
	public void setText(String text) {
		mText = text;
		textDirty = true;
	}
	
	@Override
	public void release() {
		GLES20.glDeleteTextures(1, new int[] { mTextureId }, 0);
		if (cursor != null) {
			cursor.release();
		}
		
		super.release();
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
		textDirty = true;
	}

	/**
	 * If no cursor exists yet, this only stores the color, which getTextWidth reads and initialize
	 * uses to create the cursor.
	 */
	public void setCursorColor(int cursorColor) {
		this.cursorColor = cursorColor;
		if(cursor != null) {
			if(this.cursorColor != 0) {
				cursor.setShown(true);
				cursor.setColor((0xff & (cursorColor >> 16)) / 255f, (0xff & (cursorColor >> 8)) / 255f, (0xff & cursorColor) / 255f);
			} else {
				cursor.setShown(false);
			}
		}
	}

	public void setFitText(boolean fitText) {
		isFitText = fitText;
	}

	/**
	 * Never returns null: null text reads as an empty string.
	 */
	public String getText() {
		return mText == null ? "" : mText;
	}
}
