package jp.co.jalmelin.mugenhr;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.android.okhttp.HttpsHandler;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubs.AdBoostServer;
import stubs.GraphServer;
import stubs.OneTagServer;

/** Starts the stand-in servers, points the settings at them and starts mugenhr as Android would. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    protected AdBoostServer ads;
    protected OneTagServer oneTag;
    protected GraphServer graph;
    protected ActivityController<mugenhr> controller;
    protected mugenhr activity;

    static {
        // Android's own HTTPS stack, as on a phone: the Facebook SDK's GET requests set a
        // chunked streaming mode that the JDK's HttpURLConnection refuses.
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new HttpsHandler() : null);
    }

    @Before
    public void startServers() throws Exception {
        ads = new AdBoostServer();
        oneTag = new OneTagServer();
        graph = new GraphServer();
        metaData().putString("com.vellavex.adboost.sdk.endpoint", ads.endpoint());
        metaData().putString("net.cyletec.onetag.sdk.endpoint", oneTag.endpoint());
        Settings.setFacebookDomain(graph.domain());
        // statics outlive a test as they would a process: each test starts as a new process,
        // with no active session and no Application kept by the SDK from an earlier test
        Session.setActiveSession(null);
        idle(); // the earlier test's session closes here
        Field sdkContext = Session.class.getDeclaredField("staticContext");
        sdkContext.setAccessible(true);
        sdkContext.set(null, null);
        Class.forName(mugenhr.class.getName()); // loads the native game
        fbapi.ToCsetFbDataMyInfo("{}");
        ShadowLog.clear();
    }

    @After
    public void stopServers() {
        ads.stop();
        oneTag.stop();
        graph.stop();
    }

    protected static Bundle metaData() {
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData;
    }

    /** Keeps a token in the SDK's cache, as an earlier login would have. */
    protected static void primeFacebookLogin() {
        Bundle token = new Bundle();
        TokenCachingStrategy.putToken(token, "stub-access-token");
        TokenCachingStrategy.putExpirationMilliseconds(token, System.currentTimeMillis() + 3600000L);
        TokenCachingStrategy.putLastRefreshMilliseconds(token, System.currentTimeMillis());
        TokenCachingStrategy.putPermissions(token, Arrays.asList("public_profile", "user_friends"));
        TokenCachingStrategy.putSource(token, AccessTokenSource.WEB_VIEW);
        new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).save(token);
    }

    protected mugenhr startGame() {
        controller = Robolectric.buildActivity(mugenhr.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the game received: the calls the native stand-in logged. */
    protected static List<String> nativeCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("cocos2dcpp")) {
            calls.add(item.msg);
        }
        return calls;
    }

    protected static boolean received(String call) {
        return nativeCalls().contains(call);
    }

    /** Runs the main looper until the condition holds, as background work and its answers arrive. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what + "; the game received " + nativeCalls());
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
