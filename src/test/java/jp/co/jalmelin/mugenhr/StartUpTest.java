/*
 * Checks that one start brings up the application class, the GL view as first content child, the
 * native key request, the active Facebook session and the ad view. The conversion request is sent
 * in the background, so it is polled; exactly one is awaited, and a second request would leave the
 * wait to time out.
 */
package jp.co.jalmelin.mugenhr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.facebook.Session;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartUpTest extends GameTest {
    @Test
    public void startsTheGameWithItsServices() {
        startGame();

        assertTrue(RuntimeEnvironment.getApplication() instanceof AnalyticsApplication);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        assertTrue(received("GetIInAppBillingKey()"));
        assertEquals(fbapi.session, Session.getActiveSession());
        assertNotNull(activity.findViewById(R.id.ad_view));
        waitUntil("the conversion request", () -> oneTag.received().size() == 1);
    }
}
