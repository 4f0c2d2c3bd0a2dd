/*
 * Checks engine rules under Robolectric, with the main looper's clock moved by hand. It covers how
 * SceneManager trims its stack when a scene is shown at a tag, and how Animator replaces, delays
 * and cancels animations under one tag. It also covers dwell clicks in Cursor, ray and rectangle
 * intersection, rebuilding of action and page menus, CustomWebView's handling of page events, and
 * a MagnetSensor stopped at once. Scenes and animations append their lifecycle calls to log, and
 * most tests compare that log with the expected order.
 */
package in.bravebex.common.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.SensorManager;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.vr.sdk.base.HeadTransform;
import com.google.vr.sdk.base.sensors.internal.Vector3d;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import in.bravebex.common.components.Ray;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.Entity;
import in.bravebex.common.controls.RectangleControl;
import in.bravebex.common.controls.menus.AbstractPageMenuControl;
import in.bravebex.common.controls.menus.ActionsMenuControl;
import in.bravebex.common.framework.animation.Animation;
import in.bravebex.common.framework.animation.Animator;
import in.bravebex.common.widget.CustomWebView;

/** The rules the VR jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "in.bravebex")
public class EngineRulesTest {
    /**
     * One ResourcesManager on the Robolectric application serves every scene and cursor a test
     * builds.
     */
    private final ResourcesManager resources = new ResourcesManager(RuntimeEnvironment.getApplication());
    /**
     * Calls are appended in the order they happen; JUnit makes a new test instance, and so an
     * empty log, for each test.
     */
    private final List<String> log = new ArrayList<>();

    /**
     * Moves the main looper's clock forward and runs whatever was posted for that span; the
     * animation delays and dwell times below wait on it.
     */
    private void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Each scene logs its name when destroyed, so the log shows which scenes left the stack and in
     * what order.
     */
    private Scene scene(SceneManager manager, final String name) {
        return new Scene(manager, resources, null) {
            @Override
            public void onDestroy() {
                super.onDestroy();
                log.add(name);
            }
        };
    }

    /**
     * An animation lasting 100 with a repeat count of 1 that logs start, end and cancel under its
     * name; only the delay varies between uses.
     */
    private Animation animation(final String name, final long delay) {
        return new Animation() {
            public long getDelay() { return delay; }
            public long getDuration() { return 100; }
            public int getRepeatCount() { return 1; }
            public void onStart(Entity target) { log.add(name + " start"); }
            public void onUpdate(Entity target, float progress) { }
            public void onEnd(Entity target) { log.add(name + " end"); }
            public void onCancel(Entity target) { log.add(name + " cancel"); }
        };
    }

    @Test
    public void showingAtATagClearsTheStackAboveTheTagOrFromItAndAnUnknownTagClearsNothingOrAll() {
        final SceneManager manager = new SceneManager((tag, extras) -> { });
        manager.setResourcesManager(resources);
        manager.showScene(scene(manager, "a"));
        manager.showSceneAt(scene(manager, "b"), "x", null, 0);
        manager.showScene(scene(manager, "c"));
        // The stack is a, b tagged x, c; showing d at tag x with mode 0 destroys only c, the scene
        // above b, and keeps b.
        manager.showSceneAt(scene(manager, "d"), null, "x", 0);
        manager.onNewFrame(new HeadTransform());
        assertEquals(List.of("c"), log);

        // Mode 2 removes the tagged scene too: from a, b, d it destroys d and then b, top first,
        // leaving a under e.
        manager.showSceneAt(scene(manager, "e"), null, "x", 2);
        // An unknown tag with mode 0 clears nothing, so f goes on top of a and e.
        manager.showSceneAt(scene(manager, "f"), null, "none", 0);
        manager.onNewFrame(new HeadTransform());
        assertEquals(List.of("c", "d", "b"), log);

        final Scene last = scene(manager, "g");
        // An unknown tag with mode 2 clears the whole stack from the top down, f, e, then a, and g
        // becomes the current scene.
        manager.showSceneAt(last, null, "none", 2);
        manager.onNewFrame(new HeadTransform());
        assertEquals(List.of("c", "d", "b", "f", "e", "a"), log);
        assertSame(last, manager.getCurrentScene());
    }

    @Test
    public void anAnimationUnderARunningTagReplacesItAndStoppingCancelsIt() throws Exception {
        final Animator animator = new Animator();
        final Entity target = new Entity();
        animator.startAnimation(animation("first", 0), target, "tag", null);
        animator.updateAnimations();
        // The replacement is started from another thread and joined before the next update; it is
        // expected to cancel first and take over the tag.
        final Thread loader = new Thread(() -> animator.startAnimation(animation("second", 50), target, "tag", null));
        loader.start();
        loader.join();
        // other has its own tag, so nothing done under tag touches it.
        animator.startAnimation(animation("other", 0), target, "other", null);
        // 60 passes second's delay of 50, so this update starts second and other, in that order as
        // the log shows.
        advance(60);
        animator.updateAnimations();
        // Stopping tag cancels second before its end; other has run its full 100 by the next
        // update and ends.
        animator.stopAnimation("tag");
        advance(100);
        animator.updateAnimations();
        assertEquals(List.of("first start", "first cancel", "second start", "other start", "second cancel", "other end"), log);
        // A finished animation is no longer found under its tag.
        assertNull(animator.getAnimationItem("other"));
    }

    @Test
    public void dwellingOnAClickableControlClicksItAfterTwoSecondsOnlyWhenAutoClickIsOn() {
        // The listener logs pointer and action of each touch event the cursor raises; one dwell
        // click is expected to appear as 1:1 followed by 1:3.
        final Cursor cursor = new Cursor(resources, (pointer, action, pressure, x, y, sender) -> log.add(pointer + ":" + action));
        cursor.initialize();
        final Control button = new RectangleControl();
        // The click listener is what makes this control clickable; plain has none.
        button.setOnClickListener(control -> { });

        // with auto-click off, and on a control that takes no click, nothing is clicked
        final Control plain = new RectangleControl();
        // The second argument is the auto-click switch, false for button and true for plain;
        // neither 2.5 seconds of hover on button with it off, nor on plain with it on, may click.
        for (Control control : new Control[]{button, plain}) {
            cursor.setHoveredControl(control, control == plain);
            advance(2500);
            cursor.setHoveredControl(control, control == plain);
        }
        // 1.9 seconds of dwell is short of the 2-second threshold; 200 ms more makes 2.1 and
        // brings exactly one click.
        cursor.setHoveredControl(button, true);
        advance(1900);
        cursor.setHoveredControl(button, true);
        assertTrue(log.isEmpty());
        advance(200);
        cursor.setHoveredControl(button, true);
        assertEquals(List.of("1:1", "1:3"), log);
    }

    @Test
    public void aRayHitsARectangleInFrontAtItsCoordinatesAndMissesOneBehindOrBeside() {
        final Ray gaze = new Ray(0, 0, -1, 0, 0, 0);
        final Vector3d hit = new Vector3d();
        // The corners are the origin, the end of the x edge and the end of the y edge. The ray
        // meets z -5 at (0, 0), 1 of 4 along x from -1 and 3 of 4 along y from -3, so the hit
        // holds 0.25 and 0.75 with z 0.
        GeometryHelpers.intersectRayRect(hit, gaze, new Vector3d(-1, -3, -5), new Vector3d(3, -3, -5), new Vector3d(-1, 1, -5));
        assertEquals(0.25, hit.x, 1e-6);
        assertEquals(0.75, hit.y, 1e-6);
        assertEquals(0, hit.z, 1e-6);

        // A rectangle at z 5 lies behind the eye and one spanning x 1 to 3 lies beside the ray;
        // both leave z at -1, which marks a miss.
        GeometryHelpers.intersectRayRect(hit, gaze, new Vector3d(-1, -1, 5), new Vector3d(1, -1, 5), new Vector3d(-1, 1, 5));
        assertEquals(-1, hit.z, 1e-6);
        GeometryHelpers.intersectRayRect(hit, gaze, new Vector3d(1, -1, -5), new Vector3d(3, -1, -5), new Vector3d(1, 1, -5));
        assertEquals(-1, hit.z, 1e-6);
    }

    @Test
    public void aNewCellSizeOrAdapterRemakesTheActionItems() {
        final ActionsMenuControl<Control> bar = new ActionsMenuControl<>(null);
        bar.setAdapter(actions("first"));
        bar.update(0);
        // A cell size set after the first build must remake the items, since only a new createItem
        // call gives an item the 3 by 3 size.
        bar.setCellSize(3, 3);
        bar.update(0);
        assertEquals(3, bar.getChild(0).getWidth(), 0);
        // A new adapter must replace the old items, leaving one child tagged by it.
        bar.setAdapter(actions("second"));
        bar.update(0);
        assertEquals(1, bar.getChildCount());
        assertTrue(bar.getChild(0).hasTag("second"));
    }

    /**
     * One item whose control takes the cell size it is given and carries the tag, so a test can
     * tell which adapter and which size built it.
     */
    private ActionsMenuControl.ActionsMenuAdapter<Control> actions(final String tag) {
        return new ActionsMenuControl.ActionsMenuAdapter<Control>() {
            public int getItemCount() { return 1; }
            public Control createItem(float width, float height) {
                final Control item = new RectangleControl();
                item.setSize(width, height);
                item.addTag(tag);
                return item;
            }
            public void unbindItem(Control control) { }
            public void bindItem(Control control, int index) { }
        };
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aPageMenuRebuiltTwiceHoldsOnlyItsNewItems() {
        // A dynamic proxy acts as the adapter: createItem returns a new rectangle, every method
        // returning int answers 1, and any other method returns null, so the menu has one item.
        final AbstractPageMenuControl.AbstractPageMenuAdapter<Control> pages = (AbstractPageMenuControl.AbstractPageMenuAdapter<Control>)
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{AbstractPageMenuControl.AbstractPageMenuAdapter.class},
                        (proxy, method, args) -> method.getName().equals("createItem") ? new RectangleControl() : method.getReturnType() == int.class ? 1 : null);
        // The instance initializer sets the inherited adapter field directly.
        final AbstractPageMenuControl<Control> menu = new AbstractPageMenuControl<Control>() {
            { adapter = pages; }

            @Override
            public void update(long time) {
                needsRebuild = true; // new items on every frame
                super.update(time);
            }
        };
        // Two rebuilds in a row; the second must not keep the first build's cells beside its own.
        menu.update(0);
        menu.update(0);
        // one shown and one spare cell
        assertEquals(2, menu.getChildCount());
    }

    @Test
    public void aBrowserPageTellsItsListenerAndLeavesUnhandledDialogsAndTakenLinksToTheirOwners() {
        final CustomWebView web = new CustomWebView(Robolectric.buildActivity(Activity.class).get());
        // The page listener is expected to fire when the chrome client receives a title.
        web.setWebBrowserPageListener(url -> log.add("loaded"));
        // This client takes every link; the web view's own client is expected to pass the call on
        // and return its true.
        web.setWebViewListener(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
        // The shadow hands back the clients CustomWebView installed, so the calls reach them as
        // the platform would make them.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Page");
        assertEquals(List.of("loaded"), log);
        // with no one to show them, the web view answers alert and confirm itself
        assertFalse(shadowOf(web).getWebChromeClient().onJsAlert(web, "about:blank", "?", null));
        assertFalse(shadowOf(web).getWebChromeClient().onJsConfirm(web, "about:blank", "?", null));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "about:blank"));
    }

    @Test
    public void theMagnetSensorStoppedRightAfterStartingListensNoMore() throws Exception {
        final MagnetSensor magnet = new MagnetSensor(RuntimeEnvironment.getApplication());
        // The 300 ms wait gives any work begun by start time to finish; the detector field, read
        // by reflection, must then not be registered with the sensor manager.
        magnet.start();
        magnet.stop();
        Thread.sleep(300);
        final SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        assertFalse(shadowOf(sensors).hasListener(ReflectionHelpers.getField(magnet, "detector")));
    }
}
