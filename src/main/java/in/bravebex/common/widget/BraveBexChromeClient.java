/*
 * Reports page loads and hands page script dialogs to the app. Each received title counts as a
 * page load: it goes to the listener given to the constructor and is posted as a
 * BrowserResultEvent with action 1 on the default EventBus. JavaScript alert and confirm dialogs
 * become events whenever some subscriber exists for them. Console, new-window and custom-view
 * callbacks are only logged before the WebChromeClient defaults run, and the media player
 * callbacks only log.
 */
package in.bravebex.common.widget;

import android.media.MediaPlayer;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import de.greenrobot.event.EventBus;

import in.bravebex.common.components.IWebBrowserPageListener;
import in.bravebex.common.events.BrowserResultEvent;
import in.bravebex.common.events.JSAlertEvent;
import in.bravebex.common.events.JSConfirmEvent;
import in.bravebex.common.utils.HLog;

public class BraveBexChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    private IWebBrowserPageListener pageListener;
    /**
     * Used for the dialog hand-off; onReceivedTitle calls EventBus.getDefault() directly, which is
     * the same default bus this field holds.
     */
    protected EventBus eventBus = EventBus.getDefault();

    public BraveBexChromeClient(IWebBrowserPageListener listener) {
        pageListener = listener;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        // The listener may be null, as it is for the client built in CustomWebView.initialize;
        // then only the event is posted.
        if (pageListener != null) {
            pageListener.onPageLoaded(view.getUrl());
        }
        // action 1: page loaded
        EventBus.getDefault().post(new BrowserResultEvent(1, view.getUrl()));
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        HLog.debug(this.getClass().getCanonicalName(), consoleMessage.toString());
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
        HLog.debug("onCreateWindow", view.getClass().toString());
        return super.onCreateWindow(view, dialog, userGesture, resultMsg);
    }

    @Override
    public void onHideCustomView() {
        HLog.debug("onHideCustomView", "some");
        super.onHideCustomView();
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        HLog.debug("onShowCustomView", view.getClass().toString());
        super.onShowCustomView(view, callback);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Returning true tells WebView the dialog is handled here, so the subscriber owns the
        // JsResult and must confirm or cancel it before the page script resumes; with no
        // subscriber the default WebView dialog is used.
        if (eventBus.hasSubscriberForEvent(JSAlertEvent.class)) {
            eventBus.post(new JSAlertEvent(url, message, result));
            return true;
        }
        return super.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // The subscriber's confirm or cancel on the JsResult becomes the true or false that the
        // page's confirm() call returns.
        if (eventBus.hasSubscriberForEvent(JSConfirmEvent.class)) {
            eventBus.post(new JSConfirmEvent(url, message, result));
            return true;
        }
        return super.onJsConfirm(view, url, message, result);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        HLog.debug(this.getClass().getCanonicalName(), "onCompletion");
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        HLog.debug(this.getClass().getCanonicalName(), "onPrepared");
    }
}
