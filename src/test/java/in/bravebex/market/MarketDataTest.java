/*
 * Tests MarketService and ServiceMarketManager by collecting the list and details events they post
 * on the EventBus. One test talks to the server named in the app's resources. Others start a local
 * HTTP server that returns canned list pages and details pages naming the request, and that
 * records each request's query string. The last test feeds HTML straight to GoogleAppExtractor.
 * Before each test the server URL is reset from resources, so a local server's address from an
 * earlier test is not reused.
 */
package in.bravebex.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import de.greenrobot.event.EventBus;

import in.bravebex.common.utils.Constants;
import in.bravebex.market.data.AppInfo;
import in.bravebex.market.data.GoogleAppExtractor;
import in.bravebex.market.data.MarketConstants;
import in.bravebex.market.data.MarketService;
import in.bravebex.market.data.ServiceMarketManager;
import in.bravebex.market.events.MarketDetailsEvent;
import in.bravebex.market.events.MarketListEvent;
import in.bravebex.market.events.MarketRequestEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** MarketService against the stubs server the manifest names, and the rules under it against pages made here. */
@RunWith(RobolectricTestRunner.class)
public class MarketDataTest {
    /**
     * Events arrive on other threads, so these lists are only touched under their own lock. Events
     * with state 0 are left out, so the counts tests wait for reach only other states.
     */
    private final List<MarketListEvent> lists = new ArrayList<>();
    private final List<MarketDetailsEvent> details = new ArrayList<>();
    /**
     * Query strings the local server saw, in order of arrival.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * Closing it in unregister also ends the accept thread, whose accept then throws.
     */
    private ServerSocket server;

    @Before
    public void register() {
        EventBus.getDefault().register(this);
        Constants.setServerUrl(RuntimeEnvironment.getApplication().getString(in.bravebex.launcher.R.string.meta_server));
    }

    @After
    public void unregister() throws IOException {
        EventBus.getDefault().unregister(this);
        if (server != null) server.close();
    }

    public void onEvent(MarketListEvent event) {
        if (event.state != 0) synchronized (lists) { lists.add(event); }
    }

    public void onEvent(MarketDetailsEvent event) {
        if (event.state != 0) synchronized (details) { details.add(event); }
    }

