// Stand-in for the web view library (written from its callers in this project, not the real one):
// it hands its work to Android's own android.webkit.WebView.
package com.amazon.android.webkit;

import android.webkit.WebSettings;

/** The WebView's settings; the app-cache ones, which WebSettings no longer has, are kept here. */
public class AmazonWebSettings {
    private final WebSettings mSettings;
    private String mAppCachePath;
    private long mAppCacheMaxSize;
    private boolean mAppCacheEnabled;

    AmazonWebSettings(WebSettings settings) {
        mSettings = settings;
    }

    public void setJavaScriptEnabled(boolean enabled) {
        mSettings.setJavaScriptEnabled(enabled);
    }

    public void setDomStorageEnabled(boolean enabled) {
        mSettings.setDomStorageEnabled(enabled);
    }

    public void setBuiltInZoomControls(boolean enabled) {
        mSettings.setBuiltInZoomControls(enabled);
    }

    public void setDisplayZoomControls(boolean enabled) {
        mSettings.setDisplayZoomControls(enabled);
    }

    public void setTextZoom(int textZoom) {
        mSettings.setTextZoom(textZoom);
    }

    public void setMediaPlaybackRequiresUserGesture(boolean required) {
        mSettings.setMediaPlaybackRequiresUserGesture(required);
    }

    public void setAllowFileAccessFromFileURLs(boolean allow) {
        mSettings.setAllowFileAccessFromFileURLs(allow);
    }

    public void setAllowUniversalAccessFromFileURLs(boolean allow) {
        mSettings.setAllowUniversalAccessFromFileURLs(allow);
    }

    public void setAppCachePath(String path) {
        mAppCachePath = path;
    }

    public void setAppCacheMaxSize(long maxSize) {
        mAppCacheMaxSize = maxSize;
    }

    public void setAppCacheEnabled(boolean enabled) {
        mAppCacheEnabled = enabled;
    }
}
