/*
 * Sends the click report for the ad that the client's web view holds when the task runs. Only
 * status 201 counts as success; other codes and I/O errors are logged, never rethrown.
 */
package com.vellavex.adboost.sdk;

import java.io.IOException;

class ClickTrackingTask implements Runnable {
    private final AdWebViewClient client;

    ClickTrackingTask(AdWebViewClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        try {
            HttpResponse response = new ClickApi(this.client.webView.apiClient).sendClick(this.client.webView.ad.getId());
            if (response.getStatusCode() != 201) {
                Logger.logErrorMessage(String.format("api click: error response: %d %s",
                        response.getStatusCode(), response.getBody()));
            }
        } catch (IOException e) {
            Logger.logError("api click: got exception:" + e.getMessage(), e);
        }
    }
}
