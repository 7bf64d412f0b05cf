// Stand-in for the web view library (written from its callers in this project, not the real one):
// it hands its work to Android's own android.webkit.WebView.
package com.amazon.android.webkit;

import android.net.http.SslError;

/** Told of page events; by default it does nothing, and an SSL error is cancelled. */
public class AmazonWebViewClient {
    public void onPageFinished(AmazonWebView view, String url) {
    }

    public void onReceivedSslError(AmazonWebView view, AmazonSslErrorHandler handler, SslError error) {
        handler.cancel();
    }

    public void onReceivedError(AmazonWebView view, int errorCode, String description, String failingUrl) {
    }
}
