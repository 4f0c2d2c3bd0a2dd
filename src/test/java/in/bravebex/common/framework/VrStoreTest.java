/*
 * Runs the store end to end under Robolectric, as a user would. Each test builds MainActivity or
 * DayDreamMainActivity, takes the GvrView that is the first child of the content view, and drives
 * it with head rotations, screen taps, a magnet event, headset button broadcasts or a Daydream
 * controller. Time passes by running the main looper for a span. State such as a scene's dialogue,
 * the cursor and the sound pool is read by reflection. The checks cover the first-run tutorial and
 * its stored flag, the ways a gaze-focused control is clicked, tab switching, the scene stack with
 * Back, the controller's button, and releasing sounds on destroy.
 */
package in.bravebex.common.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.opengl.Matrix;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.controller.Controller;
import com.google.vr.sdk.controller.ControllerManager;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.RingControl;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.controls.ViewControl;
import in.bravebex.common.controls.menus.ActionsMenuControl;
import in.bravebex.common.events.MagnetEvent;
import in.bravebex.common.utils.Constants;
import in.bravebex.launcher.DayDreamMainActivity;
import in.bravebex.launcher.MainActivity;
import in.bravebex.market.R;
import in.bravebex.market.controls.Tabs;
import in.bravebex.market.fragments.AppsFragment;
import in.bravebex.market.scenes.MarketScene;
import in.bravebex.market.scenes.SearchScene;

