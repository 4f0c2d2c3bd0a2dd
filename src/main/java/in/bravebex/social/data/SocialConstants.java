/*
 * Holds shared settings for the social data layer and builds the REST endpoint URLs it calls. Most
 * URL methods start from getBaseUrl, append path segments and then add optional query parameters
 * through Android's Uri.Builder, so segments and values are percent-encoded; the two auth
 * endpoints are made by plain string concatenation instead. The paged builders share one rule set:
 * empty strings are left out, page is zero-based going in and one-based going out, and per_page
 * appears only when positive. The mutable noAdult flag is read by addNoAdultHeader, which
 * Tools.openConnection calls for each connection it opens, so changing the flag affects requests
 * opened afterwards.
 */
package in.bravebex.social.data;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import in.bravebex.common.utils.Constants;

import java.util.concurrent.atomic.AtomicInteger;

public final class SocialConstants
{
    /**
     * Resolves to ServiceSocialManager's fully qualified name plus a suffix, i.e.
     * in.bravebex.social.data.ServiceSocialManager_preferences, so the name follows that class if
     * it is renamed or moved to another package.
     */
    public static final String preferencesName = ServiceSocialManager.class.getName() +
            "_preferences";
    /**
     * Process-wide and mutable, defaulting to true; it is read anew on each addNoAdultHeader call,
     * so a change applies only to connections opened after it.
     */
    public static boolean noAdult = true;
    /**
     * Shared counter starting at 1; its atomic operations let threads draw distinct values without
     * extra locking.
     */
    public static final AtomicInteger requestIdCounter = new AtomicInteger(1);
    /**
     * Nine reaction name strings, kept in this fixed order.
     */
    public static final String[] reactionTypes = new String[]{
            "lol",
            "wow",
            "love",
            "scary",
            "cute",
            "win",
            "wtf",
            "sexy",
            "trending"
    };

    /**
     * Delegates to the common Constants so every URL here shares one host; each builder parses
     * this string, so it must be an absolute URL for the appended paths to form a valid address.
     */
    public static String getBaseUrl()
    {
        return Constants.getBaseUrl();
    }

    /**
     * Produces base/users/{userId}, adding fields only when non-empty; for example userId 42 and
     * fields "name" give base/users/42?fields=name. The id is encoded as one segment, so a slash
     * inside it becomes %2F rather than a new path level.
     */
    public static String getUserUrl(String userId, String fields)
    {
        Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon();
        builder.appendPath("users").appendPath(userId);

        if (!TextUtils.isEmpty(fields))
        {
            builder.appendQueryParameter("fields", fields);
        }
        return builder.build().toString();
    }

    /**
     * Concatenated rather than built, so /auth/facebook is appended verbatim to whatever
     * getBaseUrl returns, with no encoding.
     */
    public static String getFacebookAuthUrl()
    {
        return getBaseUrl() + "/auth/facebook";
    }

    /**
     * Lists reactions under base/reactions; the query order is fields, sort, filter, page,
     * per_page, and each appears only if set.
     */
    public static String getReactionsUrl(String sort,
                                         String fields,
                                         String filter,
                                         int page,
                                         int perPage)
    {
        Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon();
        builder.appendPath("reactions");

        if (!TextUtils.isEmpty(fields))
        {
            builder.appendQueryParameter("fields", fields);
        }

        if (!TextUtils.isEmpty(sort))
        {
            builder.appendQueryParameter("sort", sort);
        }

        if (!TextUtils.isEmpty(filter))
        {
            builder.appendQueryParameter("filter", filter);
        }

        // page is zero-based here and one-based in the URL: page 0 sends page=1 and page 2 sends
        // page=3, while a negative page such as -1 leaves the parameter out.
        if (page >= 0)
        {
            builder.appendQueryParameter("page", String.valueOf(page + 1));
        }

        // Zero or negative perPage omits per_page entirely.
        if (perPage > 0)
        {
            builder.appendQueryParameter("per_page", String.valueOf(perPage));
        }
        return builder.build().toString();
    }

