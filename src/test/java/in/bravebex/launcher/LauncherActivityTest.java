/*
 * Drives the launcher activities under Robolectric one step at a time and checks which fragment
 * sits in the fragment container after each user action, and which activity or URI gets started.
 * Each test first sets up its state: permissions granted or denied, a shell package installed, a
 * stored execute count. It then calls launch, which builds the activity and creates the
 * SocialService the activity asked for, since Robolectric only records that request. Sign-in and
 * rating tests use a local HTTP server and poll its record of received feedback. The main looper
 * only runs when a test idles it, so results from background threads show up only after that.
 */
package in.bravebex.launcher;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.VIBRATE;
import static android.Manifest.permission.WAKE_LOCK;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import de.greenrobot.event.EventBus;
import in.bravebex.launcher.fragments.BrowserFragment;
import in.bravebex.launcher.fragments.InstallShellFragment;
import in.bravebex.launcher.fragments.OrientationFragment;
import in.bravebex.launcher.fragments.RateAppFragment;
import in.bravebex.launcher.fragments.SignInFragment;
import in.bravebex.launcher.fragments.SingleAppPermissionsFragment;
import in.bravebex.social.data.SocialConstants;
import in.bravebex.social.data.SocialService;
import in.bravebex.social.events.SocialAuthEvent;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;

