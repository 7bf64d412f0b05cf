// Stand-in for the web view library (written from its callers in this project, not the real one):
// it hands its work to Android's own android.webkit.WebView.
package com.amazon.android.webkit;

import android.webkit.SslErrorHandler;

/** Answers the WebView's SSL error. */
public class AmazonSslErrorHandler {
    private final SslErrorHandler mHandler;

    AmazonSslErrorHandler(SslErrorHandler handler) {
        mHandler = handler;
    }

    public void cancel() {
        mHandler.cancel();
    }
}