    /**
     * Builds base/resources/{resourceId}/comments/timeline with the shared fields, filter and
     * paging rules but no sort parameter.
     */
    public static String getCommentsTimelineUrl(String resourceId,
                                                String fields,
                                                String filter,
                                                int page,
                                                int perPage,
                                                int interval)
    {
        Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon();
        builder.appendPath("resources").appendPath(resourceId);
        builder.appendPath("comments").appendPath("timeline");

        if (!TextUtils.isEmpty(fields))
        {
            builder.appendQueryParameter("fields", fields);
        }

        if (!TextUtils.isEmpty(filter))
        {
            builder.appendQueryParameter("filter", filter);
        }

        if (page >= 0)
        {
            builder.appendQueryParameter("page", String.valueOf(page + 1));
        }

        if (perPage > 0)
        {
            builder.appendQueryParameter("per_page", String.valueOf(perPage));
        }
        // Sent unconditionally, so interval 0 appears as interval=0 and negative values are passed
        // through as written.
        builder.appendQueryParameter("interval", String.valueOf(interval));
        return builder.build().toString();
    }

    /**
     * Concatenated like the Facebook auth URL, so the suffix is appended to the base string as is.
     */
    public static String getAuthResultUrl()
    {
        return getBaseUrl() + "/auth/result";
    }

    /**
     * Searches base/resources; q comes first in the query, followed by the same optional fields,
     * sort, filter and paging parameters as getReactionsUrl.
     */
    public static String getResourcesSearchUrl(String sort,
                                               String fields,
                                               String filter,
                                               int page,
                                               int perPage,
                                               String searchString)
    {
        Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon();
        builder.appendPath("resources");

        // The emptiness test runs before trim, so a whitespace-only search such as "  " still adds
        // q with an empty value, while null or "" adds nothing.
        if (!TextUtils.isEmpty(searchString))
        {
            builder.appendQueryParameter("q", searchString.trim());
        }

        if (!TextUtils.isEmpty(fields))
        {
            builder.appendQueryParameter("fields", fields);
        }

        if (!TextUtils.isEmpty(sort))
        {
            builder.appendQueryParameter("sort", sort);
        }

        if (!TextUtils.isEmpty(filter))
        {
            builder.appendQueryParameter("filter", filter);
        }

        if (page >= 0)
        {
            builder.appendQueryParameter("page", String.valueOf(page + 1));
        }

        if (perPage > 0)
        {
            builder.appendQueryParameter("per_page", String.valueOf(perPage));
        }
        return builder.build().toString();
    }

    /**
     * Builds base/resources/{resourceId}/{extention} with no query; each part is encoded as a
     * single path segment.
     */
    public static String getResourceUrl(String resourceId, String extention)
    {
        Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon();
        builder.appendPath("resources").appendPath(resourceId).appendPath(extention);
        return builder.build().toString();
    }

    /**
     * Builds base/resources/{id}/type/{type}, with no query string.
     */
    public static String getResourceTypeUrl(String id, String type)
    {
        Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon();
        builder.appendPath("resources").appendPath(id).appendPath("type").appendPath(type);
        return builder.build().toString();
    }

    /**
     * Applies the getReactionsUrl parameter rules to base/resources/{id}/summary.
     */
    public static String getResourcesSummaryUrl(String id,
                                                String sort,
                                                String fields,
                                                String filter,
                                                int page,
                                                int perPage)
    {
        Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon();
        builder.appendPath("resources").appendPath(id).appendPath("summary");

        if (!TextUtils.isEmpty(fields))
        {
            builder.appendQueryParameter("fields", fields);
        }

        if (!TextUtils.isEmpty(sort))
        {
            builder.appendQueryParameter("sort", sort);
        }

        if (!TextUtils.isEmpty(filter))
        {
            builder.appendQueryParameter("filter", filter);
        }

        if (page >= 0)
        {
            builder.appendQueryParameter("page", String.valueOf(page + 1));
        }

        if (perPage > 0)
        {
            builder.appendQueryParameter("per_page", String.valueOf(perPage));
        }
        return builder.build().toString();
    }

