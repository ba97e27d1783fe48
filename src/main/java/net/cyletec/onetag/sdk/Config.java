/*
 * Reads OneTag settings from the application's manifest meta-data and keeps the built-in endpoint,
 * the 5000 ms timeout and the false force flag for any key that is absent.
 */
package net.cyletec.onetag.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Config {
    private String endpoint = "https://c.cyletec.net";
    private int timeout = 5000;
    private boolean forceConversion = false;

    public Config(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            if (bundle != null) {
                String endpoint = bundle.getString("net.cyletec.onetag.sdk.endpoint");
                if (endpoint != null) {
                    this.endpoint = endpoint;
                }

                // -1 marks an absent key, so a configured timeout of -1 cannot replace the
                // default.
                int timeout = bundle.getInt("net.cyletec.onetag.sdk.timeout", -1);
                if (timeout != -1) {
                    this.timeout = timeout;
                }

                // When true, OneTag.start sends again even after a conversion has been recorded.
                this.forceConversion = bundle.getBoolean("net.cyletec.onetag.sdk.force_conversion", false);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, all three defaults stay in place.
            Logger.e("Failed to load config, got exception", e);
        }
    }

    public String getEndpoint() {
        return this.endpoint;
    }

    public int getTimeout() {
        return this.timeout;
    }

    public boolean getForceConversion() {
        return this.forceConversion;
    }
}