/** The VR store's jobs, driven as a user does: frames from the GvrView, the head aimed, taps. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "in.bravebex")
public class VrStoreTest {
    /**
     * Set by start; a test that calls start again replaces both with the new activity and its
     * view.
     */
    private SceneActivity activity;
    private GvrView view;

    @After
    public void disconnectController() {
        // The Daydream test connects the controller; setting a controller back to disconnected
        // after every test keeps that state out of later tests.
        new ControllerManager(null, null).getController().setConnectionState(Controller.ConnectionStates.DISCONNECTED);
    }

    private void start(Class<? extends SceneActivity> type, boolean tutorialDone) {
        // The flag is committed, and so written at once, before the activity is built, so it
        // decides whether the tutorial opens on this start.
        RuntimeEnvironment.getApplication().getSharedPreferences("in.bravebex.launcher_preference", Context.MODE_PRIVATE)
                .edit().putBoolean("tutorial_market", tutorialDone).commit();
        // setup takes the activity through create, start, post-create, resume and visible.
        activity = Robolectric.buildActivity(type).setup().get();
        view = (GvrView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // One second of frames lets the opening scene, and any tutorial, settle before the test
        // looks.
        frames(1000);
    }

    public static void frames(long ms) {
        // Frames here are whatever the main looper runs in that much simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Scene top() {
        return activity.getSceneManager().getCurrentScene();
    }

    /** Turns the head (or, with a controller, points it) at the middle of the control. */
    public static void aim(GvrView view, Control control, Controller controller) {
        final float[] p = new float[4];
        // The control's middle, in its own units, taken into world space by its matrix.
        Matrix.multiplyMV(p, 0, control.getMatrix(), 0, new float[]{control.getWidth() / 2, control.getHeight() / 2, 0, 1}, 0);
        if (controller == null) {
            // the camera sits at z -1 with y down; yaw turns left, pitch up
            final double x = p[0], y = -p[1], z = -(p[2] + 1);
            // Pitch is the point's elevation, atan2 of its height over its horizontal distance,
            // and yaw is atan2(-x, -z); both are measured from the camera position.
            view.setHeadRotation((float) Math.atan2(y, Math.hypot(x, z)), (float) Math.atan2(-x, -z), 0);
        } else {
            // the rotation of +z onto the control, as the controller reports it (y and z negated)
            final double len = Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
            // half is half the angle between +z and the point; s scales the axis perpendicular to
            // both to length sin(half), and cos(half) becomes the quaternion's w.
            final double half = Math.acos(p[2] / len) / 2, axis = Math.hypot(p[0], p[1]);
            final double s = Math.sin(half) / axis;
            controller.orientation.set((float) (-p[1] * s), (float) (-p[0] * s), 0, (float) Math.cos(half));
        }
        // A tenth of a second of frames lets the cursor follow the new aim before the caller acts.
        frames(100);
    }

    /** A touch of the screen, down and up. */
    public static void tap(SceneActivity activity) {
        // The touch is at (0, 0) every time; what gets clicked depends on the aim, not on the
        // touch position.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        frames(50);
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        frames(50);
    }

    private static Scene dialogueOf(Scene scene) {
        // The scene's dialogue field holds an object whose own scene field is the dialogue's
        // scene, so two reflective reads reach it.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(scene, "dialogue"), "scene");
    }

    private static <T> List<T> controlsOf(Scene scene, Class<T> type) {
        final List<T> controls = new ArrayList<>();
        // Only the scene's direct controls are searched, not controls nested inside them.
        for (int i = 0; i < scene.getControlCount(); i++) {
            if (type.isInstance(scene.getControl(i))) {
                controls.add(type.cast(scene.getControl(i)));
            }
        }
        return controls;
    }

    private static List<String> actions(Scene scene) {
        final List<String> titles = new ArrayList<>();
        // Uses the scene's first action bar; each child is a FrameLayout whose second child is the
        // title text box.
        final ActionsMenuControl<?> bar = controlsOf(scene, ActionsMenuControl.class).get(0);
        for (int i = 0; i < bar.getChildCount(); i++) {
            titles.add(((TextboxControl) ((FrameLayout) bar.getChild(i)).getChild(1)).getText());
        }
        return titles;
    }

    /** The icon of the scene's action with that title. */
    public static Control action(Scene scene, String title) {
        final ActionsMenuControl<?> bar = controlsOf(scene, ActionsMenuControl.class).get(0);
        // The first child of the FrameLayout with the matching title is its icon, which is what
        // aim targets.
        return ((FrameLayout) bar.getChild(actions(scene).indexOf(title))).getChild(0);
    }

    private static ViewControl tab(Scene scene, int index) {
        // Tabs are children of the scene's first Tabs control, each a ViewControl; index 0 is
        // Apps, as the first test checks.
        return (ViewControl) controlsOf(scene, Tabs.class).get(0).getChild(index);
    }

    @Test
    public void storeOpensInFrontWithItsTabsAndActionBarAndFollowsTheHeadPastItsDamping() {
        start(MainActivity.class, true);

        final Scene market = top();
        assertTrue(market instanceof MarketScene);
        assertFalse(market.hasDialogue());
        assertEquals(Constants.DEFAULT_DISTANCE, market.getPosZ(), 0.01f);
        assertEquals(1f, market.getAlpha(), 0.01f);
        assertEquals("Apps", ((TextView) tab(market, 0).findViewById(R.id.title)).getText().toString());
        assertEquals("Featured apps", ((TextView) tab(market, 1).findViewById(R.id.title)).getText().toString());
        assertEquals(List.of("Tutorial", "Search"), actions(market));

        // At half a turn of π the scene is expected not to move; at 0.9 π it is expected to
        // follow, with an offset of 0.3 π.
        view.setHeadRotation(0, 0.5f * (float) Math.PI, 0);
        frames(100);
        assertEquals(0f, market.getOffsetX(), 0.01f);
        view.setHeadRotation(0, 0.9f * (float) Math.PI, 0);
        frames(100);
        assertEquals(0.3f * Math.PI, market.getOffsetX(), 0.01f);
    }

    @Test
    public void tutorialShowsOverTheStorePushedBackAndDimmedOnFirstRunPagesAndEndsForGood() {
        // false marks a first run, so the tutorial opens as the market's dialogue.
        start(MainActivity.class, false);
        final Scene market = top();
        Scene tutorial = dialogueOf(market);
        assertEquals(List.of("Close", "Next"), actions(tutorial));
        // While the dialogue is up the market sits at the dialogue background distance with alpha
        // 0.3.
        assertEquals(Constants.DIALOGUE_BACKGROUND_DISTANCE, market.getPosZ(), 0.01f);
        assertEquals(0.3f, market.getAlpha(), 0.01f);

        aim(view, action(tutorial, "Next"), null);
        tap(activity);
        assertEquals(List.of("Close", "Finish"), actions(tutorial));
        aim(view, action(tutorial, "Finish"), null);
        tap(activity);
        // A second of frames lets the dialogue close and the market return to its distance and
        // full alpha.
        frames(1000);
        assertFalse(market.hasDialogue());
        assertEquals(Constants.DEFAULT_DISTANCE, market.getPosZ(), 0.01f);
        assertEquals(1f, market.getAlpha(), 0.01f);

        // not shown again; the Tutorial action shows it, Close ends it
        start(MainActivity.class, activity.getResourcesManager().getBooleanProperty("tutorial_market", false));
        assertFalse(top().hasDialogue());
        aim(view, action(top(), "Tutorial"), null);
        tap(activity);
        tutorial = dialogueOf(top());
        aim(view, action(tutorial, "Close"), null);
        tap(activity);
        frames(1000);
        assertFalse(top().hasDialogue());

        // Close on a first run must also store the flag.
        start(MainActivity.class, false); // Close on a first run ends it for good too
        aim(view, action(dialogueOf(top()), "Close"), null);
        tap(activity);
        assertTrue(activity.getResourcesManager().getBooleanProperty("tutorial_market", false));
    }

    @Test
    public void gazeFocusesAControlAndATapBackMagnetHeadphoneOrDwellClicksIt() {
        start(MainActivity.class, true);
        final Scene market = top();
        // The cursor is a field of the scene manager; its first child, a ring, grows when the gaze
        // rests on a clickable control.
        final RingControl ring = (RingControl) ((Cursor) ReflectionHelpers.getField(activity.getSceneManager(), "cursor")).getChild(0);
        view.setHeadRotation(1.2f, 0, 0);
        frames(600);
        final float idle = ring.getWidth();

        aim(view, action(market, "Search"), null);
        frames(500);
        // More than three times the idle width marks the focused state.
        assertTrue(ring.getWidth() > 3 * idle);
        tap(activity);
        assertTrue(top() instanceof SearchScene);
        // A click is expected to vibrate and to play a sound; played sounds are read from the
        // shadow's recorded list.
        assertTrue(shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds() > 0);
        final SoundPool sounds = ReflectionHelpers.getField(activity.getSoundManager(), "soundPool");
        assertFalse(((List<?>) ReflectionHelpers.getField(shadowOf(sounds), "playedSounds")).isEmpty());

        aim(view, action(top(), "Back"), null);
        // The back key is expected to click the focused control, here the Back action, and return
        // to the market.
        activity.onBackPressed();
        frames(100);
        assertTrue(top() == market);

        aim(view, action(market, "Search"), null);
        // A MagnetEvent posted on the default EventBus is expected to click the focused Search
        // action.
        EventBus.getDefault().post(new MagnetEvent());
        frames(100);
        assertTrue(top() instanceof SearchScene);

        aim(view, action(top(), "Back"), null);
        // A headset hook press and release, sent as media button broadcasts to this package, are
        // expected to click the focused Back action.
        for (int keyAction : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(activity.getPackageName())
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(keyAction, KeyEvent.KEYCODE_HEADSETHOOK)));
            frames(50);
        }
        assertTrue(top() == market);

        aim(view, action(market, "Search"), null);
        // With 1.5 seconds more of gaze there is still no click; after 0.6 seconds more the dwell
        // has passed and search opens.
        frames(1500);
        assertTrue(top() == market);
        frames(600);
        assertTrue(top() instanceof SearchScene);
    }

    @Test
    public void choosingATabShowsItsFragmentAndHidesTheOther() {
        start(MainActivity.class, true);
        final Scene market = top();
        final List<AppsFragment> fragments = controlsOf(market, AppsFragment.class);

        aim(view, tab(market, 1), null);
        tap(activity);
        assertEquals(1, controlsOf(market, Tabs.class).get(0).getSelectedIndex());
        // Exactly one of the two fragments shows; which one is not fixed, so the shown one is
        // taken as the featured list.
        assertTrue(fragments.get(0).isShown() != fragments.get(1).isShown());
        final AppsFragment featured = fragments.get(0).isShown() ? fragments.get(0) : fragments.get(1);

        aim(view, tab(market, 0), null);
        tap(activity);
        assertEquals(0, controlsOf(market, Tabs.class).get(0).getSelectedIndex());
        assertFalse(featured.isShown());
    }

    @Test
    public void scenesStackAndTheBackActionReturns() {
        start(MainActivity.class, true);
        final Scene market = top();

        aim(view, action(market, "Search"), null);
        tap(activity);
        final Scene search = top();
        // Only the top scene is started: the market stops while search is on top and starts again
        // once Back returns to it.
        assertTrue(search instanceof SearchScene && search.isStarted());
        assertFalse(market.isStarted());
        aim(view, action(search, "Back"), null);
        tap(activity);
        assertTrue(top() == market && market.isStarted());
        assertFalse(search.isStarted());
    }

    @Test
    public void daydreamControllerPointsTheCursorAndItsButtonClicks() {
        start(DayDreamMainActivity.class, true);
        // The controller is connected while the head is still rotated, so reaching Search has to
        // come from the controller's aim.
        final Controller controller = new ControllerManager(activity, null).getController();
        controller.setConnectionState(Controller.ConnectionStates.CONNECTED);
        view.setHeadRotation(1.2f, 0, 0);

        aim(view, action(top(), "Search"), controller);
        // The click button held for 200 ms and then released is expected to click the aimed
        // action.
        controller.clickButtonState = true;
        frames(200);
        controller.clickButtonState = false;
        frames(200);
        assertTrue(top() instanceof SearchScene);
    }

    @Test
    public void leavingTheStoreReleasesItsSounds() {
        final ActivityController<MainActivity> store = Robolectric.buildActivity(MainActivity.class).setup();
        final SoundPool sounds = ReflectionHelpers.getField(store.get().getSoundManager(), "soundPool");
        // The activity goes through pause, stop and destroy in that order before the pool's state
        // is read.
        store.pause().stop().destroy();
        assertEquals(0, (int) ReflectionHelpers.getField(sounds, "mState")); // PlayerBase: released
    }
}
