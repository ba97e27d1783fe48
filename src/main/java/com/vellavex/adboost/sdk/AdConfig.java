/*
 * Holds the ad server endpoint and the connection, read and cache timeouts. Each value starts from
 * a built-in default and is replaced by the matching entry in the app's manifest metadata when
 * that entry is present. AdView builds one instance per view and reads it through the getters.
 */
package com.vellavex.adboost.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class AdConfig {
    private String endpoint = "https://api.example/api/v1";
    private int connTimeout = 5000;
    private int readTimeout = 5000;
    /**
     * Cache lifetime in milliseconds: 3600000 is one hour. SpotLoader compares it against the
     * stored fallback fetch time.
     */
    private int cacheTimeout = 3600000;

    public AdConfig(Context context) {
        PackageManager manager = context.getPackageManager();

        try {
            ApplicationInfo info = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;

            if (metaData != null) {
                String endpoint = metaData.getString("com.vellavex.adboost.sdk.endpoint");
                if (endpoint != null) {
                    this.endpoint = endpoint;
                }

                // -1 is the sentinel for "not set", so a manifest value of exactly -1 leaves the
                // default in place. getInt also returns -1 when the key holds a value that is not
                // an integer.
                int connTimeout = metaData.getInt("com.vellavex.adboost.sdk.conn_timeout", -1);
                if (connTimeout != -1) {
                    this.connTimeout = connTimeout;
                }

                int readTimeout = metaData.getInt("com.vellavex.adboost.sdk.read_timeout", -1);
                if (readTimeout != -1) {
                    this.readTimeout = readTimeout;
                }

                int cacheTimeout = metaData.getInt("com.vellavex.adboost.sdk.cache_timeout", -1);
                if (cacheTimeout != -1) {
                    this.cacheTimeout = cacheTimeout;
                }
            }
        } catch(PackageManager.NameNotFoundException e) {
            // If the package lookup fails, every field keeps its default.
            Logger.logError("constructor: got exception:", e);
        }
    }

    public String getEndpoint() {
        return this.endpoint;
    }

    public int getConnTimeout() {
        return this.connTimeout;
    }

    public int getReadTimeout() {
        return this.readTimeout;
    }

    public int getCacheTimeout() {
        return this.cacheTimeout;
    }
}
