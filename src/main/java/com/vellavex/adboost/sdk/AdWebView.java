/*
 * WebView that renders an AdItem's HTML tag with JavaScript and multiple windows enabled, passing
 * page events to its own AdWebViewClient and to an AdChromeClient. showAd records the item in the
 * package-visible ad field before it starts the load, so code holding this view can tell which ad
 * is on screen.
 */
package com.vellavex.adboost.sdk;

import android.content.Context;
import android.graphics.Color;
import android.webkit.WebView;

class AdWebView extends WebView {
    final ApiClient apiClient;
    final AdWebViewClient webViewClient;
    AdItem ad;

    AdWebView(Context context, ApiClient apiClient) {
        super(context);
        this.apiClient = apiClient;
        this.webViewClient = new AdWebViewClient(this);

        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setSupportMultipleWindows(true);
        this.setWebViewClient(this.webViewClient);
        this.setWebChromeClient(new AdChromeClient(this));
        // the ad's background colour is the AdView's
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    void showAd(AdItem ad) {
        this.ad = ad;
        this.loadDataWithBaseURL(null, ad.getTag(), "text/html", "UTF-8", null);
    }
}