    /**
     * General form of the resource builders: subpath becomes one encoded segment after the id, so
     * a value like "a/b" is sent as a%2Fb rather than two segments. The query follows the
     * getResourcesSearchUrl order, including trimming of the search string.
     */
    public static String getResourceSubpathUrl(String id,
                                               String subpath,
                                               String sort,
                                               String fields,
                                               String filter,
                                               int page,
                                               int perPage,
                                               String searchString)
    {
        Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon();
        builder.appendPath("resources").appendPath(id).appendPath(subpath);

        if (!TextUtils.isEmpty(searchString))
        {
            builder.appendQueryParameter("q", searchString.trim());
        }

        if (!TextUtils.isEmpty(fields))
        {
            builder.appendQueryParameter("fields", fields);
        }

        if (!TextUtils.isEmpty(sort))
        {
            builder.appendQueryParameter("sort", sort);
        }

        if (!TextUtils.isEmpty(filter))
        {
            builder.appendQueryParameter("filter", filter);
        }

        if (page >= 0)
        {
            builder.appendQueryParameter("page", String.valueOf(page + 1));
        }

        if (perPage > 0)
        {
            builder.appendQueryParameter("per_page", String.valueOf(perPage));
        }
        return builder.build().toString();
    }

    /**
     * Friends of a user at base/users/{id}/friends, using the shared optional parameters and page
     * offset.
     */
    public static String getFriendsUrl(String id,
                                       String sort,
                                       String fields,
                                       String filter,
                                       int page,
                                       int perPage)
    {
        Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon();
        builder.appendPath("users").appendPath(id).appendPath("friends");

        if (!TextUtils.isEmpty(fields))
        {
            builder.appendQueryParameter("fields", fields);
        }

        if (!TextUtils.isEmpty(sort))
        {
            builder.appendQueryParameter("sort", sort);
        }

        if (!TextUtils.isEmpty(filter))
        {
            builder.appendQueryParameter("filter", filter);
        }

        if (page >= 0)
        {
            builder.appendQueryParameter("page", String.valueOf(page + 1));
        }

        if (perPage > 0)
        {
            builder.appendQueryParameter("per_page", String.valueOf(perPage));
        }
        return builder.build().toString();
    }

    /**
     * eventsType selects the path: 0 gives base/events and ignores userId, 1 gives
     * base/users/{userId}/events, 2 gives base/users/{userId}/friend-events.
     */
    public static String getEventsUrl(String userId,
                                      String sort,
                                      String fields,
                                      String filter,
                                      int page,
                                      int perPage,
                                      int eventsType)
    {
        Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon();

        // Any other eventsType appends no segment, so the query is attached directly to the base
        // URL.
        switch (eventsType)
        {
            case 0:
                builder.appendPath("events");
                break;
            case 1:
                builder.appendPath("users").appendPath(userId).appendPath("events");
                break;
            case 2:
                builder.appendPath("users").appendPath(userId).appendPath("friend-events");
                break;
        }

        if (!TextUtils.isEmpty(fields))
        {
            builder.appendQueryParameter("fields", fields);
        }

        if (!TextUtils.isEmpty(sort))
        {
            builder.appendQueryParameter("sort", sort);
        }

        if (!TextUtils.isEmpty(filter))
        {
            builder.appendQueryParameter("filter", filter);
        }

        if (page >= 0)
        {
            builder.appendQueryParameter("page", String.valueOf(page + 1));
        }

        if (perPage > 0)
        {
            builder.appendQueryParameter("per_page", String.valueOf(perPage));
        }
        return builder.build().toString();
    }

    /**
     * Fixed endpoint base/feedbacks/application; it takes no parameters.
     */
    public static String getFeedbackUrl()
    {
        Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon();
        builder.appendPath("feedbacks").appendPath("application");
        return builder.build().toString();
    }

    /**
     * Writes X-No-Adult as "1" or "0" from noAdult into the given Bundle, replacing any earlier
     * value under that key, so headers must not be null. Because Tools.openConnection calls this
     * for every connection, a Bundle passed in by a caller is modified in place.
     */
    public static void addNoAdultHeader(Bundle headers)
    {
        headers.putString("X-No-Adult", noAdult ? "1" : "0");
    }
}
