/*
 * Stand-in for the AdBoost ad server, on loopback: it serves the ads of adboost.json beside it.
 * POST /spot/<id>?imp... gives the spot's ad, or 404 when the spot has none; POST /spot/<id>/fallback
 * gives the spot's fallback ads; POST /ad/<id>/click answers 201.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers from the spots read once from adboost.json at construction. A POST to a click path gets
 * 201. A POST to a spot path gets that spot's ad, or its fallback ads, with the ad HTML sent
 * Base64-encoded. Any other method, unknown path, unknown spot or missing ad gets 404.
 */
public class AdBoostServer extends StubServer {
    private static final Pattern PATH = Pattern.compile("/spot/(\\d+)(/fallback)?|/ad/\\d+/click");
    private final JSONObject spots;

    public AdBoostServer() throws IOException {
        super(HttpServer.create());
        try {
            spots = new JSONObject(readData("adboost.json"));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The value of the meta-data com.vellavex.adboost.sdk.endpoint. */
    public String endpoint() {
        return "http://localhost:" + port();
    }

    @Override
    protected void answer(HttpExchange exchange, String body) throws Exception {
        Matcher m = PATH.matcher(exchange.getRequestURI().getPath());
        boolean post = "POST".equals(exchange.getRequestMethod()) && m.matches();
        JSONObject spot = post && m.group(1) != null ? spots.optJSONObject(m.group(1)) : null;
        JSONObject answer = spot == null ? null : new JSONObject().put("bg_color", spot.getString("bg_color"))
                .put("refresh_duration", spot.getInt("refresh_duration"));
        if (post && m.group(1) == null) {
            send(exchange, 201, "");
        } else if (spot != null && m.group(2) != null && spot.has("fallback")) {
            JSONArray ads = new JSONArray();
            JSONArray fallback = spot.getJSONArray("fallback");
            for (int i = 0; i < fallback.length(); i++) {
                JSONObject ad = fallback.getJSONObject(i);
                ads.put(new JSONObject().put("id", ad.getInt("id")).put("tag", encode(ad.getString("html"))));
            }
            send(exchange, 200, answer.put("ads", ads).toString());
        } else if (spot != null && m.group(2) == null && spot.has("ad")) {
            JSONObject ad = spot.getJSONObject("ad");
            send(exchange, 200, answer.put("ad_id", ad.getInt("id")).put("ad_tag", encode(ad.getString("html"))).toString());
        } else {
            send(exchange, 404, "{\"error\":\"no ad for this request\"}");
        }
    }

    private static String encode(String html) {
        return Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8));
    }
}
