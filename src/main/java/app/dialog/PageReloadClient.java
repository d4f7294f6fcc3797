/*
 * Keeps link navigation inside one WebView and, when the shared DialogManager is marked busy,
 * reloads the page once after it finishes.
 */
package app.dialog;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class PageReloadClient extends WebViewClient {
  public DialogManager state;
  public WebView webView;

  public PageReloadClient(WebView webView, DialogManager state) {
    this.webView = webView;
    this.state = state;
  }


  @Override
  public void onPageFinished(WebView webView, String url) {
    try {
      if (state.busy) {
        // reload the page once more when requested.
        this.webView.reload();
      }
      // Clearing busy after the reload request stops the reload's own finish from reloading again.
      state.busy = false;
    } catch (Exception e1) {
    }
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView aView, String aUrl) {
    aView.loadUrl(aUrl);
    return true;
  }
}
