/*
 * AdView.onFetch posts this with a delay; when it runs on the handler's thread, it starts the next
 * fetch.
 */
package com.vellavex.adboost.sdk;

class AdRefreshTask implements Runnable {
    private final AdView adView;

    AdRefreshTask(AdView adView) {
        this.adView = adView;
    }

    @Override
    public void run() {
        this.adView.onRefresh();
    }
}
