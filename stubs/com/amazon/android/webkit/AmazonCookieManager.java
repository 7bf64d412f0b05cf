// Stand-in for the web view library (written from its callers in this project, not the real one):
// it hands its work to Android's own android.webkit.WebView.
package com.amazon.android.webkit;

import android.webkit.CookieManager;

/** Android's CookieManager. */
public class AmazonCookieManager {
    private static final AmazonCookieManager INSTANCE = new AmazonCookieManager();

    public static AmazonCookieManager getInstance() {
        return INSTANCE;
    }

    public void setAcceptCookie(boolean accept) {
        CookieManager.getInstance().setAcceptCookie(accept);
    }
}
