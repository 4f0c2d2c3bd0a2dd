/*
 * Passes a bitmap from any thread to the GL thread. setBitmap stores the bitmap, and
 * uploadTexture, run where a GL context is current, turns it into a texture and drops the
 * reference. All methods lock the object, so the two sides do not race on the bitmap or the
 * texture id.
 */
package in.bravebex.common.components;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import in.bravebex.common.opengl.GLUtils;

public class SharedTexture
{
	public Bitmap bitmap = null;
	public int textureId = -1;
	public boolean recycleBitmap = true;

	public synchronized int uploadTexture()
	{
		if (bitmap != null) {
			deleteTexture();

			// A bitmap that is already recycled stays in place, and the id stays -1 after the
			// delete above.
			if (!bitmap.isRecycled()) {
				try {
					textureId = GLUtils.createTexture(bitmap);
					if (recycleBitmap) {
						bitmap.recycle();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				bitmap = null;
			}
		}
		return textureId;
	}

	public synchronized void setBitmap(Bitmap bmp)
	{
		try {
			// An earlier bitmap that was never uploaded is recycled before it is replaced.
			if (recycleBitmap) {
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		bitmap = bmp;
	}

	public synchronized void setBitmap(Bitmap bmp, boolean forceRecycle)
	{
		setBitmap(bmp);
		// The flag is set after the swap, so the old bitmap is recycled under the previous
		// setting.
		recycleBitmap = forceRecycle;
	}

	public synchronized void deleteTexture()
	{
		if (textureId != -1) {
			int[] temp = new int[1];
			temp[0] = textureId;
			GLES20.glDeleteTextures(1, temp, 0);
		}
		textureId = -1;
	}
}
