/*
 * Keeps the WebView on its current page and reloads it once after loading whenever pageState.flag
 * is set.
 */
package app.map;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class PageReloadClient extends WebViewClient {
    public MapDialogs pageState;
    public WebView webView;

    @Override // android.webkit.WebViewClient
    public boolean shouldOverrideUrlLoading(WebView w, String url) {
        // Returning true cancels every navigation, since nothing here loads the URL.
        return true;
    }

    @Override // android.webkit.WebViewClient
    public void onPageFinished(WebView w, String url) {
        try {
            if (this.pageState.flag) {
                this.webView.reload();
            }
            // Cleared right away, so the reload's own finish event does not reload again.
            this.pageState.flag = false;
        } catch (Exception e) {
        }
    }

    public PageReloadClient(WebView w, MapDialogs state) {
        this.webView = w;
        this.pageState = state;
    }
}
