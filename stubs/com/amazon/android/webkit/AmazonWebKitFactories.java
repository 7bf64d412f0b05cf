// Stand-in for the web view library (written from its callers in this project, not the real one):
// it hands its work to Android's own android.webkit.WebView.
package com.amazon.android.webkit;

/** Gives the one factory. */
public final class AmazonWebKitFactories {
    private static final AmazonWebKitFactory DEFAULT = new AmazonWebKitFactory();

    private AmazonWebKitFactories() {
    }

    public static AmazonWebKitFactory getDefaultFactory() {
        return DEFAULT;
    }
}
