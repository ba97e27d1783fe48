package jp.co.jalmelin.mugenhr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.facebook.widget.WebDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class FacebookTest extends GameTest {
    /**
     * Counts native calls whose recorded text starts with the prefix, such as
     * "ToCsetFbResponseCode(1)".
     */
    private static long count(String prefix) {
        return nativeCalls().stream().filter(c -> c.startsWith(prefix)).count();
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // Depth-first search through nested ViewGroups: the first WebView found wins, and null
        // comes back when there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The requests dialog's page, once the dialog shows. */
    private static WebView requestsPage(Dialog previous) {
        // Comparing with the previous dialog makes a second request wait for its own new dialog,
        // instead of returning the first one that is still recorded as the latest.
        waitUntil("the requests dialog", () -> ShadowDialog.getLatestDialog() instanceof WebDialog
                && ShadowDialog.getLatestDialog() != previous);
        WebView page = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The page must be Facebook's apprequests dialog.
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("/dialog/apprequests?"));
        return page;
    }

    /** Answers the dialog as Facebook's page does when the requests are sent. */
    private static void send(WebView page, String query) {
        // The redirect URL carries the request id and the to[] recipients in its query; the client
        // reading it as a success is what triggers the callbacks.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "fbconnect://success?" + query);
        idle();
    }

    private static Intent link(String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("mugenhr://open?" + query))
                .setClass(RuntimeEnvironment.getApplication(), mugenhr.class);
    }

    @Test
    public void loginFollowsTheCachedTokenUntilLogout() {
        primeFacebookLogin();
        startGame();
        mugenhr.FbVerifyLogin();
        assertTrue(received("ToCsetFbisLogin(1)"));

        mugenhr.FbLogout();
        mugenhr.FbVerifyLogin();
        assertTrue(received("ToCsetFbisLogin(0)"));
        // Logout must also clear the token cached in shared preferences, not only the session.
        assertFalse(TokenCachingStrategy.hasTokenInformation(
                new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).load()));
    }

    @Test
    public void myInfoTheFirstTimeAlsoGivesSuccessAndFriends() {
        primeFacebookLogin();
        startGame();
        mugenhr.FbMyInfo();
        waitUntil("the friend list", () -> count("ToCsetFbDataFriendList(") == 1);
        assertTrue(nativeCalls().stream().anyMatch(c -> c.startsWith("ToCsetFbDataMyInfo({\"id\":\"100001\",\"name\":\"Mugen Player\"")));
        assertEquals(1, count("ToCsetFbResponseCode(1)"));

        // A second FbMyInfo gives my info again, but neither another success code nor another
        // friend list; those come with the first call only.
        mugenhr.FbMyInfo();
        waitUntil("my info again", () -> count("ToCsetFbDataMyInfo({\"id\"") == 2);
        idle();
        assertEquals(1, count("ToCsetFbResponseCode(1)"));
        assertEquals(1, count("ToCsetFbDataFriendList("));
    }

    @Test
    public void friendListOfTheAskedType() {
        primeFacebookLogin();
        startGame();
        mugenhr.FbGetFriendList(2);
        waitUntil("the friend list", () -> count("ToCsetFbDataFriendList(") == 1);
        String list = nativeCalls().stream().filter(c -> c.startsWith("ToCsetFbDataFriendList(")).findFirst().get();
        // The friend list carries the friends data and ends with the requested type 2 as its last
        // argument.
        assertTrue(list.contains("\"friends\":{\"data\":[{\"id\":\"100002\"") && list.endsWith(", 2)"));
    }

    @Test
    public void inviteGoesToTheChosenFriendsOrIsCancelled() {
        primeFacebookLogin();
        startGame();
        mugenhr.FbInviteRequest();
        WebView page = requestsPage(null);
        // The friends to invite are offered in the dialog's suggestions parameter.
        assertEquals("AVinvite01,AVinvite02", Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("suggestions"));
        // to%5B0%5D is the percent-encoded to[0]. Each recipient gets its own ToCsetInviteSendData
        // call with request id 777, and the id list has a comma after each id.
        send(page, "request=777&to%5B0%5D=AVinvite01&to%5B1%5D=AVinvite02");
        assertTrue(received("ToCsetInviteSendData(AVinvite01, 777)"));
        assertTrue(received("ToCsetInviteSendData(AVinvite02, 777)"));
        assertTrue(received("ToCputFriendInviteIds(AVinvite01,AVinvite02,)"));
        assertTrue(received("ToCsetFbResponseCode(1)"));

        Dialog first = ShadowDialog.getLatestDialog();
        mugenhr.FbInviteRequest();
        requestsPage(first);
        // Cancelling the second dialog reports response code 2 instead of success.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue(received("ToCsetFbResponseCode(2)"));
    }

    @Test
    public void heartGoesToTheFriend() {
        primeFacebookLogin();
        startGame();
        mugenhr.FbSendRequest("100002");
        WebView page = requestsPage(null);
        // A heart is addressed through the to parameter to the single friend.
        assertEquals("100002", Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("to"));
        send(page, "request=888&to%5B0%5D=100002");
        assertTrue(received("ToCsetHeartSendData(100002, 888)"));
        assertTrue(received("ToCsetFbResponseCode(1)"));
    }

    @Test
    public void requestLinkReceivesHeartsAndDeletesTheRequests() {
        primeFacebookLogin();
        controller = Robolectric.buildActivity(mugenhr.class, link("request_ids=5001")).setup();
        idle();
        // no fbid yet: the link is ignored
        assertFalse(graph.received().stream().anyMatch(r -> r.contains("5001")));

        mugenhr.FbMyInfo();
        waitUntil("my info", () -> count("ToCsetFbDataFriendList(") == 1);
        // Once my info has given the user id 100001, the link is acted on: requests 5001 and 5002
        // are deleted by graph calls ending in _100001, and 9999 is refused with response code 2.
        controller.newIntent(link("request_ids=5001,5002,9999"));
        waitUntil("both requests deleted and the unknown one refused", () -> count("ToCsetFbResponseCode(2)") == 1
                && graph.received().stream().filter(r -> r.contains("_100001")).count() == 2);
        assertTrue(received("ToCsetHeartReceiveData(100002, 5001)"));
        // Only request 5001 turns into a received heart, from friend 100002.
        assertEquals(1, count("ToCsetHeartReceiveData("));
    }

    @Test
    public void withoutASessionMyInfoStartsTheLoginUi() {
        oneTag.status = 503;
        startGame();
        mugenhr.FbVerifyLogin();
        assertTrue(received("ToCsetFbisLogin(0)"));

        mugenhr.FbMyInfo();
        idle();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
        assertFalse(received("ToCsetFbResponseCode(3)")); // still logging in

        // Cancelling the login screen turns the pending my info call into response code 3.
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(received("ToCsetFbResponseCode(3)"));
    }
}
