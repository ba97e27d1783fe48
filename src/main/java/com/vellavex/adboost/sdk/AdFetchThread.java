/*
 * Runs one ad selection off the main thread and posts the result back through the view's handler.
 * The cancel flag lets a paused view ignore a result that arrives later.
 */
package com.vellavex.adboost.sdk;

class AdFetchThread extends Thread {
    final AdView adView;
    boolean cancelled = false;

    AdFetchThread(AdView adView) {
        super();
        this.adView = adView;
    }

    public void cancel() {
        this.cancelled = true;
    }

    @Override
    public void run() {
        AdItem ad = this.adView.spotLoader.selectAd();
        // A null ad posts nothing, so no refresh is scheduled from this fetch.
        if (ad != null) {
            this.adView.handler.post(new FetchResultTask(this, ad));
        }
    }
}
