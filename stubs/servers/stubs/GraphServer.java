/*
 * Stand-in for the Facebook Graph API (v2.2), over HTTPS on loopback, serving graph.json beside it:
 * GET /v2.2/me answers the fields asked (friends and invitable_friends as {data: [...]}),
 * GET /v2.2/<request id> answers that app request, DELETE /v2.2/<request id>_<user id> removes it;
 * anything else answers a Graph error object. Its certificate is made by the build (keytool), and
 * making one trusts it. The SDK reaches it through its domain setting: Settings.setFacebookDomain(domain()),
 * with graph.fbstub.test resolving to loopback through stubs/hosts (jdk.net.hosts.file).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphServer extends StubServer {
    public static final String DOMAIN = "fbstub.test";
    private static final char[] PASSWORD = "stubpass".toCharArray();
    private final JSONObject data;

    public GraphServer() throws Exception {
        super(httpsServer());
        data = new JSONObject(readData("graph.json"));
    }

    private static HttpsServer httpsServer() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stubs/graph.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

        HttpsServer server = HttpsServer.create();
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        return server;
    }

    /** The Facebook SDK's domain setting for this stand-in. */
    public String domain() {
        return DOMAIN + ":" + port();
    }

    @Override
    protected void answer(HttpExchange exchange, String body) throws Exception {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(body));
        String method = params.containsKey("method") ? params.get("method").toUpperCase() : exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        String node = path.startsWith("/v2.2/") ? path.substring("/v2.2/".length()) : "";
        JSONObject me = data.getJSONObject("me");
        JSONObject requests = data.getJSONObject("requests");
        String[] deleted = node.split("_");

        // Unlike the Graph API, which refuses /me without a valid access token, this stub ignores
        // any access_token parameter and answers every GET of me.
        if ("GET".equals(method) && "me".equals(node)) {
            send(exchange, 200, fields(me, params.containsKey("fields") ? params.get("fields") : "id,name").toString());
        } else if ("GET".equals(method) && requests.has(node)) {
            send(exchange, 200, requests.getJSONObject(node).toString());
        } else if ("DELETE".equals(method) && deleted.length == 2 && requests.has(deleted[0])
                && deleted[1].equals(me.getString("id"))) {
            requests.remove(deleted[0]);
            send(exchange, 200, "{\"success\":true}");
        } else {
            send(exchange, 400, "{\"error\":{\"message\":\"Unsupported " + method + " request: " + node
                    + "\",\"type\":\"GraphMethodException\",\"code\":100}}");
        }
    }

    // "id,name,friends{picture,name}" asks id, name and friends
    private JSONObject fields(JSONObject me, String fields) throws Exception {
        JSONObject result = new JSONObject();
        // Nested selections in braces are dropped, so friends{picture,name} returns each friend
        // object as graph.json holds it, whereas the Graph API returns only the fields named
        // inside the braces.
        for (String field : fields.replaceAll("\\{[^}]*\\}", "").split(",")) {
            if (data.has(field) && data.get(field) instanceof JSONArray) {
                result.put(field, new JSONObject().put("data", data.getJSONArray(field)));
            } else if (me.has(field)) {
                result.put(field, me.get(field));
            }
        }
        return result;
    }

    private static Map<String, String> parse(String form) throws Exception {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }
}
