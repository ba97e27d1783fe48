/*
 * Chooses the ad for one spot. Each selectAd call asks the spot endpoint live and, when that
 * yields nothing, picks at random from a fallback list. At construction the fallback list is
 * loaded from shared preferences. If the stored copy is older than the cache timeout, a background
 * thread fetches it again, replaces the in-memory list and stores the new body and time. selectAd
 * runs on AdFetchThread, so the network calls here stay off the main thread.
 */
package com.vellavex.adboost.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.json.JSONObject;

public class SpotLoader {
    private final Context context;
    private final ApiClient apiClient;
    private final int spotId;
    private final int cacheTimeout;

    /**
     * volatile because the fallback thread writes it while fetch threads read it. The list is
     * replaced whole and never changed in place.
     */
    private volatile ArrayList<AdItem> fallbackAds;

    public SpotLoader(Context context, ApiClient apiClient, int spotId, int cacheTimeout) {
        this.context = context;
        this.apiClient = apiClient;
        this.spotId = spotId;
        this.cacheTimeout = cacheTimeout;
        this.fallbackAds = null;
        this.initialize();
    }

    /**
     * Returns null on a non-200 status, a parse failure or an I/O error, and selectAd then falls
     * back.
     */
    private AdItem fetchSpot() {
        AdItem result = null;

        try {
            String locale = DeviceInfo.getLocale();
            int versionCode = DeviceInfo.getVersionCode(this.context);
            JSONObject openRtb = OpenRtbRequest.buildRequest(context);
            SpotApi api = new SpotApi(this.apiClient);

            HttpResponse response = api.fetchSpot(spotId, locale, versionCode, openRtb);

            if (response.getStatusCode() == 200) {
                result = AdResponseParser.parseSpot(response.getBody());
            } else {
                Logger.logErrorMessage(String.format("api spot: error response: %d %s",
                        response.getStatusCode(), response.getBody()));
            }
        } catch(IOException e) {
            Logger.logError("api spot: got exception:", e);
        }

        return result;
    }

    private void initialize() {
        this.loadCachedSpot();

        // Staleness is checked only here, so one loader starts at most one fallback fetch.
        if (this.isSpotStale()) {
            new Thread(new FallbackFetchTask(this)).start();
        }
    }

    private void loadCachedSpot() {
        // Keys are suffixed with the spot id, for example spot_json_7 and spot_time_7 for spot 7,
        // so several spots share one preferences file.
        String spotJson = this.getPrefs().getString("spot_json_" + this.spotId, null);

        if (spotJson != null) {
            // If the stored body no longer parses, the list stays null until a fetch succeeds.
            this.fallbackAds = AdResponseParser.parseFallback(spotJson);
        }
    }

    private boolean isSpotStale() {
        // A missing time reads as 0, so a spot that was never fetched is always stale.
        long lastUpdatedAt = this.getPrefs().getLong("spot_time_" + this.spotId, 0);
        long now = new Date().getTime();

        // With a timeout of 3600000, a list stored at time t counts as stale from t + 3600000 on,
        // that instant included.
        return lastUpdatedAt + this.cacheTimeout <= now;
    }

    private SharedPreferences getPrefs() {
        return this.context.getSharedPreferences("adboost_pref", Context.MODE_PRIVATE);
    }

    final void fetchFallbackAds() {
        try {
            String locale = DeviceInfo.getLocale();
            int versionCode = DeviceInfo.getVersionCode(this.context);
            JSONObject openRtb = OpenRtbRequest.buildRequest(context);
            FallbackApi api = new FallbackApi(this.apiClient);

            HttpResponse response = api.fetchFallback(spotId, locale, versionCode, openRtb);
            if (response.getStatusCode() == 200) {
                ArrayList<AdItem> fallbacks = AdResponseParser.parseFallback(response.getBody());
                // The list and its stored copy are replaced only when the body parses, so a bad
                // response keeps the previous list and timestamp; apply writes in the background.
                if (fallbacks != null) {
                    this.fallbackAds = fallbacks;
                    this.getPrefs().edit().putString("spot_json_" + this.spotId, response.getBody())
                            .putLong("spot_time_" + this.spotId, new Date().getTime()).apply();
                }
            } else {
                Logger.logErrorMessage(String.format("api fallback: error response: %d %s",
                        response.getStatusCode(), response.getBody()));
            }
        } catch(IOException e) {
            Logger.logError("api fallback: got exception:", e);
        }
    }

    public AdItem selectAd() {
        AdItem result = this.fetchSpot();

        // The fallback is used only when the live spot yields nothing. A missing or empty list
        // returns null, so the view shows nothing new and schedules no refresh.
        if (result == null && this.fallbackAds != null && !this.fallbackAds.isEmpty()) {
            Random random = new Random();
            // Each ad has an equal chance; with three fallbacks, each is picked one time in three.
            result = this.fallbackAds.get(random.nextInt(this.fallbackAds.size()));
        }

        return result;
    }
}
