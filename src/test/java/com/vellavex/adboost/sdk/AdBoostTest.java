/*
 * Robolectric tests of the ad SDK against the requests recorded by GameTest's ads field, where
 * each request is held as method, path and body. They cover a spot ad with its colour and its
 * refresh, a fallback ad fetched once and then reused from stored preferences, a spot with no ad
 * at all, request building without a device id, and click handling.
 */
package com.vellavex.adboost.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.time.Duration;

import jp.co.jalmelin.mugenhr.GameTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

public class AdBoostTest extends GameTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Counts recorded requests whose text starts with the given method and path prefix, such as
     * "POST /spot/1?imp".
     */
    private long requests(String prefix) {
        return ads.received().stream().filter(r -> r.startsWith(prefix)).count();
    }

    private static String shownHtml(AdView adView) {
        // The ad's WebView is the AdView's first child, and the HTML comes from the last
        // loadDataWithBaseURL call on it.
        return shadowOf((WebView) adView.getChildAt(0)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void spotAdIsShownOnItsColourAndRefreshed() throws Exception {
        AdView adView = new AdView(context, 1, AdSize.BANNER);
        adView.onResume();
        waitUntil("the spot ad", () -> shadowOf((WebView) adView.getChildAt(0)).getLastLoadDataWithBaseURL() != null);

        assertEquals("<a href=\"http://ads.adboost.test/101\">Banner ad 101</a>", shownHtml(adView));
        // The AdView's background takes the ad's colour, while the WebView itself stays
        // transparent.
        assertEquals(Color.parseColor("#1a237e"), ((ColorDrawable) adView.getBackground()).getColor());
        String request = ads.received().stream().filter(r -> r.startsWith("POST /spot/1?imp")).findFirst().get();
        // The body starts after the space that ends the path: searching from index 5 skips the
        // space after "POST", so for "POST /spot/1?imp... {...}" the substring is the JSON.
        JSONObject openRtb = new JSONObject(request.substring(request.indexOf(' ', 5) + 1));
        assertEquals("jp.co.jalmelin.mugenhr", openRtb.getJSONObject("app").getString("bundle"));
        assertEquals("Android", openRtb.getJSONObject("device").getString("os"));

        // Idling the main looper for 30 seconds lets the refresh fire, which gives a second
        // request for spot 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitUntil("the refresh", () -> requests("POST /spot/1?imp") == 2);
        adView.onPause();
    }

    @Test
    public void fallbackAdIsShownAndKept() {
        AdView first = new AdView(context, 2, AdSize.BANNER);
        // Waiting for the spot_time_2 key before resuming means the fallback is already stored
        // when the first ad is chosen.
        waitUntil("the fallback kept", () -> context.getSharedPreferences("adboost_pref", 0).contains("spot_time_2"));
        first.onResume();
        waitUntil("a fallback ad", () -> shadowOf((WebView) first.getChildAt(0)).getLastLoadDataWithBaseURL() != null);
        assertTrue(shownHtml(first).contains("Icon ad 20"));
        assertEquals(Color.parseColor("#ffeb3b"), ((ColorDrawable) first.getBackground()).getColor());

        AdView second = new AdView(context, 2, AdSize.BANNER);
        second.onResume();
        waitUntil("a fallback ad from the cache", () -> shadowOf((WebView) second.getChildAt(0)).getLastLoadDataWithBaseURL() != null);
        // The second view takes its fallback from storage, so there is one fallback request in
        // all, but each view still requests the spot itself.
        assertEquals(1, requests("POST /spot/2/fallback"));
        assertEquals(2, requests("POST /spot/2?imp"));
        first.onPause();
        second.onPause();
    }

    @Test
    public void emptyFallbackAndNoSpotAdGiveNoAd() {
        AdView adView = new AdView(context, 5, AdSize.BANNER);
        waitUntil("the empty fallback kept", () -> context.getSharedPreferences("adboost_pref", 0).contains("spot_time_5"));
        // With an empty fallback and no spot ad, the loader has nothing to select.
        assertNull(adView.spotLoader.selectAd());
    }

    @Test
    public void requestIsBuiltWhenTheDeviceGivesNoDeviceId() throws Exception {
        // Declaring READ_PHONE_STATE in the package info lets the request builder try to read the
        // device id.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .requestedPermissions = new String[] {"android.permission.READ_PHONE_STATE"};
        ShadowTelephonyManager phone = shadowOf(context.getSystemService(TelephonyManager.class));
        // cachedRequest is a static field, reset to null before each buildRequest call so that
        // each case is built again.
        Field cached = OpenRtbRequest.class.getDeclaredField("cachedRequest");
        cached.setAccessible(true);

        cached.set(null, null); // no telephony: no device id
        assertFalse(OpenRtbRequest.buildRequest(context).getJSONObject("device").has("didsha1"));

        // With the permission declared but not granted, building must still succeed and fill in
        // the device os.
        phone.setReadPhoneStatePermission(false); // declared, but not granted at run time
        cached.set(null, null);
        assertEquals("Android", OpenRtbRequest.buildRequest(context).getJSONObject("device").getString("os"));
    }

    @Test
    public void clickOpensTheBrowserAndIsTracked() {
        AdView adView = new AdView(context, 1, AdSize.BANNER);
        adView.onResume();
        WebView webView = (WebView) adView.getChildAt(0);
        waitUntil("the spot ad", () -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);

        // Returning true means the WebView does not load the link itself; the test expects a
        // browser intent and a click report instead.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://ads.adboost.test/101"));
        Intent browser = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://ads.adboost.test/101", browser.getDataString());
        waitUntil("the click", () -> requests("POST /ad/101/click") == 1);

        // With activity checking on, starting an activity that nothing resolves throws, and the
        // client must still handle the link and return true.
        shadowOf(context).checkActivities(true); // no app opens this link
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "nohandler://ads.adboost.test/101"));
        adView.onPause();
    }
}
