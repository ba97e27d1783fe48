/*
 * Static helpers that give the app's version code and a language tag, which spot and fallback
 * requests send as query parameters.
 */
package com.vellavex.adboost.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Locale;

public class DeviceInfo {
    public static int getVersionCode(Context context) {
        PackageManager manager = context.getPackageManager();

        try {
            PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for the app's own package, so a failure is rethrown unchecked instead
            // of being handled.
            throw new RuntimeException(e);
        }
    }

    public static String getLocale() {
        String result;

        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();

        // English in the United States gives "en-US", and a locale with no country gives just
        // "en". An empty language gives an empty string, which makes the API path builders leave
        // out lang.
        if (language.isEmpty() || country.isEmpty()) {
            result = language;
        } else {
            result = language + "-" + country;
        }

        return result;
    }
}
