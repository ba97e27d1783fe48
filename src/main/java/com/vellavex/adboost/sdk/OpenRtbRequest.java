/*
 * Builds the JSON body sent with spot and fallback requests. It has an app object with the package
 * name, label and version code, and a user object with the advertising id. It also has a device
 * object with make, model, OS, language, carrier and ad-tracking settings, plus hashed device and
 * Wi-Fi MAC identifiers when the manifest declares the matching permissions. The first build is
 * stored in a static field and returned to every later caller in the process, so values read at
 * that time are reused. MD5 and SHA-1 helpers produce the hex hashes.
 */
package com.vellavex.adboost.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenRtbRequest {
    /**
     * Assigned after the first build even if a section failed, so a partial object is kept for the
     * life of the process.
     */
    private static JSONObject cachedRequest;

    public static String sha1(String orig) {
        return digest("SHA-1", orig);
    }

    private static String digest(String algorithm, String orig) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            byte[] hash = digest.digest(orig.getBytes());
            return toHex(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private static String toHex(byte[] input) {
        StringBuilder builder = new StringBuilder();

        for (byte b : input) {
            // %02x prints each byte as two lowercase hex digits, using its unsigned value:
            // (byte)-1 gives "ff". A SHA-1 hash therefore yields 40 characters and an MD5 hash 32.
            builder.append(String.format("%02x", b));
        }

        return builder.toString();
    }

    public static JSONObject buildRequest(Context context) {
        JSONObject result;

        if (OpenRtbRequest.cachedRequest != null) {
            result = OpenRtbRequest.cachedRequest;
        } else {
            result = new JSONObject();

            try {
                // A JSONException in one section skips the sections after it.
                result.put("app", buildAppObject(context));
                result.put("user", buildUserObject(context));
                result.put("device", buildDeviceObject(context));
            } catch(JSONException e) {
                Logger.logError("create OpenRTB object: got exception:", e);
            }

            OpenRtbRequest.cachedRequest = result;
        }

        return result;
    }

    /**
     * Returns the permissions declared in the manifest, not whether they are granted. The result
     * is null when the package lookup fails or nothing is declared.
     */
    private static String[] getRequestedPermissions(Context context) {
        String[] permissions;
        PackageManager manager = context.getPackageManager();

        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            permissions = info.requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logError("get available permissions: got exception:", e);
            permissions = null;
        }

        return permissions;
    }

    /**
     * Re-reads the package info on each call and returns false when the list is null.
     */
    private static boolean hasPermission(String permission, Context context) {
        boolean result = false;
        String[] permissions = getRequestedPermissions(context);

        if (permissions != null) {
            for (String perm : permissions) {
                if (perm.equals(permission)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    public static String md5(String orig) {
        return digest("MD5", orig);
    }

    private static JSONObject buildAppObject(Context context) throws JSONException {
        JSONObject result = new JSONObject();
        // The package name fills all three of id, bundle and domain.
        result.put("id", context.getPackageName());
        result.put("bundle", context.getPackageName());
        result.put("domain", context.getPackageName());

        PackageManager manager = context.getPackageManager();

        try {
            ApplicationInfo applicationInfo = manager.getApplicationInfo(context.getPackageName(), 0);
            // If a lookup fails, its key is left out and the rest of the object is still built.
            result.put("name", manager.getApplicationLabel(applicationInfo).toString());
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logError("create OpenRTB app object: got exception:", e);
        }

        try {
            PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
            result.put("ver", String.valueOf(packageInfo.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logError("create OpenRTB app object: got exception:", e);
        }

        return result;
    }

    private static JSONObject buildUserObject(Context context) {
        JSONObject result = new JSONObject();

        try {
            // getAdvertisingIdInfo blocks and must not run on the main thread; here it runs on the
            // fetch threads. Any failure, such as Play services being unavailable, leaves the user
            // object empty.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            result.put("id", adInfo.getId());
        } catch (Exception e) {
            Logger.logError("create OpenRTB user object: got exception:", e);
        }

        return result;
    }

    private static JSONObject buildDeviceObject(Context context) throws JSONException {
        JSONObject result = new JSONObject();

        result.put("devicetype", 1);
        result.put("make", Build.MANUFACTURER);
        result.put("model", Build.MODEL);
        result.put("os", "Android");
        result.put("osv", Build.VERSION.RELEASE);
        result.put("language", Locale.getDefault().getLanguage());

        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            // lmt is 1 when the user has limited ad tracking and 0 otherwise.
            result.put("lmt", adInfo.isLimitAdTrackingEnabled() ? 1 : 0);
            result.put("ifa", adInfo.getId());
        } catch (Exception e) {
            Logger.logError("create OpenRTB device object: got exception:", e);
        }

        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // getSimOperator returns the SIM's operator code, or an empty string when there is no SIM.
        result.put("carrier", tm.getSimOperator());

        // A declared permission may still be denied at runtime, so getDeviceId can throw
        // SecurityException, which is caught here.
        if (hasPermission("android.permission.READ_PHONE_STATE", context)) {
            try {
                String deviceId = tm.getDeviceId();
                if (deviceId != null) {
                    // The device id is sent only as its SHA-1 and MD5 hashes.
                    result.put("didsha1", sha1(deviceId));
                    result.put("didmd5", md5(deviceId));
                }
            } catch (SecurityException e) {
                Logger.logError("create OpenRTB device object: got exception:", e);
            }
        }

        if (hasPermission("android.permission.ACCESS_WIFI_STATE", context)) {
            WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            String macAddress = info.getMacAddress();
            // Like the device id, the MAC address is sent only as hashes.
            result.put("macsha1", sha1(macAddress));
            result.put("macmd5", md5(macAddress));
        }

        return result;
    }
}
