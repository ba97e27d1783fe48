/*
 * Performs a blocking GET on the endpoint followed by the path, and reports either the status code
 * with the whole body or an IOException through a Listener. The same timeout applies to both
 * connecting and reading, and an opened connection is disconnected in the finally block.
 */
package net.cyletec.onetag.sdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClient {
    private String endpoint;
    private int timeout;

    public HttpClient(String endpoint, int timeout) {
        this.endpoint = endpoint;
        this.timeout = timeout;
    }

    public void get(String path, Listener listener) {
        try {
            URL url = new URL(this.endpoint + path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(this.timeout);
            conn.setReadTimeout(this.timeout);
            try {
                doRequest(conn, listener);
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            listener.onException(e);
        }
    }

    private void doRequest(HttpURLConnection conn, Listener listener) throws IOException {
        try {
            // getInputStream throws for error statuses such as 404; the catch then reads the error
            // stream, so the caller still receives the status and body.
            listener.onResponse(conn.getResponseCode(), readStream(conn.getInputStream()));
        } catch (IOException e) {
            InputStream is = conn.getErrorStream();
            // With no error stream, as on a connect failure, the original exception reaches get
            // and then listener.onException.
            if (is == null) throw e;
            listener.onResponse(conn.getResponseCode(), readStream(is));
        }
    }

    private String readStream(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder body = new StringBuilder();
        // readLine strips line terminators, so a multi-line body comes back joined with no
        // separators.
        for (String line; (line = reader.readLine()) != null; ) {
            body.append(line);
        }
        is.close();
        return body.toString();
    }

    public static interface Listener {
        void onResponse(int statusCode, String body);
        void onException(IOException e);
    }
}
