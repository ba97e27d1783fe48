/*
 * Immutable pair of status code and body text returned by the API request calls; callers branch on
 * the status code.
 */
package com.vellavex.adboost.sdk;

public class HttpResponse {
    private final int statusCode;
    private final String body;

    public HttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public String getBody() {
        return this.body;
    }
}
