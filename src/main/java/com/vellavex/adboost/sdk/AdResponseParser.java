/*
 * Turns JSON bodies from the spot and fallback endpoints into AdItem objects, decoding each Base64
 * ad tag into markup text. Parse failures are logged and returned as null rather than thrown, and
 * callers treat null as no ad.
 */
package com.vellavex.adboost.sdk;

import android.util.Base64;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdResponseParser {
    public static AdItem parseSpot(String response) {
        AdItem result = null;

        try {
            JSONObject root = new JSONObject(response);
            byte[] decoded = Base64.decode(root.getString("ad_tag"), Base64.DEFAULT);
            // The single-spot response keeps all four values at the root, under ad_id, ad_tag,
            // bg_color and refresh_duration.
            result = new AdItem(root.getInt("ad_id"), new String(decoded),
                    root.getString("bg_color"), root.getInt("refresh_duration"));
        } catch(JSONException e) {
            Logger.logError("parse response of spot api: got exception:", e);
        }

        return result;
    }

    /**
     * Every element uses id and tag, while the background color and refresh duration come once
     * from the root and are shared by all ads. One malformed element aborts the whole list,
     * because the JSONException goes up to parseFallback.
     */
    private static ArrayList<AdItem> parseAdList(JSONArray response, String color, int duration) throws JSONException {
        ArrayList<AdItem> ads = new ArrayList<AdItem>();

        for (int i = 0; i < response.length(); i++) {
            JSONObject adData = (JSONObject)response.get(i);
            byte[] decoded = Base64.decode(adData.getString("tag"), Base64.DEFAULT);

            ads.add(new AdItem(adData.getInt("id"), new String(decoded), color, duration));
        }

        return ads;
    }

    public static ArrayList<AdItem> parseFallback(String response) {
        ArrayList<AdItem> ads = null;

        try {
            JSONObject root = new JSONObject(response);
            // Returns null on any parse error, which leaves SpotLoader's current list untouched.
            // An empty "ads" array gives an empty list, not null.
            ads = parseAdList(root.getJSONArray("ads"), root.getString("bg_color"), root.getInt("refresh_duration"));
        } catch(JSONException e) {
            Logger.logError("parse response of fallback api: got exception:", e);
        }

        return ads;
    }
}
