/*
 * Runs SocialService under Robolectric by posting SocialRequestEvents on the default EventBus and
 * collecting the reply events it posts back, then checks them against what a local HTTP server
 * holds and records. setUp points Constants at the server, registers this test as a subscriber and
 * creates the service, and tearDown undoes both. Replies flow through onEvent into a blocking
 * queue, from which request takes the first event of the wanted class. Parsed values are read by
 * reflection through field, ids and summary.
 */
package in.bravebex.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;

import de.greenrobot.event.EventBus;

import in.bravebex.common.utils.Constants;
import in.bravebex.social.data.SocialConstants;
import in.bravebex.social.data.SocialService;
import in.bravebex.social.events.*;
import in.bravebex.social.model.SummaryReactionItem;
import in.bravebex.social.views.MaskedTextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;

/** SocialService as the launcher starts it, answering SocialRequestEvents against the stubs server (stubs/server.py on 8765). */
@RunWith(RobolectricTestRunner.class)
public class SocialServiceTest {
    /**
     * Each test except serverDownReportsFailure uses this address. That test overrides it, but
     * setUp sets it again before every test, so the override does not carry over.
     */
    private static final String SERVER = "http://127.0.0.1:8765";
    /**
     * Unbounded queue. onEvent fills it on the EventBus posting thread and request drains it with
     * a timeout.
     */
    private final LinkedBlockingQueue<SocialBaseEvent> results = new LinkedBlockingQueue<>();
    private ServiceController<SocialService> service;

    /**
     * EventBus finds this subscriber method by its name onEvent. Events still of TYPE_DEFAULT are
     * dropped, so only events whose type was set are queued.
     */
    public void onEvent(SocialBaseEvent event) {
        if (event.getType() != SocialBaseEvent.TYPE_DEFAULT) results.add(event);
    }

