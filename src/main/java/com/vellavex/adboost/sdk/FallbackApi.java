/*
 * Requests the fallback ad list for a spot, sending the OpenRTB JSON as the body.
 */
package com.vellavex.adboost.sdk;

import java.io.IOException;

import org.json.JSONObject;

public class FallbackApi {
    private final ApiClient client;

    public FallbackApi(ApiClient client) {
        this.client = client;
    }

    private String buildFallbackPath(int spotId, String locale, int appVer) {
        // Spot 7, locale "en-US" and version 12 give /spot/7/fallback?lang=en-US&app_ver=12; with
        // an empty locale the result is /spot/7/fallback?app_ver=12.
        if (locale.isEmpty()) {
            return String.format("/spot/%d/fallback?app_ver=%d", spotId, appVer);
        } else {
            return String.format("/spot/%d/fallback?lang=%s&app_ver=%d", spotId, locale, appVer);
        }
    }

    public HttpResponse fetchFallback(int spotId, String locale, int appVer, JSONObject openRtb) throws IOException {
        return this.client.request(this.buildFallbackPath(spotId, locale, appVer), openRtb.toString());
    }
}
