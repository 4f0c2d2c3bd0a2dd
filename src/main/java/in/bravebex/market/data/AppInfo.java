/*
 * Holds the details of one store app page as GoogleAppExtractor fills it in, with single values
 * set through setters and repeated items appended in document order through add methods. The list
 * getters hand back the live lists, so changes made by a caller show up here.
 */
package in.bravebex.market.data;

import android.text.TextUtils;

import java.util.ArrayList;

public class AppInfo {
    private String title;
    private String coverUrl;
    private String description;
    private String developerUrl;
    private String developerName;
    private String categoryUrl;
    private String categoryName;
    private String videoUrl;
    private String videoImageUrl;

    /**
     * Locale codes in page order, duplicates kept.
     */
    private ArrayList<String> locales = new ArrayList<>();
    private ArrayList<String> whatsNew = new ArrayList<>();
    private ArrayList<ScreenshotItem> screenshots = new ArrayList<>();
    private ArrayList<MetaInfo> metaInfos = new ArrayList<>();

    public AppInfo() {
    }

    public ArrayList<String> getWhatsNew() {
        return whatsNew;
    }

    public void addLocale(String locale) {
        locales.add(locale);
    }

    public void setDeveloper(String developerUrl, String developerName) {
        this.developerUrl = developerUrl;
        this.developerName = developerName;
    }

    public void addScreenshot(String thumbUrl, String url, String description) {
        // A null or empty description is stored as null; any other is trimmed of surrounding
        // whitespace.
        screenshots.add(new ScreenshotItem(thumbUrl, url, TextUtils.isEmpty(description) ? null : description.trim()));
    }

    public ArrayList<ScreenshotItem> getScreenshots() {
        return screenshots;
    }

    public void setCoverUrl(String url) {
        coverUrl = url;
    }

    public void setCategory(String categoryUrl, String categoryName) {
        this.categoryUrl = categoryUrl;
        this.categoryName = categoryName;
    }

    public void addMetaInfo(String title, String itemprop, String value) {
        metaInfos.add(new MetaInfo(title, itemprop, value));
    }

    public ArrayList<MetaInfo> getMetaInfos() {
        return metaInfos;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVideo(String videoImageUrl, String videoUrl) {
        this.videoImageUrl = videoImageUrl;
        this.videoUrl = videoUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void addWhatsNew(String s) {
        whatsNew.add(s);
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the value of the first entry whose itemprop equals the argument, or null when none
     * does. The argument must not be null, and entries with a null itemprop never match.
     */
    public String getMetaValue(final String itemprop) {
        if(metaInfos != null){
            for (MetaInfo metaInfo : metaInfos) {
                if (itemprop.equals(metaInfo.getItemprop())) {
                    return metaInfo.getValue();
                }
            }
        }
        return null;
    }
}