    /**
     * Polls up to 500 times at 20 ms (about 10 s), then checks once more so a timeout fails with
     * "timed out". The looper is not idled here.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) Thread.sleep(20);
        assertTrue("timed out", condition.call());
    }

    /** A server here: list pages from the body ('|' between pages), a details page naming its id, answered after the id's digits in ms. */
    void serve(String body, String total) throws Exception {
        // Port 0 picks a free port; backlog 50; bound to loopback only.
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    // Each connection is answered on its own thread, so a delayed details answer
                    // does not hold up other requests.
                    new Thread(() -> answer(socket, body.split("\\|"), total)).start();
                } catch (IOException closed) {
                    return;
                }
            }
        }).start();
        Constants.setServerUrl("http://127.0.0.1:" + server.getLocalPort());
    }

    private void answer(Socket socket, String[] pages, String total) {
        try (Socket s = socket) {
            // A request line such as "GET /path?x=1 HTTP/1.1" splits on space or '?' into GET,
            // /path, x=1, so index 2 is the query string.
            String query = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine().split("[ ?]")[2];
            int n;
            // n is this request's 1-based arrival number, taken under the lock so concurrent
            // answers get distinct numbers.
            synchronized (requests) { requests.add(query); n = requests.size(); }
            boolean paged = query.contains("page=");
            // A request without paging waits as long as the digits in its query say; a query
            // naming p300 waits 300 ms.
            if (!paged) Thread.sleep(Long.parseLong(query.replaceAll("[^0-9]", "")));
            // The nth paged request gets page n, held at the last page: with three pages a fourth
            // request gets the third. Any other request gets a details page whose title is its own
            // query.
            byte[] bytes = (paged ? pages[Math.min(n, pages.length) - 1] : "<div class='details-info'><div class='id-app-title'>" + query + "</div></div>").getBytes(StandardCharsets.UTF_8);
            // X-Total-Count is sent only when a total is given, which lets tests check list
            // failure without it.
            s.getOutputStream().write(("HTTP/1.0 200 OK\r\n" + (total == null ? "" : "X-Total-Count: " + total + "\r\n")
                    + "Content-Length: " + bytes.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            s.getOutputStream().write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static Bundle args(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    @Test
    public void serviceAnswersListFeaturedAndDetailsRequests() throws Exception {
        // Request types as used here: 0 asks for the list, 1 for the featured list with a query, 2
        // for details. Each wait finishes before the next post, so the events line up by index.
        ServiceController<MarketService> service = Robolectric.buildService(MarketService.class).create();
        EventBus.getDefault().post(new MarketRequestEvent(0, new Bundle()));
        waitFor(() -> lists.size() == 1);
        EventBus.getDefault().post(new MarketRequestEvent(1, args("query", "orbit")));
        waitFor(() -> lists.size() == 2);
        Bundle page = args("packageName", "com.example.vr.spacetrip");
        page.putString("locale", "en");
        EventBus.getDefault().post(new MarketRequestEvent(2, page));
        waitFor(() -> details.size() == 1);
        EventBus.getDefault().post(new MarketRequestEvent(2, args("packageName", "com.example.vr.unknown")));
        waitFor(() -> details.size() == 2);
        service.destroy();

        assertEquals(6, lists.get(0).apps.size());
        assertEquals(6, lists.get(0).total);
        assertTrue(lists.get(1).featured);
        assertEquals(2, lists.get(1).apps.size()); // featured and matching "orbit"
        assertEquals("Space Trip VR", details.get(0).appInfo.getTitle());
        assertEquals(2, details.get(1).state); // the store has no such page
    }

    @Test
    public void listIsReadPageByPageUpToTheTotal() throws Exception {
        // Three pages with a total of 5: three items and then two reach the total, so the third
        // page must never be requested.
        serve("[{\"_id\":\"a\"},{\"_id\":\"b\"},{\"_id\":\"c\"}]|[{\"_id\":\"d\"},{\"_id\":\"e\"}]|[{\"_id\":\"x\"}]", "5");
        // The padded query goes out trimmed as q=vr, and the featured flag adds the URL-encoded
        // collections filter.
        new ServiceMarketManager().loadList(args("query", " vr  "), true);
        waitFor(() -> lists.size() == 1);
        assertEquals(5, lists.get(0).apps.size());
        assertEquals(5, lists.get(0).total);
        assertEquals(2, requests.size());
        assertTrue(requests.get(0), requests.get(0).contains("filter=collections%3A%24in%3Afeatured&q=vr&page=1&per_page=500"));
        assertTrue(requests.get(1).contains("page=2"));
    }

    @Test
    public void listFailsWithoutATotalOrWithABadBody() throws Exception {
        serve("[{\"_id\":\"a\"}]", null);
        new ServiceMarketManager().loadList(new Bundle(), false);
        waitFor(() -> lists.size() == 1);
        // The first server is closed before serve starts a second and replaces the field.
        server.close();
        serve("not json", "1");
        new ServiceMarketManager().loadList(new Bundle(), false);
        waitFor(() -> lists.size() == 2);
        assertEquals(2, lists.get(0).state);
        assertNull(lists.get(0).apps);
        assertEquals(2, lists.get(1).state);
    }

    @Test
    public void aStaleDetailsRequestDoesNotHideTheNewerOne() throws Exception {
        serve("", null);
        ServiceMarketManager manager = new ServiceMarketManager();
        // p300 answers after 300 ms and p900 after 900 ms, so the older request answers first, yet
        // the only event comes from the newer one.
        manager.loadDetails(args("packageName", "p300")); // answered after 300 ms, when p900 is under way
        manager.loadDetails(args("packageName", "p900"));
        waitFor(() -> details.size() == 1);
        assertTrue(details.get(0).appInfo.getTitle().contains("p900"));
    }

    @Test
    public void detailsSelectorsReadThePage() {
        // Nothing is fetched from this address; it only acts as the base that root-relative links
        // are resolved against.
        Constants.setServerUrl("http://10.0.0.1:9");
        AppInfo info = GoogleAppExtractor.parseAppInfo("<html><head><link hreflang='de'></head><body>"
                + "<div class='details-info'><div class='cover-container'><img class='cover-image' src='/img/c.png'></div>"
                + "<div class='id-app-title'>Title</div></div>"
                + "<div class='details-section screenshots'><img class='screenshot' data-expand-to='1' src='//cdn.example/t1.png'>"
                + "<img class='screenshot' data-expand-to='2' src='http://x.example/t2.png'>"
                + "<img class='full-screenshot' data-expand-target='1' src='/f1.png' title=' One '></div>"
                + "<div class='details-section description'><div class='text-body'>Text<div style='display:none'>hidden</div></div></div>"
                + "<div class='details-section whatsnew'><div class='recent-change'>A</div><div class='recent-change'>B</div></div>"
                + "<div class='details-section metadata'><div class='meta-info'><div class='title'>Size</div>"
                + "<div class='content' itemprop='fileSize'>4M</div></div></div></body></html>");
        assertEquals("Title", info.getTitle());
        // A root-relative src gets the server base in front; a protocol-relative one gets http:. A
        // thumbnail's full image is the full-screenshot whose data-expand-target equals its
        // data-expand-to. The second has no match, so its full URL is null.
        assertEquals("http://10.0.0.1:9/img/c.png", info.getCoverUrl());
        assertEquals("http://cdn.example/t1.png", info.getScreenshots().get(0).getUrl());
        assertEquals("http://10.0.0.1:9/f1.png", info.getScreenshots().get(0).getFullUrl());
        assertEquals("http://x.example/t2.png", info.getScreenshots().get(1).getUrl());
        assertNull(info.getScreenshots().get(1).getFullUrl());
        // Content inside a display:none element is left out of the description.
        assertEquals("Text", info.getDescription().trim());
        assertEquals(2, info.getWhatsNew().size());
        assertEquals("4M", info.getMetaValue("fileSize"));
        // A page without a description section yields null, not an empty string.
        assertNull(GoogleAppExtractor.parseAppInfo("<html><body></body></html>").getDescription());
        assertEquals("http://10.0.0.1:9/store/apps/details?id=a.b&hl=en", MarketConstants.buildDetailsUrl("a.b", "en"));
    }
}
