package in.bravebex.common.controls;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.opengl.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import in.bravebex.common.components.Ray;

@RunWith(RobolectricTestRunner.class)
public class ControlHitTestTest {
    private final float[] view = new float[16];
    // The gaze ray as the cursor casts it without a controller: straight ahead from the eye.
    private final Ray gaze = new Ray(0, 0, -1, 0, 0, 0);

    private <T extends Control> T inFront(T control) {
        Matrix.setIdentityM(view, 0);
        control.setSize(2, 2);
        control.setPivot(0.5f, 0.5f);
        control.setPosZ(-5);
        return control;
    }

    @Test
    public void gazeHitsAnEnabledControlAndMissesADisabledOrDistantOne() {
        ViewControl tile = inFront(new ViewControl(null));
        tile.updateVertexBuffer();
        assertTrue(tile.hitTest(view, gaze));
        tile.setEnabled(false);
        assertFalse(tile.hitTest(view, gaze));

        RectangleControl quad = inFront(new RectangleControl());
        assertTrue(quad.hitTest(view, gaze));
        quad.setEnabled(false);
        assertFalse(quad.hitTest(view, gaze));
        quad.setEnabled(true);
        quad.setPosX(3);
        assertFalse(quad.hitTest(view, gaze));
    }

    @Test
    public void clickThroughANonFocusableTextReachesTheBarBelow() {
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
        TextboxControl text = inFront(new TextboxControl());
        text.setFocusable(false);
        panel.addChild(text);

        assertTrue(panel.hitTest(view, gaze));
        panel.notifyClick();
        assertTrue(clicked[0]);
    }
}
