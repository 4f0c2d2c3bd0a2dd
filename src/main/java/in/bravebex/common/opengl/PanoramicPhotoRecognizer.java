package in.bravebex.common.opengl;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Tells whether a photo is a 360° panorama: such a photo's left and right edges meet, so their
 * columns of pixels match.
 */
public final class PanoramicPhotoRecognizer {
    /** Scores at or above this are panoramas. */
    public static final float THRESHOLD = 0.8f;

    private PanoramicPhotoRecognizer() {
    }

    /** The share, 0 to 1, of edge rows whose left and right pixels differ by at most tolerance (0 to 1) a channel. */
    public static float recognize(Bitmap bitmap, float tolerance) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        if (width < 2 || height == 0) {
            return 0f;
        }
        final int limit = (int) (tolerance * 255);
        int matching = 0;
        for (int y = 0; y < height; y++) {
            final int left = bitmap.getPixel(0, y);
            final int right = bitmap.getPixel(width - 1, y);
            if (Math.abs(Color.red(left) - Color.red(right)) <= limit
                    && Math.abs(Color.green(left) - Color.green(right)) <= limit
                    && Math.abs(Color.blue(left) - Color.blue(right)) <= limit) {
                matching++;
            }
        }
        return matching / (float) height;
    }
}
