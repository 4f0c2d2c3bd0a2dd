/*
 * Exercises the store inside MainActivity's VR scenes by aiming the head view, tapping the screen,
 * and reading scene and control state through private fields with ReflectionHelpers. start writes
 * two preference flags before building the activity, creates the MarketService the activity
 * requested, and saves the base URL so stop can undo tests that point Constants at a port where
 * nothing listens. waitFor advances the main looper 50 ms per round and sleeps 20 ms of real time
 * so network threads can post back, so waitFor(() -> true) lets one round of frames pass. Each
 * test begins with openStore and reaches grid items, details, search or notifications from there.
 */
package in.bravebex.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.vr.sdk.base.GvrView;

import de.greenrobot.event.EventBus;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.KeyboardControl;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.controls.ViewControl;
import in.bravebex.common.controls.menus.AbstractColumnsMenuControl;
import in.bravebex.common.framework.Scene;
import in.bravebex.common.framework.VrStoreTest;
import in.bravebex.common.utils.Constants;
import in.bravebex.launcher.MainActivity;
import in.bravebex.market.data.MarketService;
import in.bravebex.market.data.ShortAppInfo;
import in.bravebex.market.events.MarketListEvent;
import in.bravebex.market.fragments.AppsFragment;
import in.bravebex.market.scenes.DetailsScene;
import in.bravebex.market.scenes.InstallMessageScene;
import in.bravebex.market.scenes.MarketScene;
import in.bravebex.market.scenes.ScreenshotScene;
import in.bravebex.market.scenes.SearchScene;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

