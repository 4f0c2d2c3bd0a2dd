/*
 * Immutable record of one metadata row from an app page: its label, its itemprop key and its value
 * HTML.
 */
package in.bravebex.market.data;

import java.util.Locale;

public class MetaInfo {
    private final String itemprop;
    private final String value;
    private final String title;

    public MetaInfo(String title, String itemprop, String value) {
        this.itemprop = itemprop;
        this.value = value;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getItemprop() {
        return itemprop;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Renders as <b>title</b> [itemprop]: value; null fields print as null.
        return String.format(Locale.ENGLISH, "<b>%s</b> [%s]: %s", title, itemprop, value);
    }
}
