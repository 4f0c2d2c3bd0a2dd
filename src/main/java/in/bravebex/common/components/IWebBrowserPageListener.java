/*
 * Callback that receives the URL of a page once it has loaded.
 */
package in.bravebex.common.components;

public interface IWebBrowserPageListener {
    void onPageLoaded(String url);
}
