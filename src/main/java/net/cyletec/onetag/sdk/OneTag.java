/*
 * Sends a one-time install conversion to a remote endpoint and opens the URL the server returns.
 * start checks and sets a flag in private shared preferences, then fetches the advertising ID on a
 * background thread. It passes the ID to onAdvertisingId on the thread that called start, through
 * a Handler. onAdvertisingId builds the query path, performs the GET on another thread and posts
 * the launch of the returned URL back to that same thread. A non-200 status or a network error
 * clears the flag, so the next start tries again.
 */
package net.cyletec.onetag.sdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;

public class OneTag {
    private static final String PREF_NAME = "onetag_pref";
    private static final String PREF_KEY_CONVERSION = "conversion";

    private String appId;
    private Context context;
    private Config config;

    public OneTag(Context context, String appId) {
        this.context = context;
        this.appId = appId;

        this.config = new Config(this.context);
    }

    public void start() {
        SharedPreferences pref = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Returns once a conversion is recorded, unless the manifest sets force_conversion, in
        // which case every start sends again.
        if (pref.getBoolean(PREF_KEY_CONVERSION, false) && !this.config.getForceConversion()) {
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        // The flag is set before the request rather than after it succeeds, so a second start sees
        // it and returns even while the first request is still in flight.
        editor.putBoolean(PREF_KEY_CONVERSION, true);
        editor.apply();

        // Binds to the calling thread's Looper, so start must run on a thread that has one, such
        // as the main thread.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            public void run() {
                final String advertisingId = getAdvertisingId();
                handler.post(new Runnable() {
                    public void run() {
                        onAdvertisingId(advertisingId);
                    }
                });
            }

            private String getAdvertisingId() {
                String id = null;
                try {
                    // Any failure leaves the ID null and is only logged; onAdvertisingId still
                    // runs with that value.
                    id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                } catch (Exception e) {
                    Logger.e("Failed to get Advertising ID, got exception", e);
                }
                return id;
            }
        }).start();
    }

    private void onAdvertisingId(String advertisingId) {
        final HttpClient client = new HttpClient(this.config.getEndpoint(), this.config.getTimeout());
        // Created on the thread that runs onAdvertisingId, which is the Handler thread from start,
        // so the landing-page launch is posted back there.
        final Handler handler = new Handler();
        // Each value is percent-encoded with Uri.encode; uid is the device's ANDROID_ID setting.
        final String path = String.format(
                "/api/all/reurl.php?device=android&os=android&os_version=%s&app=%s&app_version=%s&uid=%s&ad_id=%s",
                Uri.encode(Build.VERSION.RELEASE), Uri.encode(appId), Uri.encode(getVersionName()), Uri.encode(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)), Uri.encode(advertisingId));

        Logger.d("Send conversion path: " + path);
        new Thread(new Runnable() {
            public void run() {
                client.get(path, new HttpClient.Listener() {
                    public void onResponse(int statusCode, final String body) {
                        if (statusCode == 200) {
                            Logger.i("Send conversion success, status code:" + statusCode + ", body:" + body);
                            handler.post(new Runnable() {
                                public void run() {
                                    // The whole response body is treated as the URL to open;
                                    // FLAG_ACTIVITY_NEW_TASK lets the launch start from any
                                    // Context, not only an Activity.
                                    Uri uri = Uri.parse(body);
                                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    try {
                                        context.startActivity(i);
                                    } catch (ActivityNotFoundException e) {
                                        Logger.e("Failed to open the landing page, got exception", e);
                                    }
                                }
                            });
                        } else {
                            Logger.e("Send conversion failure, status code:" + statusCode + ", body:" + body);
                            // Clearing the flag lets the next start call retry the conversion.
                            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(PREF_KEY_CONVERSION, false).apply();
                        }
                    }

                    public void onException(IOException e) {
                        Logger.e("Send conversion failure, got exception", e);
                        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(PREF_KEY_CONVERSION, false).apply();
                    }
                });
            }
        }).start();
    }

    private String getVersionName() {
        PackageManager pm = this.context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is rethrown as an unchecked exception, which propagates out of
            // onAdvertisingId when it builds the path.
            throw new RuntimeException(e);
        }
    }
}
