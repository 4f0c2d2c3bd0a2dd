/*
 * Source of a bitmap; ImageControl calls createBitmap on a background thread.
 */
package in.bravebex.common.controls;

import android.graphics.Bitmap;

public abstract class ImageProvider {
    public abstract Bitmap createBitmap();
}
