/*
 * Turns the HTML of a store app details page into an AppInfo using Jsoup CSS selectors.
 * parseAppInfo parses the document once and hands the head, or one section of the body, to each
 * private extractor in turn. It reads locales first, then cover, title and developer from the
 * details block, then screenshots and trailer, description, recent changes and every metadata
 * section. Each extractor only sets or appends fields on the shared AppInfo and skips elements it
 * cannot find. resolveUrl turns scheme-relative and path-relative links into absolute ones.
 */
package in.bravebex.market.data;

import android.text.TextUtils;

import in.bravebex.common.utils.Constants;
import in.bravebex.common.utils.HLog;

import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GoogleAppExtractor {
    private static final String LOG_TAG = GoogleAppExtractor.class.getSimpleName();

    /**
     * Returns null only for a null or empty body. Otherwise it returns an AppInfo even if an
     * exception stops parsing partway; that object then holds whatever the extractors set before
     * the failure.
     */
    public static AppInfo parseAppInfo(String responseBody) {
        if(TextUtils.isEmpty(responseBody)) {
            return null;
        }
        HLog.debug(LOG_TAG, "parse description");
        final AppInfo res = new AppInfo();

        try {
            final Document doc = Jsoup.parse(responseBody);

            final Element head = doc.head();
            extractLocales(res, head);

            final Element body = doc.body();

            // The three details extractors need this block, so all three are skipped when it is
            // missing; the later sections are looked up independently of it.
            Element detailsInfo = body.select("div.details-info").first();
            if(detailsInfo != null){
                extractCover(res, detailsInfo);
                extractTitle(res, detailsInfo);
                extractDeveloperInfo(res, detailsInfo);
            }

            Element screenshots = body.select("div.details-section.screenshots").first();
            extractScreenshots(res, screenshots);

            Element descriptionSection = body.select("div.details-section.description").first();
            extractDescription(res, descriptionSection);

            Element whatsnewSection = body.select("div.details-section.whatsnew").first();
            extractWhatsNew(res, whatsnewSection);

            // Unlike the single sections above, every metadata section is visited, and its entries
            // are appended in page order.
            Elements metadataSection = body.select("div.details-section.metadata");

            for(Element section : metadataSection) {
                extractMetaInfos(res, section);
            }

        } catch (Exception e){
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Adds one MetaInfo per div.meta-info: the title text, the itemprop attribute of the content
     * div, and that div's inner HTML, so markup such as links is kept. A missing title or content
     * div gives null for its fields. A content div without itemprop gives an empty string, because
     * Jsoup's attr returns that for absent attributes.
     */
    private static void extractMetaInfos(AppInfo res, Element section) {
        HLog.debug(LOG_TAG, "extractAdditionalInformation");
        if(section != null){
            Elements metaInfos = section.select("div.meta-info");
            for(Element metaInfo : metaInfos){
                HLog.debug(LOG_TAG, "extractMetaInfo: " + metaInfo.text());

                Element title = metaInfo.select("div.title").first();
                Element content = metaInfo.select("div.content").first();

                res.addMetaInfo(title == null ? null : title.text(),
                        content == null ? null : content.attr("itemprop"),
                        content == null ? null : content.html());
            }
        }
    }

    private static String resolveUrl(String url) {
        if(TextUtils.isEmpty(url)) {
            return null;
        } else if(url.startsWith("//")){
            return "http:" + url;
        } else if(url.startsWith("/")){
            return Constants.getStoreUrl() + url;
        }
        return url;
    }

    /**
     * Adds one entry per div.recent-change, as plain text without markup.
     */
    private static void extractWhatsNew(final AppInfo res, final Element section) {
        HLog.debug(LOG_TAG, "extractWhatsnew");
        if(section != null){
            Elements whatsNew = section.select("div.recent-change");
            for(Element change : whatsNew){
                HLog.debug(LOG_TAG, "extractWhatsnew: " + change.text());
                res.addWhatsNew(change.text());
            }
        }
    }

    private static void extractDescription(final AppInfo res, final Element section) {
        HLog.debug(LOG_TAG, "extractDescription");
        if(section != null) {
            final Element divDescription = section.select("div.text-body").first();
            if (divDescription != null) {
                // Hidden divs are removed from the parsed tree before the HTML is read, so only
                // visible content is stored. The match is a substring test on the style attribute.
                final Elements hiddenDivs = divDescription.select("div[style*=display:none]");
                for (Element hiddenDiv : hiddenDivs) {
                    hiddenDiv.remove();
                }

                HLog.debug(LOG_TAG, "extractDescription: " + divDescription.html());
                // The stored description is inner HTML, not plain text.
                res.setDescription(divDescription.html());
            }
        }
    }

    private static void extractScreenshots(final AppInfo res, final Element section) {
        HLog.debug(LOG_TAG, "extractScreenshots");
        if(section != null) {
            final HashMap<String, Element> hdScreenshots = new HashMap<>();
            // full screenshots are mapped by their expand target to pair them with the thumbnails
            final Elements screenshots = section.select("img.full-screenshot");
            HLog.debug(LOG_TAG, "extractScreenshots, screenshots: " + screenshots.size());
            for (Element image : screenshots) {
                hdScreenshots.put(image.attr("data-expand-target"), image);
            }
            final Elements thumbnails = section.select("img.screenshot");
            HLog.debug(LOG_TAG, "extractScreenshots, thumbnails: " + thumbnails.size());
            // Each thumbnail is paired with the full image whose target equals its data-expand-to
            // value. The full image's title is preferred as the description, with the thumbnail's
            // own title as fallback. A thumbnail with no match is still added, with a null
            // full-size URL.
            for (Element image : thumbnails) {
                final String target = image.attr("data-expand-to");
                final Element hdImage = hdScreenshots.get(target);
                final String url = hdImage == null ? null : resolveUrl(hdImage.attr("src"));
                String description = hdImage == null ? null : hdImage.attr("title");
                if (TextUtils.isEmpty(description)) {
                    description = image.attr("title");
                }
                res.addScreenshot(resolveUrl(image.attr("src")), url, description);

                // Removing the pair means a second thumbnail pointing at the same target gets no
                // full image.
                hdScreenshots.remove(target);
            }

            Element trailerSpan = section.select("span.details-trailer").first();

            // A trailer is recorded only when the section has both the trailer span and an element
            // carrying data-video-url. The preview image is optional, and the video URL is stored
            // without resolveUrl.
            if (trailerSpan != null) {
                Element trailerImg = section.select("img.video-image").first();
                Element trailerVideo = section.select("span[data-video-url]").first();

                if (trailerVideo != null) {
                    String videoImage = trailerImg == null ? null : resolveUrl(trailerImg.attr("src"));
                    res.setVideo(videoImage, trailerVideo.attr("data-video-url"));
                }
            }
        }
    }

    /**
     * Author and category are looked up independently inside the info containers, so a page with
     * only one of them still sets that one. The developer link must carry both the
     * document-subtitle and primary classes.
     */
    private static void extractDeveloperInfo(AppInfo res, Element detailsInfo) {
        Elements developerDivs = detailsInfo.select("div.info-container");

        if(!developerDivs.isEmpty()) {
            Elements authorElems = developerDivs.select("div[itemprop*=author]");
            if (!authorElems.isEmpty()) {
                Element authorElem = authorElems.first();
                Element aDeveloperInfo;

                if (authorElem != null) {
                    aDeveloperInfo = authorElem.select("a.document-subtitle.primary").first();
                    if (aDeveloperInfo != null) {
                        res.setDeveloper(resolveUrl(aDeveloperInfo.attr("href")), aDeveloperInfo.text());
                    }
                }
            }

            Element categoryElem = developerDivs.select("a.document-subtitle.category").first();
            if (categoryElem != null) {
                res.setCategory(resolveUrl(categoryElem.attr("href")), categoryElem.text());
            }
        }
    }

    private static void extractTitle(final AppInfo res, final Element detailsInfo) {
        final Element title = detailsInfo.select("div.id-app-title").first();
        if(title != null) {
            res.setTitle(title.text());
        }
    }

    private static void extractCover(final AppInfo res, final Element detailsInfo) {
        Element coverContainer = detailsInfo.select("div.cover-container").first();
        if (coverContainer != null) {
            Element coverImg = coverContainer.select("img.cover-image").first();

            if(coverImg != null) {
                String src =  coverImg.attr("src");
                // An empty src leaves coverUrl untouched.
                if (!TextUtils.isEmpty(src)) {
                    res.setCoverUrl(resolveUrl(src));
                }
            }
        }
    }

    /**
     * Each head link with an hreflang attribute adds its value, in page order and without removing
     * duplicates.
     */
    private static void extractLocales(final AppInfo res, final Element head) {
        final Elements hrefLangs = head.select("link[hreflang]");
        for(Element link : hrefLangs) {
            res.addLocale(link.attr("hreflang"));
        }
    }
}
