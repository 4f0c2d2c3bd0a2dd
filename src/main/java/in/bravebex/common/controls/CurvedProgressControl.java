/*
 * Builds a curved progress bar from three children and moves a selector knob along it as the view
 * ray crosses it. initialize creates a textured CurvedDoubleImageControl, an invisible
 * CurvedRectangleControl that serves only as a hit area, and an ImageControl selector in front of
 * both. All three are centred on this control and take its size, radius and arcAngle. When the
 * track gains focus, getProgress turns the hit the track recorded into a fraction of the arc, and
 * onFocus places and turns the selector at that point; onBlur hides it. initialize must run before
 * any focus callback, because those callbacks read the children it creates.
 */
package in.bravebex.common.controls;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.vr.sdk.base.sensors.internal.Vector3d;

import in.bravebex.common.R;

public class CurvedProgressControl extends FrameLayout implements OnControlFocus {

        private float radius;
        private ImageControl selector;
        private CurvedDoubleImageControl progressBar;
        private CurvedRectangleControl track;
    private double arcAngle;

    @Override
        public void initialize() {
            super.initialize();
            Resources resources = getResourcesManager().getResources();
            Bitmap background = BitmapFactory.decodeResource(resources,
                    R.drawable.progress_background);
            Bitmap backgroundSel = BitmapFactory.decodeResource(resources,
                    R.drawable.progress_background_select);

            float width = getWidth();
            float height = getHeight();

            float halfWidth = width / 2.0f;
            float halfHeight = height / 2.0f;

            // Keeps the bitmap's aspect ratio at the control's width: a 400×40 image on a width of
            // 4 gives a bar 0.4 high.
            float backgroundHeight = width * background.getHeight() / background.getWidth();

            progressBar = new CurvedDoubleImageControl();
            progressBar.setArcAngle(arcAngle);
            progressBar.setSize(width, backgroundHeight);
            progressBar.setRadius(radius);
            progressBar.setPivot(0.5f, 0.5f);
            progressBar.setPosition(halfWidth, halfHeight, 0);
            progressBar.setEnabled(false);
            progressBar.setPriority(this.priority);

            progressBar.setPressed(false);

            progressBar.setTextures(background, backgroundSel);
            progressBar.setProgress(0.0f);

            // Recycling the bitmaps here means setTextures is the last point at which they can be
            // read.
            background.recycle();
            backgroundSel.recycle();
            addChild(progressBar);

            // invisible hit area that tracks where the ray touches the arc
            track = new CurvedRectangleControl();
            track.setArcAngle(arcAngle);
            track.setSize(getWidth(), getHeight());
            track.setPosition(halfWidth, halfHeight, 0);
            track.setRadius(radius);
            track.setPriority(this.priority);
            track.setPressed(false);
            track.setPivot(0.5f, 0.5f);
            // Alpha 0 makes CurvedRectangleControl.draw return early, so the track is never drawn
            // but still takes part in hit testing.
            track.setAlpha(0.0f);
            track.setOnFocusListener(this);
            addChild(track);

            selector = new ImageControl();
            selector.setProvider(new ImageProvider() {
                @Override
                public Bitmap createBitmap() {
                    // The provider decodes the bitmap, so this decode runs when the ImageControl
                    // calls createBitmap rather than during initialize.
                    return BitmapFactory.decodeResource(resources, R.drawable.progress_selector);
                }
            });
            // The knob is 2.2 times the bar height but never taller than the control: a height of
            // 1 and a bar of 0.4 give 0.88.
            float selectorSize = Math.min(height, backgroundHeight * 2.2f);
            selector.setSize(selectorSize, selectorSize);
            // The z of -0.2 separates the selector from the bar and the track, which both sit at z
            // 0.
            selector.setPosition(halfWidth, halfHeight, -0.2f);

            selector.setPriority(this.priority + 1);
            selector.setPivot(0.5f, 0.5f);
            selector.setEnabled(false);
            selector.setPressed(false);

            addChild(selector);
        }

        @Override
        public void onFocus(Control control) {
            if (track == control) {
                // A value of -1 means the track reported no hit, so the selector keeps its
                // previous place and shown state.
                float val = (float) getProgress();
                if (val != -1) {
                    // The point is taken on a circle 0.1 smaller than the bar's radius and is
                    // added to the track's position, because the arc point is relative to it.
                    Vector3d vals = progressBar.pointOnArc(val, radius - 0.1f);
                    selector.setPosX(track.getPosX() + (float) vals.x);
                    selector.setPosY(track.getPosY() + (float) vals.y);
                    selector.setPosZ(track.getPosZ() + (float) vals.z);

                    // The negated angle goes to the double overload of setPostRotate, which
                    // converts radians to degrees and turns the selector about Y so it follows the
                    // bar's curve.
                    double angle = progressBar.angleAt(val);
                    selector.setPostRotate(0, -angle);
                    selector.setShown(true);
                }
            }
        }

        @Override
        public void onBlur(Control control) {
            if (track == control) {
                selector.setShown(false);
            }
        }

    @Override
    public Control asControl() {
        return this;
    }

    public double getProgress() {
        Vector3d direction = track.getRayDirection();
        // Reads the track's last intersect result: a z of -1 marks a miss, and otherwise x holds
        // the hit as a fraction from 0 to 1 along the whole arc.
        return direction.z != -1 ? direction.x : -1;
    }

    protected CurvedProgressControl() {
        super(null);
    }
}
