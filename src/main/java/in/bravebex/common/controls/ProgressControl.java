/*
 * A deprecated progress bar built from two children: a fill image whose progress value shows the
 * selected bitmap over the background, and a round thumb that follows the pointing ray. initialize
 * must run before setProgress, refresh or onHide, since they all use the children it creates.
 */
package in.bravebex.common.controls;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.vr.sdk.base.sensors.internal.Vector3d;

import in.bravebex.common.R;
import in.bravebex.common.framework.ResourcesManager;

@Deprecated
public class ProgressControl extends FrameLayout
{
    private DoubleImageControl fillImage;
    private ImageControl thumbImage;

    public ProgressControl(ResourcesManager resourcesManager)
    {
        super(resourcesManager);
    }

    public void setProgress(int value, int max)
    {
        // The ratio is clamped to 0..1; a max of 0 gives 0 rather than dividing by zero, and value
        // 150 with max 100 gives 1.
        final double progress = max == 0
                ? 0
                : ((double)value) / max;

        fillImage.setProgress((float) Math.max(0, Math.min(1, progress)));
    }

    @Override
    public void initialize()
    {
        super.initialize();

        final ResourcesManager resourcesManager = getResourcesManager();
        final Resources resources = resourcesManager.getResources();
        final Bitmap bitmap1 = BitmapFactory.decodeResource(resources, R.drawable.progress_background);
        final Bitmap bitmap2 = BitmapFactory.decodeResource(resources, R.drawable.progress_background_select);

        float width = getWidth();
        float height = getHeight();
        float centerX = width / 2.0f;
        float centerY = height / 2.0f;
        // Keeps the background bitmap's aspect ratio across the control's width: a 400x20 bitmap
        // on a width of 4 gives fillHeight 0.2.
        float fillHeight = bitmap1.getHeight() * width / bitmap1.getWidth();

        fillImage = new DoubleImageControl();
        fillImage.setSize(width, fillHeight);
        fillImage.setEnabled(false);
        fillImage.setPivot(0.5f, 0.5f);
        fillImage.setPosition(centerX, centerY, 0.0f);
        fillImage.setPriority(priority);
        fillImage.setBitmaps(bitmap1, bitmap2);
        fillImage.setProgress(0);
        // Recycling comes only after setBitmaps has received the bitmaps; doing it earlier would
        // pass recycled bitmaps.
        bitmap1.recycle();
        bitmap2.recycle();
        addChild(fillImage);

        thumbImage = new ImageControl();
        thumbImage.setProvider(new ImageProvider()
        {
            @Override
            public Bitmap createBitmap()
            {
                return BitmapFactory.decodeResource(resources, R.drawable.progress_selector);
            }
        });
        // The thumb is 2.2 times the bar's height, capped at the control's height; it sits at z
        // -0.2 with priority one above the fill.
        float thumbSize = Math.min(height, fillHeight * 2.2f);
        thumbImage.setSize(thumbSize, thumbSize);
        thumbImage.setPriority(priority + 1);
        thumbImage.setPosition(centerX, centerY, -0.2f);
        thumbImage.setPivot(0.5f, 0.5f);
        thumbImage.setEnabled(false);
        addChild(thumbImage);
    }

    @Override
    public void notifyFocus()
    {
        super.notifyFocus();

        // -1 means no usable ray, and then the thumb keeps its last position and visibility.
        float position = (float) getPosition();
        if(position != -1) {
            thumbImage.setPosX(position * getWidth());
            thumbImage.setShown(true);
        }
    }

    @Override
    public void notifyBlur()
    {
        thumbImage.setShown(false);
        super.notifyBlur();
    }

    /**
     * Returns the ray direction's x when its z is not -1, and -1 otherwise.
     */
    public double getPosition()
    {
        double result = -1;
        Vector3d point = getRayDirection();
        if(point.z != -1) {
            result = point.x;
        }

        return result;
    }
}
