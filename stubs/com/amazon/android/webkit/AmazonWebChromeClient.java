// Stand-in for the web view library (written from its callers in this project, not the real one):
// it hands its work to Android's own android.webkit.WebView.
package com.amazon.android.webkit;

import android.view.View;

/** Told of window and full-screen events. */
public class AmazonWebChromeClient {
    /** Tells the page its full-screen view was hidden. */
    public interface CustomViewCallback {
        void onCustomViewHidden();
    }

    public void onCloseWindow(AmazonWebView window) {
    }

    public void onShowCustomView(View view, CustomViewCallback callback) {
    }

    public void onHideCustomView() {
    }
}
