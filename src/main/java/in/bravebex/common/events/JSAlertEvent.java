package in.bravebex.common.events;

import android.webkit.JsResult;

/** A page's JavaScript alert, to be answered through its result. */
public class JSAlertEvent {
    private final String url;
    private final String message;
    private final JsResult result;

    public JSAlertEvent(String url, String message, JsResult result) {
        this.url = url;
        this.message = message;
        this.result = result;
    }
}
