/*
 * Holds a drawable resource for a skybox image and an optional overlay; an overlay id of -1 means
 * none.
 */
package in.bravebex.common.components;

import android.support.annotation.DrawableRes;

public class SkyboxItem
{
    @DrawableRes
    private int imageRes;
    @DrawableRes
    private int overlayRes;

    @DrawableRes
    public int getImageRes()
    {
        return imageRes;
    }

    @DrawableRes
    public int getOverlayRes()
    {
        return overlayRes;
    }

    public boolean hasOverlay()
    {
        return overlayRes != -1;
    }
}