    @Before
    public void setUp() {
        Constants.setServerUrl(SERVER);
        // Clears sticky events so none left by an earlier test can reach this one.
        EventBus.getDefault().removeAllStickyEvents();
        EventBus.getDefault().register(this);
        // The service is created after registering, so no reply it posts is missed.
        service = Robolectric.buildService(SocialService.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Posts the request, then keeps polling until an event of the wanted class arrives. Events of
     * other classes are discarded. An unread event of that class left by an earlier request would
     * be returned first.
     */
    private <T extends SocialBaseEvent> T request(int code, Bundle args, Class<T> type) throws Exception {
        EventBus.getDefault().post(new SocialRequestEvent(code, args));
        // Each poll waits up to 10 s, and every unrelated event starts a new wait. An
        // AssertionError comes only after a 10 s stretch with no event at all.
        for (SocialBaseEvent e; (e = results.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (type.isInstance(e)) return type.cast(e);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Takes key/value pairs: an Integer value goes in with putInt, a Bundle with putBundle, and
     * any other value is cast to String. For example, args("rating", 2, "message", m) gives an int
     * rating and a string message. args() gives an empty Bundle.
     */
    private static Bundle args(Object... keyValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1] instanceof Integer) b.putInt((String) keyValues[i], (Integer) keyValues[i + 1]);
            else if (keyValues[i + 1] instanceof Bundle) b.putBundle((String) keyValues[i], (Bundle) keyValues[i + 1]);
            else b.putString((String) keyValues[i], (String) keyValues[i + 1]);
        }
        return b;
    }

    /** the events and items keep what they parsed in fields only */
    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared by that exact class, so the loop climbs
        // superclasses to reach inherited fields.
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // A null superclass means c is Object, so the field exists nowhere and the
                // exception is rethrown.
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    /**
     * Joins each item's id field with single spaces, for example "u2 u3". An empty list gives "".
     */
    private static String ids(Object list) throws Exception {
        StringBuilder s = new StringBuilder();
        for (Object item : (List<?>) list) s.append(field(item, "id")).append(' ');
        return s.toString().trim();
    }

    /**
     * Reads the token from the preferences file named by SocialConstants. Returns null when no
     * token is stored.
     */
    private static String savedToken() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences(SocialConstants.preferencesName, Context.MODE_PRIVATE).getString("token", null);
    }

    /**
     * The delimiter \A matches only at the start of input, so next() returns the whole response
     * body as one token.
     */
    private static String received() throws Exception {
        try (InputStream in = new URL(SERVER + "/_received").openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private void signIn() throws Exception {
        assertEquals(1, request(0, args("token", "alicetoken1"), SocialAuthEvent.class).getType());
    }

    @Test
    public void signInSavesTokenAndLoadsProfile_logoutForgetsIt() throws Exception {
        // Code 0 with a token must reply type 1, carry the parsed profile and store the token.
        SocialAuthEvent auth = request(0, args("token", "alicetoken1"), SocialAuthEvent.class);
        assertEquals(1, auth.getType());
        assertEquals("alice", field(field(auth, "profile"), "username"));
        assertEquals("alicetoken1", savedToken());

        // After code 1 the stored token is gone. Code 0 with only a userId then replies type 2.
        request(1, null, SocialAuthEvent.class);
        assertNull(savedToken());
        assertEquals(2, request(0, args("userId", "me"), SocialAuthEvent.class).getType());
    }

    @Test
    public void listsCarryParsedItems() throws Exception {
        signIn();
        // Each list is checked by the ids of its parsed items in order. Intervals are checked by
        // their size, the ids of the first interval and the index of the second.
        assertEquals("u2 u3", ids(field(request(8, args(), SocialFriendsEvent.class), "friends")));
        SocialEventsEvent events = request(7, args("scope", 0), SocialEventsEvent.class);
        assertEquals(4, field(events, "count"));
        assertEquals("bob", field(((List<?>) field(events, "events")).get(0), "creatorName"));
        assertEquals("r1 r2", ids(field(request(6, args("query", " 360 "), SocialResourcesEvent.class), "resources")));
        assertEquals("c1 c2 c3", ids(field(request(2, args("resourceid", "r1"), SocialCommentsEvent.class), "comments")));
        List<?> intervals = (List<?>) field(request(3, args("resourceid", "r1"), SocialCommentsTimelineEvent.class), "timelineIntervals");
        assertEquals(2, intervals.size());
        assertEquals("c1 c2", ids(field(intervals.get(0), "resources")));
        assertEquals(1, field(intervals.get(1), "index"));
        SocialReactionsEvent reactions = request(11, args(), SocialReactionsEvent.class);
        assertEquals("x1 x2 x3 x4", ids(field(reactions, "reactions")));
    }

    private String summary() throws Exception {
        StringBuilder s = new StringBuilder();
        // Formats each item as key plus count, with a star when selected. For example, lol with 1
        // unselected and love with 2 selected give "lol1 love2*".
        for (SummaryReactionItem item : request(10, args("resourceid", "r1"), SocialSummaryReactionsEvent.class).getSummaryReactions()) {
            s.append(item.getKey()).append(item.getCount()).append(item.isSelected() ? "* " : " ");
        }
        return s.toString().trim();
    }

    @Test
    public void reactionAddAndRemoveShowInSummary() throws Exception {
        signIn();
        assertEquals("lol1 love2*", summary());
        // Adding wow with an empty payloads Bundle must show up as a selected wow1, placed between
        // lol and love. Removing it restores the first summary.
        assertEquals(1, request(4, args("resourceid", "r1", "type", "wow", "payloads", new Bundle()), SocialReactionEvent.class).getType());
        assertEquals("lol1 wow1* love2*", summary());
        assertEquals(1, request(5, args("resourceid", "r1", "type", "wow"), SocialReactionEvent.class).getType());
        assertEquals("lol1 love2*", summary());
    }

    @Test
    public void sendResourceReachesServerAndComesBackWithItsNumbers() throws Exception {
        signIn();
        // nanoTime makes the text unique to this run, so the received log and the query match only
        // this comment.
        String text = "comment " + System.nanoTime();
        Bundle payloads = args("text", text, "second", 42);
        assertEquals(1, request(12, args("resourceid", "r3", "type", "comments", "payloads", payloads), SocialSendResourceResultEvent.class).getType());
        assertTrue(received().contains("\"text\": \"" + text + "\""));
        Object comment = ((List<?>) field(request(2, args("resourceid", "r3", "query", text), SocialCommentsEvent.class), "comments")).get(0);
        // The int put with putInt in the payloads must come back in the comment's extras Bundle.
        assertEquals(42, ((Bundle) field(comment, "extras")).getInt("second"));
    }

    @Test
    public void feedbackReachesServerWithRatingAndMessage() throws Exception {
        String message = "feedback " + System.nanoTime();
        // No reply event is awaited here. The loop below instead polls the server's received log
        // every 100 ms for up to 10 s.
        EventBus.getDefault().post(new SocialRequestEvent(9, args("rating", 2, "message", message)));
        for (long end = System.currentTimeMillis() + 10000; !received().contains(message); Thread.sleep(100)) {
            assertTrue("feedback not received", System.currentTimeMillis() < end);
        }
        // The JSON body must have rating before message, with a space after each colon.
        assertTrue(received().contains("{\"rating\": 2, \"message\": \"" + message + "\""));
    }

    @Test
    public void withoutTokenJobsReportNoToken() throws Exception {
        // Robolectric gives each test a fresh application, so no token is stored here. Two of
        // these jobs reply type 2 and two reply type 3.
        assertEquals(2, request(8, args(), SocialFriendsEvent.class).getType());
        assertEquals(2, request(7, args("scope", 2), SocialEventsEvent.class).getType());
        assertEquals(3, request(4, args("resourceid", "r1", "type", "wow"), SocialReactionEvent.class).getType());
        assertEquals(3, request(12, args("resourceid", "r3", "type", "comments"), SocialSendResourceResultEvent.class).getType());
    }

    @Test
    public void serverDownReportsFailure() throws Exception {
        int port;
        // Port 0 makes the OS pick a free port. Closing the socket right away leaves nothing
        // listening there, so every request fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Constants.setServerUrl("http://127.0.0.1:" + port);
        assertEquals(2, request(0, args("token", "alicetoken1"), SocialAuthEvent.class).getType());
        assertEquals(2, request(6, args("query", "360"), SocialResourcesEvent.class).getType());
        assertEquals(2, request(4, args("resourceid", "r1", "type", "wow"), SocialReactionEvent.class).getType());
    }

    /** as a layout builds it: the text is cut out of the half-clear red background, also on a redraw */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void maskedTextCutsItsTextOutOfTheBackground() {
        MaskedTextView view = new MaskedTextView(RuntimeEnvironment.getApplication(), null);
        view.setText("MMMM");
        view.setTextSize(40);
        view.setBackgroundColor(0x80FF0000);
        view.layout(0, 0, 200, 60);
        Bitmap shot = null;
        // Draws twice, each time into a fresh bitmap. shot keeps the second, so the checks cover a
        // redraw.
        for (int i = 0; i < 2; i++) view.draw(new Canvas(shot = Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888)));
        // The corner lies outside the text and must keep the background colour exactly.
        assertEquals(0x80FF0000, shot.getPixel(0, 0));
        int cut = 0;
        // Counts fully transparent pixels (ARGB 0), which occur only where the text was cut out.
        for (int x = 0; x < 200; x++) for (int y = 0; y < 60; y++) if (shot.getPixel(x, y) == 0) cut++;
        assertTrue(cut > 0);
        // Nothing is asserted after this. These two lines only exercise a zero-size layout and a
        // null background.
        view.layout(0, 0, 0, 0); // collapsed
        view.setBackground(null); // cleared
    }
}
