package jp.co.jalmelin.mugenhr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FacebookTest extends GameTest {
    @Test
    public void myInfoThroughTheGraphStandIn() {
        primeFacebookLogin();
        startGame();
        mugenhr.FbVerifyLogin();
        mugenhr.FbMyInfo();
        waitUntil("x", () -> nativeCalls().size() > 3);
        System.out.println("GRAPH " + graph.received());
        System.out.println("ERR " + com.facebook.Request.newGraphPathRequest(com.facebook.Session.getActiveSession(), "/me", null).executeAndWait().getError());
        try { java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("https://graph." + graph.domain() + "/v2.2/me").openConnection(); System.out.println("DIRECT " + c.getResponseCode()); } catch (Exception e) { e.printStackTrace(System.out); }
        for (org.robolectric.shadows.ShadowLog.LogItem i : org.robolectric.shadows.ShadowLog.getLogs()) System.out.println("LOG " + i.tag + ": " + i.msg + " " + i.throwable);
        waitUntil("friend list", () -> nativeCalls().stream().anyMatch(c -> c.startsWith("ToCsetFbDataFriendList")));
        System.out.println(nativeCalls());
        System.out.println(graph.received());
    }
}
