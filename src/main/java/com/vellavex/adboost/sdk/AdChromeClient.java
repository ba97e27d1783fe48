/*
 * Supplies the new window when content inside the ad asks for one. A fresh WebView with JavaScript
 * enabled is handed back through the transport message, and it shares the ad's WebViewClient, so
 * links in the new window are handled the same way as links in the ad.
 */
package com.vellavex.adboost.sdk;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class AdChromeClient extends WebChromeClient {
    private final AdWebView webView;

    AdChromeClient(AdWebView adWebView) {
        super();
        this.webView = adWebView;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        Logger.logInfo("onCreateWindow");

        WebView newView = new WebView(this.webView.getContext());
        newView.getSettings().setJavaScriptEnabled(true);
        newView.setWebViewClient(this.webView.webViewClient);
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newView);
        resultMsg.sendToTarget();

        // Returning true tells WebView that the window was supplied through resultMsg.
        return true;
    }
}