/** The store's jobs, from MainActivity as Android starts it, against the stubs server the manifest names. */
@RunWith(RobolectricTestRunner.class)
public class MarketJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> activity;
    private ServiceController<MarketService> service;
    private MarketScene market;
    /**
     * The two tabs' fragments, taken from the store scene by openStore.
     */
    private AppsFragment apps, featured;
    private String stubs; // the server the manifest names

    @Before
    public void start() throws Exception {
        // Committed before the activity is built, so it sees the values when it starts.
        app.getSharedPreferences(app.getPackageName() + "_preference", Context.MODE_PRIVATE).edit()
                .putBoolean("tutorial_market", true).putBoolean("PREFERENCE_AUTOCLICK", false).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric records startService; the service is created as Android would
        assertEquals(MarketService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // One service instance per test, destroyed in stop.
        service = Robolectric.buildService(MarketService.class).create();
        stubs = Constants.getBaseUrl();
    }

    /** The first frames show the store, which asks for its lists. */
    void openStore() throws Exception {
        // The store is the top scene only after some frames, so wait for it before reading its
        // fragments.
        waitFor(() -> top() instanceof MarketScene);
        market = (MarketScene) top();
        apps = get(market, "appsFragment");
        featured = get(market, "featuredFragment");
    }

    @After
    public void stop() {
        // Restored first, so a test that broke the URL does not affect the next.
        Constants.setServerUrl(stubs);
        service.destroy();
        activity.pause().stop().destroy();
    }

    // helpers: the top scene, a private field, frames until a condition holds, a tap on a control

    Scene top() {
        return get(activity.get().getSceneManager(), "currentScene");
    }

    static <T> T get(Object o, String field) {
        return ReflectionHelpers.getField(o, field);
    }

    /**
     * At most 200 rounds, 10 s simulated and about 4 s real. The condition is checked only after
     * idling, so even a true condition advances the looper 50 ms once.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** The user turns the head to the control (or, for none, up at the sky) and taps the screen. */
    void tap(Control control) throws Exception {
        // The GvrView is the first child of the content view; head rotation set on it decides what
        // the user aims at.
        GvrView view = (GvrView) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
        if (control == null) {
            view.setHeadRotation(1.4f, 0, 0);
            VrStoreTest.frames(100);
        } else VrStoreTest.aim(view, control, null);
        VrStoreTest.tap(activity.get());
        // One round lets the tap be handled before the caller looks.
        waitFor(() -> true);
    }

    static String text(Object view) {
        // Accepts null as empty text, so callers can pass fields that are not set yet.
        return view == null ? "" : view instanceof TextboxControl ? ((TextboxControl) view).getText() : ((TextView) view).getText().toString();
    }

    ViewControl appItem(String title) throws Exception {
        waitFor(() -> apps.items != null && apps.items.size() > 0);
        // The grid's pool holds its item views. A title is found only once an item is bound to it,
        // so the search retries for up to 20 rounds before failing with that title.
        List<ViewControl> pool = get(get(apps, "itemsMenu"), "pool");
        for (int i = 0; i < 20; i++) {
            for (ViewControl item : pool) {
                if (title.equals(text(item.findViewById(R.id.title)))) return item;
            }
            waitFor(() -> true);
        }
        throw new AssertionError(title);
    }

    DetailsScene openDetails(String title, int state) throws Exception {
        ViewControl item = appItem(title);
        // Aiming uses where the control is now, so the tap waits until the grid has stopped
        // scrolling.
        waitFor(() -> (float) get(get(apps, "itemsMenu"), "scrollOffset") == 0f); // the grid has come to rest
        tap(item);
        // Tests pass 1 where the page loads and 2 where loading fails.
        waitFor(() -> top() instanceof DetailsScene && (int) get(top(), "state") == state);
        return (DetailsScene) top();
    }

    Scene dialogue(Scene scene) {
        Object dialogue = get(scene, "dialogue");
        // Null when no dialogue is open; otherwise the scene it shows.
        return dialogue == null ? null : get(dialogue, "scene");
    }

    void type(SearchScene search, String keys) throws Exception {
        KeyboardControl keyboard = get(search, "keyboard");
        Object layout = get(keyboard, "lettersLayout");
        KeyboardControl.KeyItem[] items = get(layout, "keyItems");
        Control[] controls = get(layout, "keyControls");
        // Keys are comma-separated values matched against the letters layout, with "enter" as a
        // key value; a value with no matching key is passed over without a tap.
        for (String key : keys.split(",")) {
            for (int i = 0; i < items.length; i++) {
                if (items[i].value.equals(key)) tap(controls[i]);
            }
        }
    }

    @Test
    public void appsTabFillsTheGridAndFeaturedTabShowsOnlyFeatured() throws Exception {
        openStore();
        ViewControl item = appItem("Space Trip VR");
        waitFor(() -> featured.items != null && featured.items.size() == 3);
        assertEquals(6, apps.items.size());
        assertEquals(0.9, (double) get(item.findViewById(R.id.rating), "score"), 1e-6);
        // The icon must be the very bitmap cached for the first item's icon URL, so it is shown
        // from the memory cache.
        waitFor(() -> ((ImageView) item.findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) item.findViewById(R.id.icon)).getDrawable()).getBitmap()
                == apps.getResourcesManager().getMemoryCache().get(apps.items.get(0).getIcon()));
        assertTrue(apps.isShown() && !featured.isShown());

        List<ViewControl> tabs = get(get(market, "tabs"), "tabControls");
        // The second tab swaps which fragment is shown.
        tap(tabs.get(1));
        assertTrue(featured.isShown() && !apps.isShown());
        for (ShortAppInfo featuredApp : featured.items) {
            assertTrue(featuredApp.getId(), featuredApp.getId().matches(".*(spacetrip|deepsea|coaster)"));
        }
    }

    @Test
    public void aBrokenIconIsNotFetchedAgainAndAgain() throws Exception {
        openStore();
        appItem("Space Trip VR");
        // A server that accepts and closes each connection at once, so every icon fetch fails and
        // hits counts the attempts.
        ServerSocket icons = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        AtomicInteger hits = new AtomicInteger();
        new Thread(() -> {
            try {
                while (true) { icons.accept().close(); hits.incrementAndGet(); }
            } catch (IOException closed) { }
        }).start();
        ArrayList<ShortAppInfo> list = new ArrayList<>(List.of(new ShortAppInfo(new JSONObject(
                "{\"_id\":\"a.b\",\"title\":\"Broken\",\"icon\":\"http://127.0.0.1:" + icons.getLocalPort() + "/i.png\"}"))));
        // Posted straight on the bus, this one-app list replaces what the grid shows.
        EventBus.getDefault().post(new MarketListEvent(1, list, 1, false));
        waitFor(() -> hits.get() > 0);
        // About two more simulated seconds give any retries time to happen; fewer than five
        // connections are allowed in all.
        for (int i = 0; i < 40; i++) waitFor(() -> true);
        icons.close();
        assertTrue("icon fetched " + hits.get() + " times", hits.get() < 5);
    }

    @Test
    public void arrowsPageTheGrid() throws Exception {
        openStore();
        appItem("Space Trip VR");
        AbstractColumnsMenuControl<?> menu = get(apps, "itemsMenu");
        ((Control) get(apps, "nextButton")).notifyFocus();
        waitFor(() -> menu.getCurrentIndex() == 1);
        ((Control) get(apps, "prevButton")).notifyFocus();
        waitFor(() -> menu.getCurrentIndex() == 0);
    }

    @Test
    public void listFailureShowsTouchToUpdateAndATapRetries() throws Exception {
        // Nothing listens there, so the list load fails and the status asks for a touch.
        Constants.setServerUrl("http://127.0.0.1:1"); // nothing listens there
        openStore();
        waitFor(() -> "Touch to update".equals(text(get(apps, "statusText"))));
        Constants.setServerUrl(stubs);
        // The URL is restored before the tap, so the retry succeeds and all six apps load.
        tap(get(apps, "statusText")); // where the user is told to touch
        waitFor(() -> apps.items != null && apps.items.size() == 6);
    }

    @Test
    public void detailsShowThePageAndArrowsPageTheScreenshots() throws Exception {
        openStore();
        DetailsScene details = openDetails("Space Trip VR", 1);
        waitFor(() -> !text(get(details, "infoView")).isEmpty() && !text(get(details, "descriptionView")).isEmpty());
        assertEquals("Space Trip VR", text(get(details, "titleView")));
        assertTrue(text(get(details, "dateView")).contains("March 3, 2024"));
        assertTrue(text(get(details, "whatsNewTitleView")).contains("2.1.0"));
        assertTrue(text(get(details, "whatsNewView")).contains("Mars landing added"));
        assertTrue(text(get(details, "infoView")).contains("Size 48M"));
        assertTrue(text(get(details, "descriptionView")).contains("planets"));
        // The same score shown on the grid item appears on the details page.
        assertEquals(0.9, (double) get(get(details, "ratingView"), "score"), 1e-6);
        waitFor(() -> ((ImageView) get(details, "iconView")).getDrawable() instanceof BitmapDrawable);

        AbstractColumnsMenuControl<?> shots = get(details, "screenshotsControl");
        waitFor(() -> shots.getCurrentIndex() == 0);
        ((Control) get(details, "nextButton")).notifyFocus();
        waitFor(() -> shots.getCurrentIndex() == 1);
        ((Control) get(details, "prevButton")).notifyFocus();
        waitFor(() -> shots.getCurrentIndex() == 0);

        // the page shows without a dialogue first, its status gone, and Back returns to the store
        waitFor(() -> details.getAlpha() == 1f && ((Control) get(details, "statusText")).getAlpha() == 0f);
        // VrStoreTest.action gives the control for the scene's "Back" action, which returns to the
        // store scene itself.
        tap(VrStoreTest.action(details, "Back"));
        assertTrue(top() == market);
    }
    @Test
    public void detailsFailureShowsTouchToUpdateAndATapRetries() throws Exception {
        openStore();
        // The list loads while the server is still reachable, so only the details request fails.
        appItem("Deep Sea Dive");
        Constants.setServerUrl("http://127.0.0.1:1");
        DetailsScene details = openDetails("Deep Sea Dive", 2);
        assertEquals("Touch to update", text(get(details, "statusText")));
        Constants.setServerUrl(stubs);
        tap(get(details, "statusText"));
        waitFor(() -> (int) get(details, "state") == 1 && text(get(details, "titleView")).equals("Deep Sea Dive"));
    }

    @Test
    public void aScreenshotOpensFullSizeAndBackOrAFreeTapReturns() throws Exception {
        openStore();
        DetailsScene details = openDetails("Space Trip VR", 1);
        List<ViewControl> shots = get(get(details, "screenshotsControl"), "pool");
        waitFor(() -> shots.get(0).isPressed());
        tap(shots.get(0));
        ScreenshotScene shot = (ScreenshotScene) dialogue(details);
        // When a thumbnail has a full image, that full image is what opens.
        assertTrue(((String) get(shot, "imageUrl")).endsWith("/img/shot1_full.png"));
        waitFor(() -> ((Control) get(shot, "panoramaControl")).getTargetAlpha() == 1f);
        // Tapping with no control aimed closes the screenshot.
        tap(null);
        assertEquals(null, dialogue(details));

        ((Control) get(details, "nextButton")).notifyFocus();
        waitFor(() -> shots.get(2).isPressed());
        tap(shots.get(2)); // the third has no full image: its thumbnail opens
        ScreenshotScene thumb = (ScreenshotScene) dialogue(details);
        assertTrue(((String) get(thumb, "imageUrl")).endsWith("/img/shot3.png"));
        // Action 0 is called directly as Back.
        thumb.onActionSelected(0); // Back
        waitFor(() -> dialogue(details) == null);
    }

    @Test
    public void saveNotifiesAndTheNotificationOpensTheStorePageOrIsForgotten() throws Exception {
        openStore();
        DetailsScene details = openDetails("Space Trip VR", 1);
        // The button is tapped only after it reads Save and is fully faded in.
        waitFor(() -> "Save".equals(text(get(details, "buttonLabelView"))) && ((Control) get(details, "buttonControl")).getAlpha() == 1f);
        tap(get(details, "buttonControl"));
        assertTrue(dialogue(details) instanceof InstallMessageScene);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Space Trip VR", notification.extras.getString(Notification.EXTRA_TITLE));

        // Opening the notification clears it and starts the store page for the app.
        notification.contentIntent.send();
        waitFor(() -> shadowOf(nm).getAllNotifications().isEmpty());
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.example.vr.spacetrip", store.getDataString());

        tap(null); // the install message closes and the page comes back
        waitFor(() -> dialogue(details) == null && details.getAlpha() == 1f);
        tap(get(details, "buttonControl"));
        // The delete intent stands in for the user swiping the notification away.
        shadowOf(nm).getAllNotifications().get(0).deleteIntent.send();
        waitFor(() -> shadowOf(nm).getAllNotifications().isEmpty());
        tap(null);
        waitFor(() -> dialogue(details) == null && details.getAlpha() == 1f);
        tap(get(details, "buttonControl")); // forgotten: a new notification
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void anInstalledAppShowsSavedAndStarts() throws Exception {
        String pkg = "com.example.vr.cubes";
        // Installs the package together with a home-screen entry, so the store treats it as
        // installed and can find an activity to start.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), launcher);

        openStore();
        DetailsScene details = openDetails("Cube Puzzle 3D", 1); // a page with no description, meta or screenshots
        waitFor(() -> "Saved".equals(text(get(details, "buttonLabelView"))) && ((Control) get(details, "buttonControl")).getAlpha() == 1f);
        tap(get(details, "buttonControl"));
        assertEquals(pkg, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void searchFromTheBarTypesTheQueryAndXClearsIt() throws Exception {
        openStore();
        appItem("Space Trip VR");
        // Tapping the search bar opens the search scene over the store.
        tap(get(apps, "searchBar"));
        waitFor(() -> top() instanceof SearchScene);
        type((SearchScene) top(), "o,r,b,i,t,enter");
        // Enter returns to the store with the results for the typed query, and the bar shows that
        // query.
        waitFor(() -> top() == market && apps.items != null && apps.items.size() == 2);
        assertEquals("orbit", text(get(apps, "queryText")));
        waitFor(() -> ((Control) get(apps, "clearButton")).getAlpha() == 1f);
        // Clear brings back all six apps and the placeholder text.
        tap(get(apps, "clearButton"));
        waitFor(() -> apps.items != null && apps.items.size() == 6);
        assertEquals("Click to search", text(get(apps, "queryText")));
    }

    @Test
    public void searchFromTheActionTakesSpeechIntoTheKeyboard() throws Exception {
        openStore();
        market.onActionSelected(2); // Search
        waitFor(() -> top() instanceof SearchScene);
        SearchScene search = (SearchScene) top();
        KeyboardControl keyboard = get(search, "keyboard");
        tap(get(keyboard, "micButton"));
        // The mic button starts a recognizer; Robolectric keeps the latest one.
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotNull(shadowOf(recognizer).getLastRecognizerIntent());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("orbit")));
        // Results delivered as if speech were recognized; the recognized text lands in the
        // keyboard's textbox.
        shadowOf(recognizer).triggerOnResults(results);
        assertEquals("orbit", text(get(keyboard, "textbox")));
        type(search, "enter");
        // the action's search goes to the featured list (MarketScene.onSearchQuery)
        waitFor(() -> top() == market && "orbit".equals(text(get(featured, "queryText"))) && featured.items != null && featured.items.size() == 2);
    }
}
