// Stand-in for the web view library (written from its callers in this project, not the real one):
// it hands its work to Android's own android.webkit.WebView.
package com.amazon.android.webkit;

import android.content.Context;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/** A view holding an android.webkit.WebView, whose events it hands to its clients with itself. */
public class AmazonWebView extends FrameLayout {
    private final WebView mWebView;
    private final AmazonWebSettings mSettings;

    public AmazonWebView(Context context) {
        this(context, null);
    }

    public AmazonWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWebView = new WebView(context);
        mSettings = new AmazonWebSettings(mWebView.getSettings());
        addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    public void addJavascriptInterface(Object object, String name) {
        mWebView.addJavascriptInterface(object, name);
    }

    public void onResume() {
        mWebView.onResume();
    }

    public void onPause() {
        mWebView.onPause();
    }

    public void resumeTimers() {
        mWebView.resumeTimers();
    }

    public void pauseTimers() {
        mWebView.pauseTimers();
    }

    public void destroy() {
        mWebView.destroy();
    }

    public AmazonWebSettings getSettings() {
        return mSettings;
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        mWebView.setBackgroundColor(color);
    }

    public void setWebChromeClient(final AmazonWebChromeClient client) {
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                client.onCloseWindow(AmazonWebView.this);
            }

            @Override
            public void onShowCustomView(View view, final CustomViewCallback callback) {
                client.onShowCustomView(view, callback::onCustomViewHidden);
            }

            @Override
            public void onHideCustomView() {
                client.onHideCustomView();
            }
        });
    }

    public void setWebViewClient(final AmazonWebViewClient client) {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                client.onPageFinished(AmazonWebView.this, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                client.onReceivedSslError(AmazonWebView.this, new AmazonSslErrorHandler(handler), error);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                client.onReceivedError(AmazonWebView.this, errorCode, description, failingUrl);
            }
        });
    }
}
