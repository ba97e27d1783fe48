/*
 * Reports a click on an ad by requesting a path built from its id, for example /ad/42/click for ad
 * 42, with a null body argument.
 */
package com.vellavex.adboost.sdk;

import java.io.IOException;

public class ClickApi {
    private final ApiClient client;

    public ClickApi(ApiClient client) {
        this.client = client;
    }

    private String buildClickPath(int adId) {
        return String.format("/ad/%d/click", adId);
    }

    public HttpResponse sendClick(int adId) throws IOException {
        return this.client.request(this.buildClickPath(adId), null);
    }
}
