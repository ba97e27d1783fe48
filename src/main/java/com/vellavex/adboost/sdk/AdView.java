/*
 * A FrameLayout that hosts an ad in an AdWebView and refreshes it on a cycle. In layout editors,
 * construction draws a gray placeholder; otherwise it builds the config, API client, SpotLoader,
 * web view and handler. An AdFetchThread asks SpotLoader for an ad, and the result is posted to
 * the handler. onFetch then shows the ad and schedules an AdRefreshTask, which starts the next
 * fetch after the ad's refresh duration. The constructors start no fetch, so the host must call
 * onResume to begin and onPause or onDestroy to stop.
 */
package com.vellavex.adboost.sdk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private AdWebView webView;
    /**
     * Package-visible so AdFetchThread can call selectAd from its worker thread.
     */
    SpotLoader spotLoader;
    private AdFetchThread fetchThread;
    /**
     * Bound to the looper of the thread that built the view. Fetch results and refresh tasks are
     * posted here, so web view updates run on that thread.
     */
    Handler handler;

    public AdView(Context context, int spotId, AdSize size) {
        super(context);

        this.loadAd(spotId, size);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedAttrs = context.obtainStyledAttributes(attrs, R.styleable.adboost);
        // -1 means the attribute is absent; initAd rejects it, while the placeholder shows
        // "unknown".
        int spotId = typedAttrs.getInt(R.styleable.adboost_spot_id, -1);
        int adSizeValue = typedAttrs.getInt(R.styleable.adboost_size, -1);

        AdSize size = null;
        // Values 1 to 3 pick the standard sizes; any other value, including the missing -1, leaves
        // size null.
        switch(adSizeValue) {
            case 1:
                size = AdSize.BANNER;
                break;
            case 2:
                size = AdSize.LARGE_BANNER;
                break;
            case 3:
                size = AdSize.MEDIUM_RECTANGLE;
                break;
        }

        this.loadAd(spotId, size);
        typedAttrs.recycle();
    }

    private void startFetchThread() {
        // A new thread is made for each fetch. The field keeps only the latest one, and that is
        // the one onPause cancels.
        this.fetchThread = new AdFetchThread(this);
        this.fetchThread.start();
    }

    private void loadAd(int spotId, AdSize size) {
        // isInEditMode is true in layout previews, where no config, network client or handler is
        // set up.
        if (this.isInEditMode()) {
            this.showEditModePlaceholder(spotId, size);
        } else {
            this.initAd(spotId, size);
        }
    }

    /**
     * Called on the handler's thread through FetchResultTask.
     */
    final void onFetch(AdItem ad) {
        Logger.logInfo("onFetch(): " + this.hashCode());

        webView.showAd(ad);

        // The color comes without a leading '#', so "ff0000" becomes "#ff0000" for parseColor; an
        // empty value gives a transparent background.
        if (ad.getBgColor().isEmpty()) {
            this.setBackgroundColor(Color.TRANSPARENT);
        } else {
            this.setBackgroundColor(Color.parseColor("#" + ad.getBgColor()));
        }

        // refresh duration is given in seconds
        if (ad.getRefreshDuration() > 0) {
            Logger.logInfo(String.format("post refresh message: %d[s]", ad.getRefreshDuration()));
            // A duration of 30 posts the refresh 30000 ms later. Zero or a negative value
            // schedules nothing, so the ad stays until the next onResume.
            handler.postDelayed(new AdRefreshTask(this), ad.getRefreshDuration() * 1000);
        }
    }

    final void onRefresh() {
        Logger.logInfo("onRefresh(): " + this.hashCode());
        this.startFetchThread();
    }

    private void showEditModePlaceholder(int spotId, AdSize size) {
        TextView placeholder = new TextView(this.getContext());
        placeholder.setBackgroundColor(Color.GRAY);
        placeholder.setGravity(Gravity.CENTER);
        if (spotId == -1) {
            placeholder.setText("spot_id: unknown");
        } else {
            placeholder.setText(String.format("spot_id: %d", spotId));
        }

        if (size == null) {
            // The preview falls back to banner size so it always has dimensions.
            size = AdSize.BANNER;
        }

        LayoutParams params = new LayoutParams(
                size.getWidthInPixels(this.getContext()),
                size.getHeightInPixels(this.getContext()));
        params.gravity = Gravity.CENTER;
        this.addView(placeholder, params);
    }

    private void initAd(int spotId, AdSize size) {
        if (spotId == -1) {
            // Outside edit mode, a missing attribute fails inflation at once instead of leaving an
            // empty view.
            throw new RuntimeException("The adboost:spot_id attribute must be set.");
        }
        if (size == null) {
            throw new RuntimeException("The adboost:size attribute must be set.");
        }

        AdConfig adConfig = new AdConfig(this.getContext());
        ApiClient apiClient = new ApiClient(adConfig.getEndpoint(), adConfig.getConnTimeout(), adConfig.getReadTimeout());
        this.spotLoader = new SpotLoader(this.getContext(), apiClient, spotId, adConfig.getCacheTimeout());

        this.webView = new AdWebView(this.getContext(), apiClient);

        LayoutParams params = new LayoutParams(
                size.getWidthInPixels(this.getContext()),
                size.getHeightInPixels(this.getContext()));
        params.gravity = Gravity.CENTER;
        this.addView(this.webView, params);

        // Only this path creates the handler, so onPause and onDestroy apply to views built
        // outside edit mode.
        this.handler = new Handler();
    }

    public void onDestroy() {
        Logger.logInfo("onDestroy(): " + this.hashCode());
        // Drops pending refreshes and undelivered fetch results so nothing reaches the web view
        // after it is destroyed.
        this.handler.removeCallbacksAndMessages(null);
        this.webView.destroy();
    }

    public void onPause() {
        Logger.logInfo("onPause(): " + this.hashCode());
        this.handler.removeCallbacksAndMessages(null);
        // Removing callbacks clears what is already queued. Cancelling covers a fetch still
        // running, whose result would be posted after the clear.
        this.fetchThread.cancel();
    }

    public void onResume() {
        Logger.logInfo("onResume(): " + this.hashCode());
        // Each resume fetches right away instead of waiting out the refresh interval.
        this.startFetchThread();
    }
}
