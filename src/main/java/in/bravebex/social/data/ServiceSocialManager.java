/*
 * Runs calls to the social backend on a pool of background threads and reports most outcomes over
 * the default EventBus. Each public request method reads its options from a Bundle and usually
 * posts a TYPE_DEFAULT event as the call starts. It then builds a URL through SocialConstants and
 * fetches it through Tools with a JSON content type, plus a bearer Authorization header when a
 * token is known. It parses the JSON body and posts a TYPE_SUCCESS or TYPE_FAILURE event that
 * carries the caller's Bundle. The token lives in one field shared by every task and is mirrored
 * in SharedPreferences. List replies have their timestamps moved from server time to the device
 * clock using the X-Server-Time header.
 */
package in.bravebex.social.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import in.bravebex.common.utils.HLog;
import in.bravebex.social.events.SocialAuthEvent;
import in.bravebex.social.events.SocialCommentsEvent;
import in.bravebex.social.events.SocialCommentsTimelineEvent;
import in.bravebex.social.events.SocialEventsEvent;
import in.bravebex.social.events.SocialFriendsEvent;
import in.bravebex.social.events.SocialProfileEvent;
import in.bravebex.social.events.SocialReactionEvent;
import in.bravebex.social.events.SocialReactionsEvent;
import in.bravebex.social.events.SocialResourcesEvent;
import in.bravebex.social.events.SocialSendResourceResultEvent;
import in.bravebex.social.events.SocialSummaryReactionsEvent;
import in.bravebex.social.model.EventItem;
import in.bravebex.social.model.ProfileItem;
import in.bravebex.social.model.ResourceItem;
import in.bravebex.social.model.SummaryReactionItem;
import in.bravebex.social.model.TimelineIntervalItem;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static in.bravebex.social.events.SocialBaseEvent.TYPE_DEFAULT;
import static in.bravebex.social.events.SocialBaseEvent.TYPE_FAILURE;
import static in.bravebex.social.events.SocialBaseEvent.TYPE_SUCCESS;

/**
 * Long-lived manager whose public methods never block the caller: each one only queues a Runnable,
 * and results arrive later as EventBus events posted from a pool thread.
 */
public class ServiceSocialManager {
    private static final String TAG = ServiceSocialManager.class.getSimpleName();
    private final EventBus eventBus;
    private final Context context;
    /**
     * In-memory copy of the bearer token, read and written by pool threads. Null or empty means it
     * has not been loaded yet or was cleared by logout; getToken then rereads SharedPreferences.
     */
    private String token;
    /**
     * Runs every request. Once release shuts it down, execute drops any further work without
     * error.
     */
    private ExecutorService executor;

    /**
     * The pool has ten threads, so up to ten requests run at once. Their result events can arrive
     * in a different order from the calls that queued them.
     */
    public ServiceSocialManager(Context context) {
        this.eventBus = EventBus.getDefault();
        this.context = context;
        token = null;
        executor = Executors.newFixedThreadPool(10);
    }

