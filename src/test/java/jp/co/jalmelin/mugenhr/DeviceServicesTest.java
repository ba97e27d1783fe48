/*
 * Robolectric tests of the game activity's device services through the static mugenhr methods.
 * They cover analytics hits read back from the analytics package's own SQLite store, and local
 * notifications scheduled on the AlarmManager and posted when the alarm fires. They also cover the
 * terminal log with MAC address, OS release and model, links that open only when the target app is
 * installed, and coupon links passed to the native side once each.
 */
package jp.co.jalmelin.mugenhr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWifiInfo;

public class DeviceServicesTest extends GameTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noLandingPage() {
        oneTag.status = 503; // the conversion opens no page over the ones these tests look for
    }

    /** The hits that the real analytics package keeps in its store until they are dispatched. */
    private List<String> analyticsHits() {
        // Each hit string is a query string; wrapping it in & lets a test match any parameter,
        // including the first and the last, as "&key=value&".
        List<String> hits = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("google_analytics_v4.db").getPath(), null, 0);
             Cursor cursor = db.rawQuery("SELECT hit_string FROM hits2 ORDER BY hit_id", null)) {
            while (cursor.moveToNext()) {
                hits.add("&" + cursor.getString(0) + "&");
            }
        } catch (SQLiteException e) {
            // the store is not made yet
        }
        // Before the store exists the list is empty, so a size check such as three hits simply
        // stays false.
        return hits;
    }

    @Test
    public void screenAndEventHitsReachTheTracker() {
        startGame();
        mugenhr.sendScreen("title");
        mugenhr.sendEvent("stage", "clear", "stage3", 120);
        // Expects three hits: the title screen view, the stage event, and one more screen view
        // after them.
        waitUntil("three hits", () -> analyticsHits().size() == 3);

        List<String> hits = analyticsHits();
        assertTrue(hits.get(0).contains("&t=screenview&") && hits.get(0).contains("&cd=title&"));
        assertTrue(hits.get(1).contains("&t=event&") && hits.get(1).contains("&ec=stage&")
                && hits.get(1).contains("&ea=clear&") && hits.get(1).contains("&el=stage3&") && hits.get(1).contains("&ev=120&"));
        assertTrue(hits.get(2).contains("&t=screenview&"));
    }

    @Test
    public void localNotificationIsScheduledPostedAndCancelled() {
        startGame();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The alarm must fall 3600 seconds, that is 3600000 ms, after now, with 5000 ms of slack
        // for the time the call takes.
        long now = System.currentTimeMillis();
        mugenhr.showLocalNotification("stamina is full", 3600, 7);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(Math.abs(alarm.triggerAtTime - now - 3600000) < 5000);

        // Firing the alarm should post a notification under the same id 7, with the given text and
        // the app name as its title.
        alarms.fireAlarm(alarm);
        idle();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
        assertEquals("stamina is full", shadowOf(notification).getContentText());
        assertEquals("mugenhr", shadowOf(notification).getContentTitle());
        // Tapping the notification must open the mugenhr activity.
        assertEquals(mugenhr.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        mugenhr.showLocalNotification("again", 60, 8);
        // Cancelling id 8 right after scheduling it must leave no alarm pending.
        mugenhr.cancelLocalNotification(8);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void termLogGivesMacOsAndEncodedModel() {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        ShadowBuild.setModel("Pixel 9/Pro");
        startGame();

        mugenhr.putTermLog();
        // The model is URL form-encoded: the space becomes + and the slash becomes %2F, giving
        // Pixel+9%2FPro, while the MAC address and OS release pass unchanged.
        assertTrue(received("ToCputTermLog(aa:bb:cc:dd:ee:ff, " + Build.VERSION.RELEASE + ", Pixel+9%2FPro)"));
    }

    @Test
    public void linksOpenOnlyInstalledApps() {
        startGame();
        mugenhr.launchUrl("https://mugenhr.example/news");
        // launchUrl opens the page with a plain ACTION_VIEW intent and does not check which apps
        // are installed.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://mugenhr.example/news", view.getDataString());

        mugenhr.openLine("line://msg/text/hello");
        mugenhr.postFacebook("https://mugenhr.example/share");
        // Neither LINE nor Facebook is installed yet, so neither call starts anything.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Installing both packages lets the same calls through.
        for (String pkg : new String[] {"jp.naver.line.android", "com.facebook.katana"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        mugenhr.openLine("line://msg/text/hello");
        assertEquals("line://msg/text/hello", shadowOf(activity).getNextStartedActivity().getDataString());
        mugenhr.postFacebook("https://mugenhr.example/share");
        // Sharing goes out as ACTION_SEND aimed at the Facebook package, with the URL as its text.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.facebook.katana", share.getPackage());
        assertEquals("https://mugenhr.example/share", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static Intent link(String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("mugenhr://open?" + query)).setClass(RuntimeEnvironment.getApplication(), mugenhr.class);
    }

    @Test
    public void couponLinksReachTheGameOnce() {
        // A 40-character coupon code; the variants below change its length or its characters.
        String coupon = "0123456789abcdef0123456789abcdef01234567";
        controller = Robolectric.buildActivity(mugenhr.class, link("coupon=" + coupon)).setup();
        assertTrue(received("ToCputCoupon(coupon=" + coupon + ")"));

        controller.newIntent(link("coupon=" + coupon.substring(1)));
        controller.newIntent(link("coupon=" + coupon.replace('0', 'z')));
        controller.pause().resume();
        // Trace: the 39-character variant from substring(1) starts with 1 and must not arrive, and
        // the variant with z in place of each 0 arrives once. Pause and resume repeat neither of
        // them, so there are two coupon calls in all.
        assertEquals(1, nativeCalls().stream().filter(c -> c.startsWith("ToCputCoupon(coupon=0")).count());
        assertEquals(1, nativeCalls().stream().filter(c -> c.startsWith("ToCputCoupon(coupon=z")).count());
        assertEquals(2, nativeCalls().stream().filter(c -> c.startsWith("ToCputCoupon")).count());
    }
}
