/*
 * Links page input fields to native code and forwards page-load callbacks. After each page
 * finishes, it injects a script that every two seconds attaches focus and click handlers to inputs
 * not yet marked; each handler stores its element in window.__cashedFocusedInput and calls
 * AndroidBraveBex.onInputFocus(). setFocusedInputText later writes text into that stored element,
 * blurs it and clears the reference. Load callbacks reach an optional delegate first, and a
 * delegate, when set, alone decides URL overriding.
 */
package in.bravebex.common.widget;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import in.bravebex.common.utils.HLog;

public class JSWebClient extends WebViewClient {

    public void setFocusedInputText(WebView webView, String text) {
        // If no input is stored, the script only clears the reference and the text is dropped.
        webView.loadUrl("javascript:(function(){" +
                "  if(window.__cashedFocusedInput != null) {" +
                "    window.__cashedFocusedInput.value = '"+escapeForJsString(text)+"';" +
                "    if(window.__cashedFocusedInput.blur) window.__cashedFocusedInput.blur();" +
                "  };" +
                "  window.__cashedFocusedInput = null;" +
                "})();");
    }

    // Escapes text for use inside a single-quoted JavaScript string literal.
    private static String escapeForJsString(String text) {
        if (text == null) {
            return "";
        }
        // Backslashes are escaped first so those added by later replacements are not doubled; a'b
        // becomes a\'b, and line breaks, including U+2028 and U+2029, would otherwise end the
        // literal.
        return text.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    private WebViewClient delegate = null;

    public void setDelegate(WebViewClient externalWebClient) {
        delegate = externalWebClient;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The delegate hears of the finished page before the script is injected.
        if (delegate != null) {
            delegate.onPageFinished(view, url);
        }

        super.onPageFinished(view, url);
        HLog.debug("JSWebClient", "loadUrl");
        // The full-drive attribute marks handled inputs so the poll never attaches handlers twice,
        // while polling still catches inputs added after the load.
        view.loadUrl("javascript:(function(){" +
                "function addEvents(inputs) {" +
                "    for(var i = 0; i < inputs.length; i++) {" +
                "        var input = inputs[i];" +
                "        input.addEventListener(\"focus\", function(){" +
                "               window.__cashedFocusedInput = this;" +
                "               AndroidBraveBex.onInputFocus();" +
                "        });" +
                "        input.addEventListener(\"click\", function(){" +
                "               window.__cashedFocusedInput = this;" +
                "               AndroidBraveBex.onInputFocus();" +
                "        });" +
                "        input.setAttribute(\"full-drive\", true);" +
                "    }" +
                "};" +
                "setInterval(function(){" +
                "    var inputs = document.querySelectorAll(\"input:not([full-drive=true])\");" +
                "    addEvents(inputs);" +
                "}, 2000);" +
                "})();");
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (delegate != null) {
            delegate.onPageStarted(view, url, favicon);
        }
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A delegate's answer is returned as is, and the default handling is skipped.
        if (delegate != null) {
            return delegate.shouldOverrideUrlLoading(view, url);
        }
        return super.shouldOverrideUrlLoading(view, url);
    }
}
