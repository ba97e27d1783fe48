/*
 * Sends POST requests to a fixed endpoint plus a path and returns the status code together with
 * the response body as text. A non-null body goes out as UTF-8 JSON. Both timeouts, in
 * milliseconds, are set on every connection, and the finally block disconnects it whether the
 * request succeeds or throws.
 */
package com.vellavex.adboost.sdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApiClient {
    private final String endpoint;
    private final int connTimeout;
    private final int readTimeout;

    public ApiClient(String endpoint, int connTimeout, int readTimeout) {
        this.endpoint = endpoint;
        this.connTimeout = connTimeout;
        this.readTimeout = readTimeout;
    }

    public HttpResponse request(String path, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(this.endpoint + path).openConnection();
        try {
            conn.setConnectTimeout(this.connTimeout);
            conn.setReadTimeout(this.readTimeout);
            conn.setRequestMethod("POST");
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                OutputStream os = conn.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
            }

            int statusCode = conn.getResponseCode();
            // For status 400 and above the body is on the error stream, because getInputStream
            // would throw instead of returning it; a null error stream becomes an empty body.
            InputStream is = statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
            return new HttpResponse(statusCode, is == null ? "" : this.readStream(is));
        } finally {
            conn.disconnect();
        }
    }

    private String readStream(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder body = new StringBuilder();
        for (String line; (line = reader.readLine()) != null; ) {
            // readLine strips line terminators, so a body of "a\nb" comes back as "ab".
            body.append(line);
        }
        is.close();
        return body.toString();
    }
}
