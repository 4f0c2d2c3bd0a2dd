package in.bravebex.common.widget;

import android.webkit.JavascriptInterface;

import de.greenrobot.event.EventBus;

import in.bravebex.common.events.BrowserResultEvent;
import in.bravebex.common.framework.IEmptyAction;
import in.bravebex.common.utils.HLog;

public class JSInterface {

    IEmptyAction action;

    public void setAction(IEmptyAction act) {
        action = act;
    }

    /** Called from the page script when an input field gains focus or is clicked. */
    @JavascriptInterface
    public void onInputFocus() {
        HLog.debug("JSInterface", "onInputFocus");
        try {
            // action 2: input focused
            EventBus.getDefault().post(new BrowserResultEvent(2));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (action != null) {
            action.execute();
        }
    }
}
