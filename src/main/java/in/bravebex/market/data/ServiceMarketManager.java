/*
 * Loads app lists and app details on background threads and reports each load through EventBus
 * events: a loading status first, then the result or a failure. One field per kind of load
 * (regular list, featured list, details) remembers its running thread. A list load is not
 * restarted while one of its kind is alive. A new details load interrupts the previous one, and
 * only the newest details thread may post its result. cancelAll interrupts and forgets all three
 * threads.
 */
package in.bravebex.market.data;

import android.os.Bundle;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import in.bravebex.common.utils.HLog;
import in.bravebex.market.events.MarketDetailsEvent;
import in.bravebex.market.events.MarketListEvent;
import in.bravebex.social.data.Tools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ServiceMarketManager {
    private static final String LOG_TAG = ServiceMarketManager.class.getSimpleName();

    private EventBus eventBus = EventBus.getDefault();

    private Thread listThread = null;
    private Thread featuredListThread = null;
    private Thread detailsThread = null;

    /**
     * Returns null when the body is not a JSON array or an element is not an object; the caller
     * treats that as a failed load.
     */
    private ArrayList<ShortAppInfo> parseAppList(final String body) {
        final ArrayList<ShortAppInfo> res = new ArrayList<>();
        try {

            final JSONArray array = new JSONArray(body);
            for(int i = 0, size = array.length(); i < size; i++) {
                res.add(new ShortAppInfo(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return res;
    }

    private Thread createListThread(final Bundle args, final boolean featured) {
        return new Thread(new Runnable() {
            @Override
            public void run() {

                // Zero-based here; buildSearchUrl sends it one-based.
                int page = 0;
                // status 0: loading
                eventBus.post(new MarketListEvent(0, featured));
                ArrayList<ShortAppInfo> list = new ArrayList<>();
                final String query = args.getString("query", "");
                final String includeFields = args.getString("fields", "_id,title,developer,score,free,icon,rating");
                final Bundle params = new Bundle(2);
                params.putString("Content-type", "application/json");
                int total = -1;

                try {
                    // Fetches pages of 500 until the collected count reaches the total from the
                    // X-Total-Count header, which is read on the first non-empty response. With a
                    // total of 1200 the pages return 500, 500 and 200, and the loop stops at 1200.
                    // An empty body or an empty page stops it early with what was collected.
                    while (true) {
                        final Tools.QueryResultItem result = Tools.fetchDataGet(
                                MarketConstants.buildSearchUrl(null,
                                        includeFields,
                                        featured ? "collections:$in:featured" : null,
                                        query.trim(), page, 500),
                                null, params);
                        if (!TextUtils.isEmpty(result.body)) {

                            if (total == -1) {
                                total = Integer.valueOf(result.getHeader("X-Total-Count"));
                            }

                            // A null from parseAppList makes items.isEmpty() throw, and the catch
                            // below turns that into the failed status. A header value that is not
                            // a number does the same.
                            final ArrayList<ShortAppInfo> items = parseAppList(result.body);

                            if (!items.isEmpty()) {
                                list.addAll(items);
                                page++;

                                if (list.size() < total) {
                                    continue;
                                }
                            }
                        }
                        break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    list = null;
                }

                // status 2: failed, 1: loaded
                eventBus.post(new MarketListEvent(list == null ? 2 : 1, list, total, featured));

                // only the current list thread clears the field: a featured or stale one would untrack the running load
                if(Thread.currentThread() == listThread) {
                    listThread = null;
                }
            }
        });
    }

    /**
     * The fields are cleared after interrupting, so a details thread still running no longer
     * matches detailsThread and posts no result; list threads post theirs regardless.
     */
    public void cancelAll() {
        HLog.debug(LOG_TAG, "dismiss");

        try {
            if (listThread != null && listThread.isAlive()) {
                listThread.interrupt();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        listThread = null;

        try {
            if (featuredListThread != null && featuredListThread.isAlive()) {
                featuredListThread.interrupt();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        featuredListThread = null;

        try {
            if(detailsThread != null && detailsThread.isAlive()){
                detailsThread.interrupt();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        detailsThread = null;
    }

    /**
     * Only the thread still stored in detailsThread posts its result, so a superseded load sends
     * its loading status but never its result. The result is null when packageName is empty or
     * when the fetch or parse fails.
     */
    public void loadDetails(final Bundle args) {
        try {
            if(detailsThread != null && detailsThread.isAlive()){
                detailsThread.interrupt();
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        final Runnable runnable = new Runnable() {

            public void run() {
                // status 0: loading
                eventBus.post(new MarketDetailsEvent(0));

                final String packageName = args.getString("packageName");
                final String locale = args.getString("locale");
                AppInfo details = null;
                if(!TextUtils.isEmpty(packageName)) {
                    try {
                        final String url = MarketConstants.buildDetailsUrl(packageName, locale);
                        final Bundle httpParams = new Bundle(2);
                        httpParams.putString("Content-type", "application/json");
                        final Tools.QueryResultItem result = Tools.fetchDataGet(url, null, httpParams);
                        if (!TextUtils.isEmpty(result.body)) {
                            details = GoogleAppExtractor.parseAppInfo(result.body);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if(Thread.currentThread() == detailsThread) {
                    eventBus.post(new MarketDetailsEvent(details));
                }

                // only the current thread clears the field: a stale one would hide the newer result
                if(Thread.currentThread() == detailsThread) {
                    detailsThread = null;
                }
            }

        };

        detailsThread = new Thread(runnable);
        detailsThread.start();
    }

    /**
     * A regular request starts only when no regular list thread is alive, and a featured request
     * only when no featured thread is alive; one kind never blocks the other. A request arriving
     * while its kind is running is dropped, not queued.
     */
    public void loadList(final Bundle args, final boolean featured) {
        if(((listThread == null || !listThread.isAlive()) || featured)
                && ((featuredListThread == null || !featuredListThread.isAlive()) || !featured)){
            if(featured) {
                featuredListThread = createListThread(args, true);
                featuredListThread.start();
            } else {
                listThread = createListThread(args, false);
                listThread.start();
            }
        }
    }

}
