/*
 * Checks under Robolectric how controls answer a gaze ray cast from the eye along -z. It covers
 * hit tests on enabled, disabled and moved controls, and a click routed through a layout past a
 * non-focusable control to the one below. It also checks the scale a focused button takes, the
 * size a glow adds, and which provider's bitmap an image control finally uploads. inFront places
 * each control so the ray meets it under an identity view. Image loads finish off the test thread,
 * so drawUntilShown keeps drawing until the expected bitmap shows it was used.
 */
package in.bravebex.common.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

import in.bravebex.common.components.Ray;

@RunWith(RobolectricTestRunner.class)
public class ControlHitTestTest {
    /**
     * One matrix serves as the view in hit tests and as every matrix argument of draw; inFront
     * resets it to identity each time it places a control.
     */
    private final float[] view = new float[16];
    // The gaze ray as the cursor casts it without a controller: straight ahead from the eye.
    private final Ray gaze = new Ray(0, 0, -1, 0, 0, 0);

    /**
     * Gives the control a 2 by 2 size with its pivot at half its size on each axis and puts it at
     * z -5, so the gaze ray from the origin along -z meets it. Returns the same control so a
     * constructor call can be wrapped inline.
     */
    private <T extends Control> T inFront(T control) {
        Matrix.setIdentityM(view, 0);
        control.setSize(2, 2);
        control.setPivot(0.5f, 0.5f);
        control.setPosZ(-5);
        return control;
    }

    // Draws frames until the control has uploaded (and so recycled) the bitmap, for at most two seconds.
    private void drawUntilShown(Control control, Bitmap bitmap) throws InterruptedException {
        // 200 frames of 10 ms bound the wait; if the bitmap is never recycled the loop simply ends
        // and the caller's assertion fails rather than the test hanging.
        for (int frame = 0; frame < 200 && !bitmap.isRecycled(); frame++) {
            control.draw(view, view, view);
            Thread.sleep(10);
        }
    }

    @Test
    public void gazeHitsAnEnabledControlAndMissesADisabledOrDistantOne() {
        ViewControl tile = inFront(new ViewControl(null));
        // Builds the tile's geometry without a draw, before it is first hit tested.
        tile.updateVertexBuffer();
        assertTrue(tile.hitTest(view, gaze));
        // Only the enabled flag changes here, so the miss that follows comes from disabling alone.
        tile.setEnabled(false);
        assertFalse(tile.hitTest(view, gaze));

        RectangleControl quad = inFront(new RectangleControl());
        assertTrue(quad.hitTest(view, gaze));
        quad.setEnabled(false);
        assertFalse(quad.hitTest(view, gaze));
        quad.setEnabled(true);
        // Shifting the quad 3 units along x with a width of 2 leaves x 0, where the ray runs,
        // outside it, so an enabled control still misses.
        quad.setPosX(3);
        assertFalse(quad.hitTest(view, gaze));
    }

    @Test
    public void clickThroughANonFocusableTextReachesTheBarBelow() {
        // A one-element array lets the anonymous listener set a flag the test can read, since
        // locals it captures must be effectively final.
        final boolean[] clicked = {false};
        FrameLayout panel = new FrameLayout(null);
        RectangleControl bar = inFront(new RectangleControl());
        bar.setOnClickListener(new OnControlClick() {
            @Override
            public void onClick(Control control) {
                clicked[0] = true;
            }
        });
        panel.addChild(bar);
        // The text has the bar's size and place and is added after it, so the ray meets both;
        // being non-focusable, it is expected to let the click reach the bar.
        TextboxControl text = inFront(new TextboxControl());
        text.setFocusable(false);
        panel.addChild(text);

        // The panel is hit tested before notifyClick, and the click is then expected to land on
        // the bar's listener.
        assertTrue(panel.hitTest(view, gaze));
        panel.notifyClick();
        assertTrue(clicked[0]);
    }

    @Test
    public void aTileGivenMoreSegmentsAfterItsFirstLayoutIsStillHit() {
        ViewControl tile = inFront(new ViewControl(null));
        // A first draw lays the tile out with its default segment count; the test expects a hit
        // after a second draw with 8 segments.
        tile.draw(view, view, view);
        tile.setSegmentCount(8);
        tile.draw(view, view, view);
        assertTrue(tile.hitTest(view, gaze));
    }

    @Test
    public void aFocusedButtonWithoutAParentTakesItsPressedScaleAndAGlowKeepsOneBorder() {
        ButtonControl button = new ButtonControl();
        // Focus on a button with no parent is expected to set its scale to 1.4.
        button.notifyFocus();
        assertEquals(1.4f, button.getScale(), 1e-6);

        GlowingControl glow = new GlowingControl();
        glow.setSize(10, 5);
        // The expected sizes are the set size plus 3 on each axis: 10 becomes 13 and 5 becomes 8.
        glow.setBloomSize(3, 1);
        assertEquals(13, glow.getWidth(), 1e-6);
        assertEquals(8, glow.getHeight(), 1e-6);
    }

    @Test
    public void anImageShowsItsNewestProvidersBitmapAfterAnOvertakenOrFailedLoad() throws Exception {
        // The first provider waits on this latch, so its load is still running when the second
        // provider replaces it.
        final CountDownLatch firstLoad = new CountDownLatch(1);
        final Bitmap first = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        final Bitmap second = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        final Bitmap third = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        final int[] calls = {0};
        ImageControl image = new ImageControl();
        image.setProvider(new ImageProvider() {
            @Override
            public Bitmap createBitmap() {
                try {
                    firstLoad.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return first;
            }
        });
        // initialize starts the first provider's load; it must not block the test thread, or the
        // latch below would never be released.
        image.initialize();
        image.setProvider(new ImageProvider() {
            @Override
            public Bitmap createBitmap() {
                return second;
            }
        });
        // Releasing the latch lets the overtaken load finish after the newer provider is in place;
        // its bitmap is expected to go unused, so first stays unrecycled.
        firstLoad.countDown();
        drawUntilShown(image, second);
        assertTrue(second.isRecycled());
        assertFalse(first.isRecycled());

        image.setProvider(new ImageProvider() {
            @Override
            public Bitmap createBitmap() {
                // The first call throws and every later one returns third, so third can only
                // appear if the image tries its provider again after a failed load.
                if (calls[0]++ == 0) {
                    throw new IllegalStateException("no image yet");
                }
                return third;
            }
        });
        drawUntilShown(image, third);
        assertTrue(third.isRecycled());
    }
}
