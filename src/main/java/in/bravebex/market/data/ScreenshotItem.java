/*
 * Holds a screenshot's two URLs and its description in final fields set once by the constructor;
 * the two URLs are read back through getters.
 */
package in.bravebex.market.data;

public class ScreenshotItem {
    private final String url;
    private final String fullUrl;
    private final String description;

    public ScreenshotItem(String url, String fullUrl, String description) {
        this.url = url;
        this.fullUrl = fullUrl;
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public String getFullUrl() {
        return fullUrl;
    }
}
