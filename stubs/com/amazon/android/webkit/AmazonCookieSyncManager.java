// Stand-in for the web view library (written from its callers in this project, not the real one):
// it hands its work to Android's own android.webkit.WebView.
package com.amazon.android.webkit;

import android.content.Context;
import android.webkit.CookieManager;

/** Android's CookieManager keeps cookies in step by itself; stopping writes them out. */
public class AmazonCookieSyncManager {
    private static AmazonCookieSyncManager sInstance;

    public static synchronized AmazonCookieSyncManager initialize(Context context) {
        if (sInstance == null) {
            sInstance = new AmazonCookieSyncManager();
        }
        return sInstance;
    }

    public static synchronized AmazonCookieSyncManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("initialize() first");
        }
        return sInstance;
    }

    public void startSync() {
    }

    public void stopSync() {
        CookieManager.getInstance().flush();
    }
}
