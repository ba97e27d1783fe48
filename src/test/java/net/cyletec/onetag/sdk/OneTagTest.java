package net.cyletec.onetag.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import jp.co.jalmelin.mugenhr.GameTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class OneTagTest extends GameTest {
    @Test
    public void firstStartConvertsAndOpensTheLanding() {
        startGame();
        waitUntil("the landing page", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent landing = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        assertEquals(oneTag.endpoint() + "/landing/jp.co.jalmelin.mugenhr", landing.getDataString());
        // Each received entry reads "GET <uri>", so cutting the first four characters leaves the
        // path and query for Uri.parse.
        Uri request = Uri.parse(oneTag.received().get(0).substring("GET ".length()));
        assertEquals("/api/all/reurl.php", request.getPath());
        assertEquals(Build.VERSION.RELEASE, request.getQueryParameter("os_version"));
        assertEquals("jp.co.jalmelin.mugenhr", request.getQueryParameter("app"));
        assertEquals("1.0", request.getQueryParameter("app_version"));
        assertTrue(request.getQueryParameterNames().contains("uid") && request.getQueryParameterNames().contains("ad_id"));

        // After a destroy and a fresh start, the count must still be 1, so a conversion already
        // made is not sent again.
        controller.pause().stop().destroy();
        startGame();
        assertEquals(1, oneTag.received().size());

        // Setting force_conversion in the live meta-data makes the next start convert again
        // despite the earlier conversion.
        metaData().putBoolean("net.cyletec.onetag.sdk.force_conversion", true);
        startGame();
        waitUntil("the forced conversion", () -> oneTag.received().size() == 2);
    }

    @Test
    public void anAnswerOtherThan200OpensNothing() {
        oneTag.status = 500;
        startGame();
        waitUntil("the failed conversion", () -> ShadowLog.getLogsForTag("ONETAG").stream()
                .anyMatch(log -> log.msg.startsWith("Send conversion failure, status code:500")));
        // Runs anything posted after the failure log before checking that no activity was started.
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void landingOpensFromTheApplicationAndIsLeftWhenNoAppOpensIt() {
        Application app = RuntimeEnvironment.getApplication();
        // Started with the Application as its context rather than the activity, so the landing
        // page is started from the application.
        new OneTag(app, "jp.co.jalmelin.mugenhr").start();
        waitUntil("the landing page", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(oneTag.endpoint() + "/landing/jp.co.jalmelin.mugenhr", shadowOf(app).getNextStartedActivity().getDataString());

        metaData().putBoolean("net.cyletec.onetag.sdk.force_conversion", true);
        oneTag.landing = "";
        shadowOf(app).checkActivities(true);
        startGame();
        waitUntil("the second conversion", () -> ShadowLog.getLogsForTag("ONETAG").stream()
                .filter(log -> log.msg.startsWith("Send conversion success")).count() == 2);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
