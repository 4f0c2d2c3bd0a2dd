/*
 * Summary of one app from the search API, used for list results.
 */
package in.bravebex.market.data;

import org.json.JSONObject;

public class ShortAppInfo {
    private String id;
    private String title;
    private String developer;
    private String icon;
    private double score;
    private double rating;
    private boolean free;

    public ShortAppInfo(){

    }

    /**
     * Missing string keys become empty strings and a missing free becomes false. score defaults to
     * 0, but a missing rating becomes NaN, since optDouble without a fallback returns that.
     */
    public ShortAppInfo(JSONObject object) {
        id = object.optString("_id");
        title = object.optString("title");
        developer = object.optString("developer");
        icon = object.optString("icon");
        score = object.optDouble("score", 0D);
        rating = object.optDouble("rating");
        free = object.optBoolean("free");
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public double getScore() {
        return score;
    }
}
