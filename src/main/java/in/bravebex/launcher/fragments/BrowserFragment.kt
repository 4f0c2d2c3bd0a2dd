/*
 * Hosts a sign-in page in a WebView and watches each page start for a redirect to the auth result
 * URL. When that redirect carries a success or error query parameter, loading stops and a
 * non-empty success token is posted on the default EventBus as a SocialRequestEvent. The fragment
 * then backs out. The loading flag, set by the page start and finish callbacks, drives
 * updateProgressViews, which swaps between a progress layout and the WebView. A skip button lets
 * the startup flow move on without signing in.
 */
package `in`.bravebex.launcher.fragments

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import de.greenrobot.event.EventBus
import `in`.bravebex.common.framework.Utilities
import `in`.bravebex.common.utils.HLog
import `in`.bravebex.launchers.base.R
import `in`.bravebex.social.data.SocialConstants
import `in`.bravebex.social.events.SocialRequestEvent

class BrowserFragment : LauncherFragment() {

    companion object {
        private val TAG = BrowserFragment::class.java.simpleName
    }

    /**
     * Holds the last success value. A redirect that carries only error sets it to the empty
     * string.
     */
    private var token: String? = null

    private val eventBus = EventBus.getDefault()

    /**
     * Starts true, so the progress layout shows until the first page finishes.
     */
    private var loading = true

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(view: View) {
        val webView = view.findViewById<View>(R.id.webView) as? WebView

        webView?.apply {
            loadUrl(SocialConstants.getFacebookAuthUrl())

            settings.javaScriptEnabled = true

            webViewClient = object : WebViewClient() {

                // Any finished page clears loading, including the page that follows an ignored
                // result URL.
                override fun onPageFinished(view: WebView?, url: String?) =
                        super.onPageFinished(view, url).also {
                            loading = false
                            updateProgressViews()
                        }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) =
                        super.onPageStarted(view, url, favicon).also {
                            // A null url neither ends the flow nor changes the progress views.
                            if (url != null) {
                                // the query part may carry the token, so it is left out of the log
                                HLog.debug(TAG, "onPageStarted: " + url.substringBefore('?'))
                                if (!TextUtils.isEmpty(url) && url.startsWith(SocialConstants.getAuthResultUrl())) {
                                    HLog.debug(TAG, "onPageStarted 2: " + url.substringBefore('?'))
                                    val finalUrl: String

                                    // drop the fragment before reading the query parameters
                                    val j = url.indexOf('#')
                                    // Everything from the first '#' on is cut. Because the check
                                    // is j > 0, a '#' at index 0 leaves the url unchanged.
                                    finalUrl = if (j > 0) {
                                        url.substring(0, j)
                                    } else {
                                        url
                                    }

                                    val values = Utilities.parseQueryParams(finalUrl)

                                    // Only a redirect carrying success or error ends the flow.
                                    // Other loads of the result URL fall through and show progress
                                    // like any page.
                                    if (values.containsKey("success") || values.containsKey("error")) {

                                        // An error-only redirect yields an empty token, so nothing
                                        // is posted but the fragment still backs out.
                                        token = values["success"] ?: ""

                                        view?.stopLoading()

                                        if (!TextUtils.isEmpty(token))
                                            // Sends request id 0 with a one-entry bundle holding
                                            // the token under the key "token".
                                            eventBus.post(SocialRequestEvent(0, Bundle(1).apply {
                                                putString("token", token)
                                            }))

                                        activity?.onBackPressed()

                                        // Leaves the also block early, so loading stays as it was
                                        // and the progress views are not updated.
                                        return@also
                                    }
                                }

                                loading = true
                                updateProgressViews()
                            }
                        }
            }

            webChromeClient = object : WebChromeClient() {

            }
        }
    }

    /**
     * Does nothing until the fragment's view exists. INVISIBLE keeps the WebView in the layout
     * while the progress layout covers its place.
     */
    private fun updateProgressViews() {
        view?.apply {
            findViewById<View>(R.id.progressLayout)?.visibility = if (loading) View.VISIBLE else View.GONE
            findViewById<View>(R.id.webView)?.visibility = if (loading) View.INVISIBLE else View.VISIBLE
        }
    }

    override fun getLayoutId() = R.layout.fragment_signin_browser

    override fun hasBackButton() = true

    override fun isToolbarVisible() = true

    override fun getTitle() = getString(R.string.signin_browser_title)

    /**
     * Reapplies the current loading state when the fragment becomes visible again.
     */
    override fun onStart() =
            super.onStart().also {
                updateProgressViews()
            }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)
        // Any exception from the startup listener is logged and swallowed, leaving the user on
        // this page.
        view.findViewById<View>(R.id.startup_skip)?.setOnClickListener { view ->
            try {
                getController().showNextStep()
            } catch (e: Exception) {
                e.printStackTrace()
                HLog.error(TAG, e.toString())
            }
        }

        setupWebView(view)
    }
}
