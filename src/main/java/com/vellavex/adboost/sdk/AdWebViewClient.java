/*
 * Intercepts every link the ad tries to load. It sends a click report on a background thread and
 * opens the URL in an external activity, so the ad's web view stays on the ad.
 */
package com.vellavex.adboost.sdk;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class AdWebViewClient extends WebViewClient {
    final AdWebView webView;

    AdWebViewClient(AdWebView view) {
        super();
        this.webView = view;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.logInfo("shouldOverrideUrlLoading: " + url);

        // The report makes a network request, so it runs on its own thread rather than the main
        // thread that runs this callback.
        new Thread(new ClickTrackingTask(this)).start();

        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets the activity start from a context that may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            this.webView.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.logError("shouldOverrideUrlLoading: got exception:", e);
        }

        // true stops the WebView from loading the URL itself.
        return true;
    }
}
