/*
 * Requests a single ad for a spot, sending the OpenRTB JSON as the body; the query always carries
 * a bare imp parameter.
 */
package com.vellavex.adboost.sdk;

import java.io.IOException;

import org.json.JSONObject;

public class SpotApi {
    private final ApiClient client;

    public SpotApi(ApiClient client) {
        this.client = client;
    }

    private String buildSpotPath(int spotId, String locale, int appVer) {
        // Spot 7, locale "ja-JP" and version 3 give /spot/7?imp&lang=ja-JP&app_ver=3; an empty
        // locale gives /spot/7?imp&app_ver=3.
        if (locale.isEmpty()) {
            return String.format("/spot/%d?imp&app_ver=%d", spotId, appVer);
        } else {
            return String.format("/spot/%d?imp&lang=%s&app_ver=%d", spotId, locale, appVer);
        }
    }

    public HttpResponse fetchSpot(int spotId, String locale, int appVer, JSONObject openRtb) throws IOException {
        return this.client.request(this.buildSpotPath(spotId, locale, appVer), openRtb.toString());
    }
}