    /**
     * Parses a JSON array of resources. Returns null only when the text itself is not a JSON
     * array. Element-level errors are handled inside parseResourceArray, which keeps the items
     * read before the error.
     */
    private ArrayList<ResourceItem> parseResources(String text, long shift) {
        ArrayList<ResourceItem> result = new ArrayList<ResourceItem>();

        try {
            JSONArray list = new JSONArray(text);
            result = parseResourceArray(list, shift);
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Builds ResourceItems from an already parsed array. A JSONException on element i is caught
     * here and returns items 0 to i-1, so callers get a partial list rather than null.
     */
    private ArrayList<ResourceItem> parseResourceArray(JSONArray list, long shift) {
        ArrayList<ResourceItem> result = new ArrayList<ResourceItem>();
        ResourceItem item;
        long createdTs;

        try {
            JSONObject itemMap;
            int length = list.length();
            for (int i = 0; i < length; i++) {
                itemMap = list.getJSONObject(i);
                item = new ResourceItem();
                item.setId(itemMap.optString("_id", null));
                // created_ts is in seconds; multiplying by 1000 gives milliseconds. A missing or
                // zero field gives 0.
                createdTs = itemMap.optLong("created_ts") * 1000L;
                // A zero value falls back to the current device time. Otherwise shift (server
                // clock minus device clock) is subtracted. Example: with the server 2000 ms ahead,
                // shift is 2000, so created_ts 100 becomes 100000 - 2000 = 98000 ms on the device
                // clock.
                item.setTimestamp((createdTs == 0 ? System.currentTimeMillis() : createdTs - shift));
                // Everything else in the item object goes into the extras Bundle via
                // Tools.jsonToBundle, which is also given the two keys already copied into
                // dedicated fields.
                item.setExtras(Tools.jsonToBundle(itemMap, new String[]{"_id", "created_ts"}));
                // itemMap is reused to point at the nested user object. An item without a user
                // keeps null username and user id but is still added.
                itemMap = itemMap.optJSONObject("user");
                if (itemMap != null) {
                    item.setUsername(itemMap.optString("username", null));
                    item.setUserId(itemMap.optString("_id", null));
                }
                result.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Skips the action when the pool is null, shut down or terminated, so calls made after release
     * are silently ignored and post no events.
     */
    private void execute(Runnable action) {
        if(executor != null && !executor.isShutdown() && !executor.isTerminated()) {
            executor.execute(action);
        }
    }

    /**
     * shutdown lets tasks already queued run to completion but accepts no new ones. Subscribers
     * can still receive events after this returns.
     */
    public void release() {
        executor.shutdown();
    }

    /**
     * Replaces both the cached token and the stored copy. Passing null clears both, which is how
     * logout signs the user out.
     */
    private void saveToken(String token) {
        this.token = token;
        try {
            // apply writes to disk asynchronously. The in-memory field set above is what the
            // following getToken calls see in the meantime.
            SharedPreferences preferences = context.getSharedPreferences(SocialConstants.preferencesName, Context.MODE_PRIVATE);
            preferences.edit().putString("token", this.token).apply();
        } catch (Exception e) {
            e.printStackTrace();
            HLog.error(TAG, e.toString());
        }
    }

    /**
     * Parses a JSON array of user profiles into ProfileItems. Any JSON error, including one on a
     * single element, makes the whole result null. An empty array gives an empty list.
     */
    private ArrayList<ProfileItem> parseProfiles(String text) {
        ArrayList<ProfileItem> result = new ArrayList<ProfileItem>();
        ProfileItem item;
        try {
            JSONArray list = new JSONArray(text);
            JSONObject itemMap;

            int length = list.length();
            for (int i = 0; i < length; i++) {
                itemMap = list.getJSONObject(i);
                item = new ProfileItem();

                item.setId(itemMap.optString("_id", null));
                item.setEmail(itemMap.optString("email", null));
                item.setUsername(itemMap.optString("username", null));
                item.setFirstName(itemMap.optString("firstName", null));
                item.setLastName(itemMap.optString("lastName", null));

                result.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Parses comment timeline buckets. Each bucket carries its index, its count and the resources
     * in it, with the same time shift applied as elsewhere.
     */
    private ArrayList<TimelineIntervalItem> parseTimelineIntervals(String text, long shift) {
        ArrayList<TimelineIntervalItem> result = new ArrayList<TimelineIntervalItem>();
        TimelineIntervalItem item;
        try {
            JSONArray list = new JSONArray(text);
            JSONObject itemMap;

            int length = list.length();
            for (int i = 0; i < length; i++) {
                itemMap = list.getJSONObject(i);
                item = new TimelineIntervalItem();
                item.setIndex(itemMap.optInt("index", 0));
                item.setCount(itemMap.optInt("count", 0));
                // getJSONArray throws when a bucket has no items array. That exception reaches the
                // catch below and turns the whole result into null, even though the nested parser
                // tolerates element errors.
                item.setResources(parseResourceArray(itemMap.getJSONArray("items"), shift));

                result.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Parses a single profile object, including accessToken, which none of the list parsers read.
     * Returns null when the text is not a JSON object. Missing fields stay null.
     */
    private ProfileItem parseProfile(String text) {
        ProfileItem result = null;
        try {
            result = new ProfileItem();
            JSONObject map = new JSONObject(text);
            result.setId(map.optString("_id", null));
            result.setEmail(map.optString("email", null));
            result.setUsername(map.optString("username", null));
            result.setFirstName(map.optString("firstName", null));
            result.setLastName(map.optString("lastName", null));
            result.setAccessToken(map.optString("accessToken", null));
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Like parseResourceArray, but also reads a type. It fills extras only from the nested payload
     * object instead of the whole item. It also differs on errors: any JSONException discards
     * everything and returns null.
     */
    private ArrayList<ResourceItem> parseTypedResources(String text, long shift) {
        ArrayList<ResourceItem> result = new ArrayList<ResourceItem>();
        ResourceItem item;
        long createdTs;

        try {
            JSONArray list = new JSONArray(text);
            JSONObject itemMap;

            int length = list.length();
            for (int i = 0; i < length; i++) {
                itemMap = list.getJSONObject(i);
                item = new ResourceItem();
                item.setType(itemMap.optString("type", null));
                item.setId(itemMap.optString("_id", null));
                createdTs = itemMap.optLong("created_ts") * 1000L;
                item.setTimestamp((createdTs == 0 ? System.currentTimeMillis() : createdTs - shift));
                // optJSONObject returns null when payload is absent or not an object. That null is
                // passed straight to Tools.jsonToBundle.
                item.setExtras(Tools.jsonToBundle(itemMap.optJSONObject("payload"), null));

                itemMap = itemMap.optJSONObject("user");
                if (itemMap != null) {
                    item.setUsername(itemMap.optString("username", null));
                    item.setUserId(itemMap.optString("_id", null));
                }

                result.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Fetches a profile. userId defaults to "me", and only that value also drives the sticky
     * SocialAuthEvent that marks the signed-in state. A non-empty "token" argument is saved first
     * and then used for this request.
     */
    public void requestProfile(final Bundle args) {
        execute(new Runnable() {
            @Override
            public void run() {
                String token = args.getString("token", null);
                String userId = args.getString("userId", "me");
                boolean isMyProfile = "me".equals(userId);
                // The default field list includes accessToken, which parseProfile reads into the
                // result.
                String fields = args.getString("fields", "email,username,firstName,lastName,accessToken");
                String profileToken = getToken();
                // The TYPE_DEFAULT events go out before the token check. A signed-out request for
                // "me" therefore shows TYPE_DEFAULT followed by TYPE_FAILURE.
                eventBus.post(new SocialProfileEvent(TYPE_DEFAULT, args));
                if (isMyProfile) {
                    eventBus.postSticky(new SocialAuthEvent(TYPE_DEFAULT, args));
                }

                // A token passed in args wins over the stored one and replaces it in preferences.
                // Later requests then use it too.
                if(!TextUtils.isEmpty(token)) {
                    saveToken(token);
                    profileToken = token;
                }

                ProfileItem profile = null;
                // Only the user's own profile requires a token. Another user's profile is fetched
                // with no Authorization header when none is available.
                if(isMyProfile && TextUtils.isEmpty(profileToken)) {
                    eventBus.post(new SocialProfileEvent(TYPE_FAILURE, args));
                    eventBus.postSticky(new SocialAuthEvent(TYPE_FAILURE, args));
                    HLog.info(TAG, "hasn't token");
                    return;
                }

                try {
                    Bundle headers = new Bundle(2);
                    headers.putString("Content-type", "application/json");
                    if(!TextUtils.isEmpty(profileToken)) {
                        headers.putString("Authorization", "Bearer " + profileToken);
                    }

                    String url = SocialConstants.getUserUrl(userId, fields);
                    Tools.QueryResultItem result = Tools.fetchDataGet(url, null, headers);
                    HLog.info(TAG, "profile, url: " + url + ", result: " + result);
                    if (result != null && !TextUtils.isEmpty(result.body)) {
                        profile = parseProfile(result.body);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    HLog.error(TAG, e.toString());
                }

                // A missing body, a network exception or unparsable JSON all leave profile null.
                // The result is then TYPE_FAILURE with a null profile.
                eventBus.post(new SocialProfileEvent((profile != null ? TYPE_SUCCESS : TYPE_FAILURE), args, profile));
                if (isMyProfile) {
                    eventBus.postSticky(new SocialAuthEvent((profile != null ? TYPE_SUCCESS : TYPE_FAILURE), args, profile));
                }
            }
        });
    }

    /**
     * Clears the token, then posts sticky failure events for auth and friends. Subscribers that
     * register later still see the signed-out state instead of an older success.
     */
    public void logout() {
        execute(new Runnable() {
            @Override
            public void run() {
                saveToken(null);
                eventBus.postSticky(new SocialAuthEvent(TYPE_FAILURE));
                eventBus.postSticky(new SocialFriendsEvent(TYPE_FAILURE));
            }
        });
    }

    /**
     * Fetches a user's friends list and reports it through sticky SocialFriendsEvents. Page and
     * per_page default to -1 and are passed as-is to the URL builder.
     */
    public void requestFriends(final Bundle args) {
        execute(new Runnable() {
            @Override
            public void run() {
                String userId = args.getString("userId", "me");
                String sort = args.getString("sort", null);
                String fields = args.getString("fields", "email,username,firstName,lastName,accessToken");
                String filter = args.getString("filter", null);
                int page = args.getInt("page", -1);
                int perPage = args.getInt("per_page", -1);

                String profileToken = getToken();
                // A token is required here. Without one, only TYPE_FAILURE is posted, with no
                // preceding TYPE_DEFAULT.
                if (TextUtils.isEmpty(profileToken)) {
                    eventBus.postSticky(new SocialFriendsEvent(TYPE_FAILURE, args));
                    return;
                }

                // Sticky, unlike most other request events, so the latest friends state stays on
                // the bus for late subscribers.
                eventBus.postSticky(new SocialFriendsEvent(TYPE_DEFAULT, args));

                ArrayList<ProfileItem> friends = null;
                try {
                    Bundle headers = new Bundle(2);
                    headers.putString("Content-type", "application/json");
                    headers.putString("Authorization", "Bearer " + profileToken);

                    String url = SocialConstants.getFriendsUrl(userId, sort, fields, filter, page, perPage);
                    Tools.QueryResultItem result = Tools.fetchDataGet(url, null, headers);
                    HLog.info(TAG, "requestFriends, url: " + url + ", result: " + result);
                    if (result != null && !TextUtils.isEmpty(result.body)) {
                        friends = parseProfiles(result.body);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    HLog.error(TAG, e.toString());
                }

                // Null friends covers an empty body, an exception and a parse error alike. An
                // empty JSON array still counts as success.
                eventBus.postSticky(new SocialFriendsEvent((friends != null ? TYPE_SUCCESS : TYPE_FAILURE), args, friends));
            }
        });
    }

    /**
     * Fetches an activity feed of events. It also reads a total count and the server time from the
     * response headers.
     */
    public void requestEvents(final Bundle args) {
        execute(new Runnable() {
            @Override
            public void run() {
                HLog.info(TAG, "requestEvents");
                String profileToken = getToken();
                HLog.info(TAG, "requestEvents,  hasProfileToken: " + !TextUtils.isEmpty(profileToken));
                int scope = args.getInt("scope", 0);
                // Scope 0, the default, may run without a token and is then sent without
                // Authorization. Any other scope fails at once when no token is stored.
                if (TextUtils.isEmpty(profileToken) && scope != 0) {
                    eventBus.post(new SocialEventsEvent(TYPE_FAILURE, args));
                    return;
                }

                String userId = args.getString("userId", "me");
                String sort = args.getString("sort", "-created");
                String fields = args.getString("fields", "type,payload,created_ts,creator");
                String filter = args.getString("filter", null);
                int page = args.getInt("page", -1);
                int perPage = args.getInt("per_page", -1);

                eventBus.post(new SocialEventsEvent(TYPE_DEFAULT, args));

                ArrayList<EventItem> events = null;
                int totalCount = 0;
                try {
                    Bundle headers = new Bundle(2);
                    headers.putString("Content-type", "application/json");
                    if (!TextUtils.isEmpty(profileToken)) {
                        headers.putString("Authorization", "Bearer " + profileToken);
                    }
                    String url = SocialConstants.getEventsUrl(userId, sort, fields, filter, page, perPage, scope);
                    HLog.info(TAG, "requestEvents, url: " + url);
                    Tools.QueryResultItem result = Tools.fetchDataGet(url, null, headers);
                    if (result != null && !TextUtils.isEmpty(result.body)) {
                        long current = System.currentTimeMillis();
                        // Both headers are parsed without a null check. If either is absent or not
                        // a number, the exception goes to the catch below and the request reports
                        // TYPE_FAILURE even though a body arrived.
                        long server = Long.valueOf(result.getHeader("X-Server-Time"));
                        totalCount = Integer.valueOf(result.getHeader("X-Total-Count"));
                        // Positive when the server clock is ahead of the device. parseEvents
                        // subtracts it from each created time.
                        long shift = server - current;
                        HLog.info(TAG, "requestEvents: " + result.body);
                        events = parseEvents(result.body, shift);
                    }
                } catch (Exception e) {
                    HLog.exception(TAG, e);
                }

                // totalCount stays 0 on failure, and also when parsing fails after the headers
                // were read.
                eventBus.post(new SocialEventsEvent((events != null ? TYPE_SUCCESS : TYPE_FAILURE), args, events, totalCount));
            }
        });
    }

    /**
     * Searches resources. A token is optional: without one the request is sent without
     * Authorization. The outcome is reported through SocialResourcesEvent with the header-supplied
     * total.
     */
    public void requestResources(final Bundle args) {
        execute(new Runnable() {
            @Override
            public void run() {
                HLog.info(TAG, "requestResources");
                String profileToken = getToken();
                HLog.info(TAG, "requestResources,  hasProfileToken: " + !TextUtils.isEmpty(profileToken));

                String sort = args.getString("sort", null);
                String fields = args.getString("fields", null);
                String filter = args.getString("filter", null);
                String query = args.getString("query", null);
                int page = args.getInt("page", -1);
                int perPage = args.getInt("per_page", -1);

                eventBus.post(new SocialResourcesEvent(TYPE_DEFAULT, args));

                ArrayList<ResourceItem> resources = null;
                int totalCount = 0;
                try {
                    Bundle headers = new Bundle(2);
                    headers.putString("Content-type", "application/json");
                    if (!TextUtils.isEmpty(profileToken)) {
                        headers.putString("Authorization", "Bearer " + profileToken);
                    }
                    // All query options default to null, or -1 for paging. SocialConstants decides
                    // how these are rendered into the URL.
                    String url = SocialConstants.getResourcesSearchUrl(sort, fields, filter, page, perPage, query);
                    HLog.info(TAG, "requestResources, url: " + url);
                    Tools.QueryResultItem result = Tools.fetchDataGet(url, null, headers);
                    if (result != null && !TextUtils.isEmpty(result.body)) {
                        long current = System.currentTimeMillis();
                        long server = Long.valueOf(result.getHeader("X-Server-Time"));
                        totalCount = Integer.valueOf(result.getHeader("X-Total-Count"));
                        long shift = server - current;
                        HLog.info(TAG, "requestResources: " + result.body);
                        resources = parseResources(result.body, shift);
                    }
                } catch (Exception e) {
                    HLog.exception(TAG, e);
                }

                eventBus.post(new SocialResourcesEvent((resources != null ? TYPE_SUCCESS : TYPE_FAILURE), args, resources, totalCount));
            }
        });
    }

    /**
     * Fetches comments grouped into timeline intervals for one resource. The interval argument
     * defaults to 500 and goes to the URL builder unchanged.
     */
    public void requestCommentsTimeline(final Bundle args) {
        execute(new Runnable() {
            @Override
            public void run() {
                HLog.info(TAG, "requestCommentsTimeline");
                String profileToken = getToken();
                HLog.info(TAG, "requestCommentsTimeline,  hasProfileToken: " + !TextUtils.isEmpty(profileToken));

                String resourceId = args.getString("resourceid", null);
                String fields = args.getString("fields", null);
                String filter = args.getString("filter", null);
                int page = args.getInt("page", -1);
                int perPage = args.getInt("per_page", -1);
                int interval = args.getInt("interval", 500);

                ArrayList<TimelineIntervalItem> intervals = null;
                int totalCount = 0;
                // Without a resource id, no request is made and no TYPE_DEFAULT is posted.
                // Execution falls through to the final post, which then reports TYPE_FAILURE with
                // null intervals and a count of 0.
                if (!TextUtils.isEmpty(resourceId)) {

                    eventBus.post(new SocialCommentsTimelineEvent(TYPE_DEFAULT, args));

                    try {
                        Bundle headers = new Bundle(2);
                        headers.putString("Content-type", "application/json");
                        if (!TextUtils.isEmpty(profileToken)) {
                            headers.putString("Authorization", "Bearer " + profileToken);
                        }

                        String url = SocialConstants.getCommentsTimelineUrl(resourceId, fields, filter, page, perPage, interval);
                        HLog.info(TAG, "requestCommentsTimeline, url: " + url);
                        Tools.QueryResultItem result = Tools.fetchDataGet(url, null, headers);
                        if (result != null && !TextUtils.isEmpty(result.body)) {
                            long current = System.currentTimeMillis();
                            long server = Long.valueOf(result.getHeader("X-Server-Time"));
                            totalCount = Integer.valueOf(result.getHeader("X-Total-Count"));
                            long shift = server - current;
                            HLog.info(TAG, "requestCommentsTimeline: " + result.body);
                            intervals = parseTimelineIntervals(result.body, shift);
                        }
                    } catch (Exception e) {
                        HLog.exception(TAG, e);
                    }
                }
                eventBus.post(new SocialCommentsTimelineEvent((intervals != null ? TYPE_SUCCESS : TYPE_FAILURE), args, intervals, totalCount));
            }
        });
    }

    /**
     * Fetches a page of comments for one resource through its comments subpath. The result is
     * parsed as plain resources with times shifted to the device clock.
     */
    public void requestComments(final Bundle args) {
        execute(new Runnable() {
            @Override
            public void run() {
                HLog.info(TAG, "requestComments");
                String profileToken = getToken();
                String resourceId = args.getString("resourceid", null);
                HLog.info(TAG, "requestComments, resourceId: " + resourceId + " hasProfileToken: " + !TextUtils.isEmpty(profileToken));
                // The resource id is checked before anything else. An empty id posts TYPE_FAILURE
                // with no TYPE_DEFAULT first.
                if (TextUtils.isEmpty(resourceId)) {
                    eventBus.post(new SocialCommentsEvent(TYPE_FAILURE, args));
                    return;
                }

                String sort = args.getString("sort", null);
                String fields = args.getString("fields", null);
                String filter = args.getString("filter", null);
                String query = args.getString("query", null);
                int page = args.getInt("page", -1);
                int perPage = args.getInt("per_page", -1);

                eventBus.post(new SocialCommentsEvent(TYPE_DEFAULT, args));

                ArrayList<ResourceItem> resources = null;
                int totalCount = 0;
                try {
                    Bundle headers = new Bundle(2);
                    headers.putString("Content-type", "application/json");
                    if (!TextUtils.isEmpty(profileToken)) {
                        headers.putString("Authorization", "Bearer " + profileToken);
                    }
                    String url = SocialConstants.getResourceSubpathUrl(resourceId, "comments", sort, fields, filter, page, perPage, query);
                    HLog.info(TAG, "requestComments, url: " + url);
                    Tools.QueryResultItem result = Tools.fetchDataGet(url, null, headers);
                    if (result != null && !TextUtils.isEmpty(result.body)) {
                        long current = System.currentTimeMillis();
                        long server = Long.valueOf(result.getHeader("X-Server-Time"));
                        totalCount = Integer.valueOf(result.getHeader("X-Total-Count"));
                        long shift = server - current;
                        HLog.info(TAG, "requestComments: " + result.body);
                        resources = parseResources(result.body, shift);
                    }
                } catch (Exception e) {
                    HLog.exception(TAG, e);
                }

                eventBus.post(new SocialCommentsEvent((resources != null ? TYPE_SUCCESS : TYPE_FAILURE), args, resources, totalCount));
            }
        });
    }

    /**
     * Fetches the reaction list. Reactions are parsed with parseTypedResources, so each item keeps
     * its type and only its payload object goes into extras.
     */
    public void requestReactions(final Bundle args) {
        execute(new Runnable() {
            @Override
            public void run() {
                HLog.info(TAG, "requestReactions");
                String profileToken = getToken();
                HLog.info(TAG, "requestReactions,  hasProfileToken: " + !TextUtils.isEmpty(profileToken));

                String sort = args.getString("sort", null);
                String fields = args.getString("fields", null);
                String filter = args.getString("filter", null);
                int page = args.getInt("page", -1);
                int perPage = args.getInt("per_page", -1);
                eventBus.post(new SocialReactionsEvent(TYPE_DEFAULT, args));

                ArrayList<ResourceItem> reactions = null;
                int totalCount = 0;
                try {
                    Bundle headers = new Bundle(2);
                    headers.putString("Content-type", "application/json");
                    if (!TextUtils.isEmpty(profileToken)) {
                        headers.putString("Authorization", "Bearer " + profileToken);
                    }
                    String url = SocialConstants.getReactionsUrl(sort, fields, filter, page, perPage);
                    HLog.info(TAG, "requestReactions, url: " + url);
                    Tools.QueryResultItem result = Tools.fetchDataGet(url, null, headers);
                    if (result != null && !TextUtils.isEmpty(result.body)) {
                        long current = System.currentTimeMillis();
                        long server = Long.valueOf(result.getHeader("X-Server-Time"));
                        totalCount = Integer.valueOf(result.getHeader("X-Total-Count"));
                        long shift = server - current;
                        HLog.info(TAG, "requestReactions: " + result.body);
                        // A single malformed element makes reactions null and the whole request a
                        // failure. The plain resource parser would instead keep the earlier items.
                        reactions = parseTypedResources(result.body, shift);
                    }
                } catch (Exception e) {
                    HLog.exception(TAG, e);
                }

                eventBus.post(new SocialReactionsEvent((reactions != null ? TYPE_SUCCESS : TYPE_FAILURE), args, reactions, totalCount));
            }
        });
    }

    /**
     * Parses per-type reaction totals: type becomes the key, count defaults to 0, and
     * isUserReacted becomes the selected flag, defaulting to false. Any JSON error returns null.
     */
    private ArrayList<SummaryReactionItem> parseSummaryReactions(String text) {
        ArrayList<SummaryReactionItem> result = new ArrayList<SummaryReactionItem>();
        SummaryReactionItem item;
        try {
            JSONArray list = new JSONArray(text);
            JSONObject itemMap;

            int length = list.length();
            for (int i = 0; i < length; i++) {
                itemMap = list.getJSONObject(i);
                item = new SummaryReactionItem();
                item.setKey(itemMap.optString("type", null));
                item.setCount(itemMap.optInt("count", 0));
                item.setSelected(itemMap.optBoolean("isUserReacted", false));
                result.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Parses feed events, taking the creator's name and id from the nested creator object and
     * extras from the payload object. Times are shifted with the same rule as resources: zero
     * means now, otherwise created_ts * 1000 - shift.
     */
    private ArrayList<EventItem> parseEvents(String text, long shift) {
        ArrayList<EventItem> result = new ArrayList<EventItem>();
        EventItem item;
        long createdTs;

        try {
            JSONArray list = new JSONArray(text);
            JSONObject itemMap;
            JSONObject creatorMap;
            int length = list.length();
            for (int i = 0; i < length; i++) {
                itemMap = list.getJSONObject(i);

                item = new EventItem();
                item.setType(itemMap.optString("type", null));
                creatorMap = itemMap.optJSONObject("creator");
                if (creatorMap != null) {
                    item.setCreatorName(creatorMap.optString("username", null));
                    item.setCreatorId(creatorMap.optString("_id", null));
                }
                createdTs = itemMap.optLong("created_ts") * 1000L;
                item.setTimestamp((createdTs == 0 ? System.currentTimeMillis() : createdTs - shift));
                item.setExtras(Tools.jsonToBundle(itemMap.optJSONObject("payload"), null));

                result.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Fetches reaction totals for one resource. Unlike the list requests, it reads neither
     * X-Server-Time nor X-Total-Count, so a reply without those headers can still succeed.
     */
    public void requestReactionsSummary(final Bundle args) {
        execute(new Runnable() {
            @Override
            public void run() {
                HLog.info(TAG, "requestReactionsSummary");
                String profileToken = getToken();
                String resourceId = args.getString("resourceid", null);
                HLog.info(TAG, "requestReactionsSummary, resourceId: " + resourceId + " hasProfileToken: " + !TextUtils.isEmpty(profileToken));
                if (TextUtils.isEmpty(resourceId)) {
                    eventBus.post(new SocialSummaryReactionsEvent(TYPE_FAILURE, args));
                    return;
                }

                // Posted before the optional arguments are read. The only check ahead of it is the
                // resource id.
                eventBus.post(new SocialSummaryReactionsEvent(TYPE_DEFAULT, args));

                String sort = args.getString("sort", null);
                String fields = args.getString("fields", null);
                String filter = args.getString("filter", null);
                int page = args.getInt("page", -1);
                int perPage = args.getInt("per_page", -1);

                ArrayList<SummaryReactionItem> reactions = null;
                try {
                    Bundle headers = new Bundle(2);
                    headers.putString("Content-type", "application/json");
                    if (!TextUtils.isEmpty(profileToken)) {
                        headers.putString("Authorization", "Bearer " + profileToken);
                    }
                    String url = SocialConstants.getResourcesSummaryUrl(resourceId, sort, fields, filter, page, perPage);
                    HLog.info(TAG, "requestReactionsSummary, url: " + url);
                    Tools.QueryResultItem result = Tools.fetchDataGet(url, null, headers);
                    if (result != null && !TextUtils.isEmpty(result.body)) {
                        HLog.info(TAG, "requestReactionsSummary: " + result);
                        reactions = parseSummaryReactions(result.body);
                    }
                } catch (Exception e) {
                    HLog.exception(TAG, e);
                }

                eventBus.post(new SocialSummaryReactionsEvent((reactions != null ? TYPE_SUCCESS : TYPE_FAILURE), args, reactions));
            }
        });
    }

    /**
     * Decides success from a JSON reply: either "result" equals "success" in any letter case, or
     * "success" is boolean true. For example {"result":"SUCCESS"} and {"success":true} pass, while
     * {"result":"ok"} and non-JSON text give false.
     */
    private boolean isSuccessResponse(String text) {
        boolean result = false;
        try {
            JSONObject map = new JSONObject(text);
            result = "success".equalsIgnoreCase(map.optString("result", ""))
                    || map.optBoolean("success", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Converts a flat Bundle into a JSON object string. It copies String, Integer, Long, Float,
     * Double and Boolean values, plus String arrays as JSON arrays. Values of any other type,
     * including nested Bundles, are skipped without notice. A null Bundle gives null rather than
     * "{}".
     */
    private String bundleToJson(Bundle args) {
        String result = null;
        if (args != null) {
            JSONObject map = new JSONObject();
            Object value;
            for (String key : args.keySet()) {
                // A null value matches none of the instanceof checks and is left out of the JSON.
                value = args.get(key);
                if (value instanceof String) {
                    try {
                        map.put(key, value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (value instanceof Integer) {
                    try {
                        map.put(key, (int) value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (value instanceof Long) {
                    try {
                        map.put(key, (long) value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (value instanceof Float) {
                    try {
                        map.put(key, (float) value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (value instanceof Double) {
                    try {
                        map.put(key, (double) value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (value instanceof Boolean) {
                    try {
                        map.put(key, (boolean) value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (value instanceof String[]) {
                    try {
                        JSONArray list = new JSONArray();
                        String[] values = (String[]) value;
                        for (String tag : values) {
                            list.put(tag);
                        }
                        map.put(key, list);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
            result = map.toString();
        }
        return result;
    }

    /**
     * Sends a reaction to a resource using the HTTP method the caller supplies. The reply is
     * judged with isSuccessResponse. Outcomes are reported through SocialReactionEvent with no
     * parsed data.
     */
    public void requestReactionAction(final Bundle args, final String method) {
        execute(new Runnable() {
            @Override
            public void run() {
                HLog.info(TAG, "requestActionReaction");
                String profileToken = getToken();
                String resourceId = args.getString("resourceid", null);
                String type = args.getString("type", null);
                Bundle dataMap = null;
                // The payloads Bundle is taken from args as-is. The uid written into it below
                // therefore also appears in the Bundle carried by every event posted afterwards.
                if (args.containsKey("payloads")) {
                    dataMap = args.getBundle("payloads");
                }
                HLog.info(TAG, "requestActionReaction, resourceId: " + resourceId + " hasProfileToken: " + !TextUtils.isEmpty(profileToken) + " method: " + method);
                if (dataMap != null) {
                    // Runs before any validation, so uid is set even when the request is then
                    // rejected. An empty resource id is stored as given.
                    dataMap.putString("uid", resourceId);
                }
                // A missing token is reported with the literal code 3 instead of TYPE_FAILURE, and
                // it is checked before the resource id and type.
                if (TextUtils.isEmpty(profileToken)) {
                    eventBus.post(new SocialReactionEvent(3, args));
                    return;
                }

                if (TextUtils.isEmpty(resourceId) || TextUtils.isEmpty(type)) {
                    eventBus.post(new SocialReactionEvent(TYPE_FAILURE, args));
                    return;
                }
                eventBus.post(new SocialReactionEvent(TYPE_DEFAULT, args));

                boolean result = false;
                try {
                    Bundle headers = new Bundle(2);
                    headers.putString("Content-type", "application/json");
                    if (!TextUtils.isEmpty(profileToken)) {
                        headers.putString("Authorization", "Bearer " + profileToken);
                    }
                    String url = SocialConstants.getResourceTypeUrl(resourceId, type);
                    // With no payloads Bundle this is null, and that null is what Tools.fetchData
                    // receives as the body.
                    String jsonPayloads = bundleToJson(dataMap);
                    HLog.info(TAG, "requestActionReaction, url: " + url + "  jsonPayloads: " + jsonPayloads);
                    Tools.QueryResultItem response = Tools.fetchData(url, jsonPayloads, headers, method);
                    if (response != null && !TextUtils.isEmpty(response.body)) {
                        HLog.info(TAG, "requestActionReaction: " + response);
                        // Success needs a non-empty body that isSuccessResponse accepts. An HTTP
                        // reply with an empty body counts as failure.
                        result = isSuccessResponse(response.body);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    HLog.error(TAG, e.toString());
                }

                eventBus.post(new SocialReactionEvent((result ? TYPE_SUCCESS : TYPE_FAILURE), args));
            }
        });
    }

    /**
     * Posts a new resource of the given type under a resource id. It follows the same pattern as
     * requestReactionAction, but always uses POST and can optionally run without a token.
     */
    public void requestSendResource(final Bundle args) {
        execute(new Runnable() {
            @Override
            public void run() {
                HLog.info(TAG, "requestSendResource");
                String profileToken = getToken();
                String resourceId = args.getString("resourceid", null);
                String type = args.getString("type", null);
                // When allowUnauthorized is true, a missing token does not stop the request. It is
                // then sent without an Authorization header.
                boolean allowAnonymous = args.getBoolean("allowUnauthorized", false);
                Bundle dataMap = null;
                if (args.containsKey("payloads")) {
                    dataMap = args.getBundle("payloads");
                }
                HLog.info(TAG, "requestSendResource, resourceId: " + resourceId + " hasProfileToken: " + !TextUtils.isEmpty(profileToken) + " method: " + "POST");
                if (dataMap != null) {
                    dataMap.putString("uid", resourceId);
                }
                // Without a token and without permission to go anonymous, the event carries the
                // literal code 3. This happens before the id and type are validated.
                if (!allowAnonymous && TextUtils.isEmpty(profileToken)) {
                    eventBus.post(new SocialSendResourceResultEvent(3, args));
                    return;
                }

                if (TextUtils.isEmpty(resourceId) || TextUtils.isEmpty(type)) {
                    eventBus.post(new SocialSendResourceResultEvent(TYPE_FAILURE, args));
                    return;
                }
                eventBus.post(new SocialSendResourceResultEvent(TYPE_DEFAULT, args));

                boolean result = false;
                try {
                    Bundle headers = new Bundle(2);
                    headers.putString("Content-type", "application/json");
                    if (!TextUtils.isEmpty(profileToken)) {
                        headers.putString("Authorization", "Bearer " + profileToken);
                    }
                    String url = SocialConstants.getResourceUrl(resourceId, type);
                    String jsonPayloads = bundleToJson(dataMap);
                    HLog.info(TAG, "requestSendResource, url: " + url + "  jsonPayloads: " + jsonPayloads);
                    Tools.QueryResultItem response = Tools.fetchData(url, jsonPayloads, headers, "POST");
                    if (response != null && !TextUtils.isEmpty(response.body)) {
                        HLog.info(TAG, "requestSendResource: " + response);
                        result = isSuccessResponse(response.body);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    HLog.error(TAG, e.toString());
                }

                eventBus.post(new SocialSendResourceResultEvent((result ? TYPE_SUCCESS : TYPE_FAILURE), args));
            }
        });
    }

    /**
     * Sends free-form feedback and posts no events at all. Callers get no signal of success or
     * failure; the response is only logged.
     */
    public void requestFeedback(final Bundle args) {
        execute(new Runnable() {
            @Override
            public void run() {
                HLog.info(TAG, "requestFeedback");
                String profileToken = getToken();
                String message = args.getString("message", null);
                int rating = args.getInt("rating", -1);

                try {
                    Bundle headers = new Bundle(2);
                    headers.putString("Content-type", "application/json");
                    if (!TextUtils.isEmpty(profileToken)) {
                        headers.putString("Authorization", "Bearer " + profileToken);
                    }
                    String url = SocialConstants.getFeedbackUrl();
                    JSONObject data = new JSONObject();
                    // The default rating of -1 leaves rating out of the body. Likewise, an empty
                    // message is omitted, so a call with neither sends {}.
                    if (rating >= 0) {
                        data.put("rating", rating);
                    }
                    if (!TextUtils.isEmpty(message)) {
                        data.put("message", message);
                    }

                    String jsonPayloads = data.toString();
                    HLog.info(TAG, "requestFeedback, url: " + url + "  jsonPayloads: " + jsonPayloads);
                    Tools.QueryResultItem response = Tools.fetchData(url, jsonPayloads, headers, "POST");
                    if (response != null && !TextUtils.isEmpty(response.body)) {
                        HLog.info(TAG, "requestFeedback: " + response);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    HLog.error(TAG, e.toString());
                }
            }
        });
    }

    /**
     * Returns the cached token, rereading SharedPreferences only while the cache is null or empty.
     * After logout this reads back null, and every caller treats null as signed out.
     */
    private String getToken() {
        if(TextUtils.isEmpty(token)) {
            try {
                SharedPreferences sharedPreferences = context.getSharedPreferences(SocialConstants.preferencesName, Context.MODE_PRIVATE);
                // The read is not synchronized with saveToken. Two pool threads may both load it,
                // but both read the same stored value.
                token = sharedPreferences.getString("token", null);
            } catch (Exception ex) {
                ex.printStackTrace();
                HLog.error(TAG, ex.toString());
            }
        }

        return token;
    }
}
