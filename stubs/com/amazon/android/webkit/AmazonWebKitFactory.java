// Stand-in for the web view library (written from its callers in this project, not the real one):
// it hands its work to Android's own android.webkit.WebView.
package com.amazon.android.webkit;

import android.content.Context;

import java.util.List;

/** Sets up the web engine; Android's WebView needs no set-up. */
public class AmazonWebKitFactory {
    /** Android's WebView runs in the app's own process. */
    public boolean isRenderProcess(Context context) {
        return false;
    }

    /** The engine switches are Android WebView's own choices, so they are not applied. */
    public void initialize(Context context, List<String> engineSwitches) {
    }

    /** The view is usable as made. */
    public void initializeWebView(AmazonWebView webView, int flags, boolean privateBrowsing,
            String extras) {
    }
}
