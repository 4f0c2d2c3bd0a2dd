package in.bravebex.common.events;

import android.webkit.JsResult;

/** A page's JavaScript confirm, to be answered through its result. */
public class JSConfirmEvent {
    private final String url;
    private final String message;
    private final JsResult result;

    public JSConfirmEvent(String url, String message, JsResult result) {
        this.url = url;
        this.message = message;
        this.result = result;
    }
}
