/*
 * Delivers a fetched ad on the handler's thread, but only if onPause did not cancel its thread
 * between the end of the fetch and this task running.
 */
package com.vellavex.adboost.sdk;

class FetchResultTask implements Runnable {
    private final AdFetchThread fetchThread;
    private final AdItem ad;

    FetchResultTask(AdFetchThread thread, AdItem ad) {
        this.fetchThread = thread;
        this.ad = ad;
    }

    @Override
    public void run() {
        if (!this.fetchThread.cancelled) {
            this.fetchThread.adView.onFetch(ad);
        }
    }
}
