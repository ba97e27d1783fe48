/*
 * Wraps SpotLoader.fetchFallbackAds as a Runnable so it can run on its own thread during
 * SpotLoader's construction.
 */
package com.vellavex.adboost.sdk;

class FallbackFetchTask implements Runnable {
    private final SpotLoader loader;

    FallbackFetchTask(SpotLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        this.loader.fetchFallbackAds();
    }
}