/** The launcher's steps as Android drives them; sign-in and feedback need stubs/server.py on 8765. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * Base of the local server. The sign-in test expects the browser step to load a page under it,
     * so it must match the server the app itself uses.
     */
    private static final String SERVER = "http://127.0.0.1:8765";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controller of the activity built by the latest launch. Tests use it after launch for
     * pause/resume and configuration changes, and the wildcard lets either launcher subclass fit.
     */
    private ActivityController<? extends LauncherActivityBase> controller;
    /**
     * Created by the first launch of a test and reused by later launches in the same test;
     * tearDown destroys it.
     */
    private ServiceController<SocialService> service;

    @Before
    public void setUp() {
        EventBus.getDefault().removeAllStickyEvents(); // no sign-in left from another test class
        // normal permissions come with the install; RECORD_AUDIO is asked at run time
        shadowOf(app).grantPermissions(INTERNET, ACCESS_NETWORK_STATE, VIBRATE, WAKE_LOCK, RECORD_AUDIO, POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() {
        // Null when the test never reached launch, so there is nothing to destroy.
        if (service != null) service.destroy();
        // Cleared again so a sticky sign-in answer posted during this test is gone before the next
        // one starts.
        EventBus.getDefault().removeAllStickyEvents();
    }

    /**
     * Builds and fully sets up the activity, then pops the service start the activity requested
     * and delivers it to SocialService. Precondition: the launcher asked for a service during
     * setup, otherwise started is null and the next line throws.
     */
    private LauncherActivityBase launch(Class<? extends LauncherActivityBase> type) {
        controller = Robolectric.buildActivity(type).setup();
        // SocialService starts with the launcher; Android creates it once
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SocialService.class.getName(), started.getComponent().getClassName());
        // Only the first launch of a test creates the service; a second launch reuses the running
        // instance, as Android keeps one instance per service.
        if (service == null) service = Robolectric.buildService(SocialService.class, started).create();
        // Each launch still delivers a fresh start command, just as every startService call would.
        service.startCommand(0, 1);
        return controller.get();
    }

    /**
     * Polls up to 300 rounds. Each round sleeps 20 ms of real time so background threads can
     * finish, then advances the main looper 50 ms so whatever they posted runs. The worst case is
     * about 6 s real and 15 s simulated before the final assert fails. A condition that is already
     * true costs nothing.
     */
    private static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            // BooleanSupplier and this helper declare no checked exceptions, so an interrupt is
            // rethrown unchecked.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The current step is whatever fragment is in the launcher's single fragment container.
     */
    private static Fragment step(LauncherActivityBase a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    /**
     * Idling after the click lets posted work such as fragment transactions run before the caller
     * asserts.
     */
    private static void click(View v) {
        v.performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Sends a full press and release at the same point, one millisecond apart, so handlers that
     * watch raw touch events see a complete tap; then idles.
     */
    private static void touch(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Registers a package under the shell's name so the launcher finds the shell installed; in
     * these tests the install step is then passed over.
     */
    private void installShell() {
        PackageInfo shell = new PackageInfo();
        shell.packageName = Constants.Companion.getShellPackageName();
        shadowOf(app.getPackageManager()).installPackage(shell);
    }

    private void setExecuteCount(int count) {
        // Writes the count into the app's default-named preferences file; commit is synchronous,
        // so the value is stored before the activity is built and reads it.
        app.getSharedPreferences(app.getPackageName() + "_preference", 0).edit().putInt("executecount", count).commit();
    }

    /** Not signed in: the service answers failure and the sign-in offer shows; Skip goes on. */
    private static void skipSignIn(LauncherActivityBase a) {
        // Precondition: sign-in is the step on screen.
        assertTrue(step(a) instanceof SignInFragment);
        // The offer layout stays hidden until the answer arrives, so Skip is tapped only after it
        // shows.
        idleUntil(() -> a.findViewById(R.id.signinLayout).getVisibility() == View.VISIBLE);
        click(a.findViewById(R.id.startup_skip));
    }

    private static String startedUri(LauncherActivityBase a) {
        // Pops one recorded start, so a second call returns null unless the same tap started two
        // activities.
        Intent intent = shadowOf(a).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    /**
     * Treats the latest dialog as the rating dialog and calls its listener directly, with fromUser
     * true, as a real touch would.
     */
    private static MaterialDialog rate(int stars) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        RatingBar bar = dialog.getCustomView().findViewById(R.id.ratingBar);
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, stars, true); // the user touches a star
        shadowOf(getMainLooper()).idle();
        // Read again after idling because a low rating brings up a comment dialog, which is what
        // the caller then works with.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static JSONArray feedbacks() throws Exception {
        try (InputStream in = new URL(SERVER + "/_received").openStream()) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body, which is parsed as an object holding the feedbacks array.
            return new org.json.JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("feedbacks");
        }
    }

    /** Waits for the server to receive this feedback after the first {@code from} ones (other tests post too). */
    private static void assertFeedbackReceived(int from, int rating, String message) {
        // Any exception, such as the server not answering or half-written JSON, counts as not
        // received yet, so the poll keeps going.
        idleUntil(() -> {
            try {
                JSONArray all = feedbacks();
                // Only entries from index from onward are checked, so feedback recorded before the
                // test cannot match. optString gives an empty string for a missing message, so an
                // expected empty message also matches one that was never sent.
                for (int i = from; i < all.length(); i++) {
                    org.json.JSONObject f = all.getJSONObject(i);
                    if (f.getInt("rating") == rating && message.equals(f.optString("message"))) return true;
                }
            } catch (Exception e) {
                return false;
            }
            return false;
        });
    }

    @Test
    public void stepsComeInOrderThenMainActivityStarts() {
        // With the microphone withheld the permissions step shows first; the stored count makes
        // this a rate turn, so every step appears.
        shadowOf(app).denyPermissions(RECORD_AUDIO);
        setExecuteCount(1); // the rate turn
        LauncherActivityBase a = launch(MarketLauncherActivity.class);
        assertTrue(step(a) instanceof SingleAppPermissionsFragment);
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        // The step checks again on resume, so granting and then pausing and resuming moves it on.
        controller.pause().resume();
        assertTrue(step(a) instanceof InstallShellFragment);
        // No shell is installed, so the install step shows and proceed goes on without it.
        touch(a.findViewById(R.id.proceed_button));
        skipSignIn(a);
        assertTrue(step(a) instanceof RateAppFragment);
        click(a.findViewById(R.id.startup_skip));
        assertTrue(step(a) instanceof OrientationFragment);
        click(a.findViewById(R.id.startup_skip));
        // Skip on the last step starts MainActivity and closes the launcher.
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void permissionsStepListsAsksForAndWaitsForTheMissingOnes() {
        shadowOf(app).denyPermissions(RECORD_AUDIO);
        LauncherActivityBase a = launch(MarketLauncherActivity.class);
        // Only the permission still missing is listed, under its readable label.
        assertEquals("Microphone, for voice search", ((TextView) a.findViewById(R.id.permissions_list_message)).getText().toString());
        click(a.findViewById(R.id.policy_button));
        assertEquals("http://launcher.example/privacy-policy.html", startedUri(a));
        click(a.findViewById(R.id.request_button));
        // The request asks for exactly the missing permission, nothing already granted.
        assertArrayEquals(new String[] {RECORD_AUDIO}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        controller.pause().resume(); // refused: the step stays
        assertTrue(step(a) instanceof SingleAppPermissionsFragment);
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        controller.pause().resume();
        assertTrue(step(a) instanceof InstallShellFragment);
    }

    @Test
    public void installOpensTheStoreElseTheWebPage() {
        LauncherActivityBase a = launch(MarketLauncherActivity.class);
        touch(a.findViewById(R.id.install_button));
        assertEquals("market://details?id=in.bravebex.shell", startedUri(a));
        assertNull(startedUri(a)); // once per tap
        // The launcher closes once it has handed off to the store.
        assertTrue(a.isFinishing());

        String web = "http://play.google.com/store/apps/details?id=in.bravebex.shell";
        // With checkActivities on, Robolectric's startActivity throws for an intent nothing
        // resolves, so the store URI fails and only the registered web page can open.
        shadowOf(app).checkActivities(true); // no store app, only a browser
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)),
                ShadowResolveInfo.newResolveInfo("browser", "org.browser", "org.browser.Main"));
        // A second launch in the same test reuses the service created by the first.
        a = launch(MarketLauncherActivity.class);
        touch(a.findViewById(R.id.install_button));
        assertEquals(web, startedUri(a));
    }

    @Test
    public void signInSavesTheTokenMovesOnOnceAndThenPassesByItself() throws Exception {
        installShell();
        setExecuteCount(1); // the rate turn: Rate app follows sign-in
        LauncherActivityBase a = launch(MarketLauncherActivity.class);
        idleUntil(() -> a.findViewById(R.id.signinLayout).getVisibility() == View.VISIBLE);
        // Signing in replaces the offer with the browser step, which loads the auth page from the
        // local server.
        click(a.findViewById(R.id.signin_button));
        assertTrue(step(a) instanceof BrowserFragment);
        WebView web = a.findViewById(R.id.webView);
        assertEquals(SERVER + "/auth/facebook", shadowOf(web).getLastLoadedUrl());
        // the sign-in page hands the token back through the result URL
        shadowOf(web).getWebViewClient().onPageStarted(web, SERVER + "/auth/result?success=alicetoken1", null);
        // the service's success answer is on its way; the restarted step's own request answers success too
        for (int i = 0; i < 300; i++) {
            // Polls the sticky event for up to about 6 s of real time without idling the looper,
            // so the answer is only observed here and not yet delivered to the main thread.
            SocialAuthEvent answer = EventBus.getDefault().getStickyEvent(SocialAuthEvent.class);
            if (answer != null && answer.getType() == SocialAuthEvent.TYPE_SUCCESS) break;
            Thread.sleep(20);
        }
        Thread.sleep(50);
        EventBus.getDefault().post(new SocialAuthEvent(SocialAuthEvent.TYPE_SUCCESS));
        // Idling a further simulated second afterwards shows that two success answers still
        // advance the steps only once.
        idleUntil(() -> step(a) instanceof RateAppFragment);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(step(a) instanceof RateAppFragment); // moved on once
        // The token passed in the result URL is stored under the "token" key of the social
        // preferences.
        assertEquals("alicetoken1", app.getSharedPreferences(SocialConstants.preferencesName, 0).getString("token", null));

        EventBus.getDefault().removeAllStickyEvents(); // as after a restart
        // With the token already stored, the second launch passes sign-in without user action.
        LauncherActivityBase again = launch(MarketLauncherActivity.class);
        idleUntil(() -> step(again) instanceof OrientationFragment); // not a rate turn
    }

    @Test
    public void highRatingSendsFeedbackAndOpensTheStorePage() throws Exception {
        installShell();
        setExecuteCount(1);
        LauncherActivityBase a = launch(MarketLauncherActivity.class);
        skipSignIn(a);
        // The count before rating marks where this test's feedback begins, because other tests
        // post to the same server.
        int sent = feedbacks().length();
        // Five stars brings up no comment dialog. The store page for the app's own package opens,
        // and the feedback goes out with an empty message.
        rate(5);
        assertTrue(step(a) instanceof OrientationFragment);
        assertEquals("market://details?id=" + app.getPackageName(), startedUri(a));
        assertFeedbackReceived(sent, 5, "");
    }

    @Test
    public void lowRatingSubmitsTheCommentWithThanks() throws Exception {
        installShell();
        setExecuteCount(1);
        LauncherActivityBase a = launch(MarketLauncherActivity.class);
        skipSignIn(a);
        int sent = feedbacks().length();
        MaterialDialog comment = rate(2);
        // The nanoTime suffix makes the text unique, so feedback from another run cannot match it.
        String text = "More games " + System.nanoTime();
        ((EditText) comment.getCustomView().findViewById(R.id.comment)).setText(text);
        click(comment.getActionButton(DialogAction.POSITIVE));
        assertEquals("Thank you for your feedback!", ShadowToast.getTextOfLatestToast());
        assertTrue(step(a) instanceof OrientationFragment);
        assertFeedbackReceived(sent, 2, text);
    }

    @Test
    public void rateCancelGoesOn() {
        installShell();
        setExecuteCount(1);
        LauncherActivityBase a = launch(MarketLauncherActivity.class);
        skipSignIn(a);
        // Negative on the rating dialog moves on without sending anything or starting an activity.
        click(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE));
        assertTrue(step(a) instanceof OrientationFragment);
        assertNull(startedUri(a));
    }

    @Test
    public void theRateDialogComesBackOnceAfterTheScreenIsRebuilt() {
        installShell();
        setExecuteCount(1);
        LauncherActivityBase a = launch(MarketLauncherActivity.class);
        skipSignIn(a);
        RuntimeEnvironment.setQualifiers("+night"); // a change the launcher does not take itself
        controller.configurationChange(app.getResources().getConfiguration());
        shadowOf(getMainLooper()).idle();
        // Counts distinct dialogs still showing after the rebuild; exactly one means the rebuilt
        // screen shows the rating dialog again and the old one is not left open.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).distinct().count());
    }

    @Test
    public void orientationLinksTheForumAndGoesOnInLandscape() {
        installShell(); // with permissions granted, no rate turn: sign-in comes first
        // The other launcher subclass follows the same steps.
        LauncherActivityBase a = launch(DayDreamLauncherActivity.class);
        skipSignIn(a);
        assertTrue(step(a) instanceof OrientationFragment);
        // Both forum views open the same page, and no third start follows.
        click(a.findViewById(R.id.startup_forum));
        assertEquals("http://forum.example/", startedUri(a));
        click(a.findViewById(R.id.startup_forum_btn));
        assertEquals("http://forum.example/", startedUri(a));
        assertNull(startedUri(a));
        RuntimeEnvironment.setQualifiers("+land");
        // Turning to landscape on the orientation step starts the main activity that belongs to
        // this launcher.
        controller.configurationChange(app.getResources().getConfiguration());
        assertEquals(DayDreamMainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
