package jp.co.jalmelin.mugenhr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.vellavex.adboost.sdk.AdView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class GameAdsTest extends GameTest {
    /**
     * Matches on the '?' after the id, so spot 1 matches "POST /spot/1?imp…" but not "POST
     * /spot/12?imp…"; received() is a fresh snapshot on each call, so polling sees new requests.
     */
    private boolean adRequested(int spotId) {
        return ads.received().stream().anyMatch(r -> r.startsWith("POST /spot/" + spotId + "?imp"));
    }

    @Test
    public void bannerAndIconAdsShowAndHide() {
        startGame();
        View banner = activity.findViewById(R.id.ad_view);
        View icon = activity.findViewById(R.id.icon_ad_view);
        assertTrue(banner instanceof AdView && icon instanceof AdView);
        waitUntil("the banner and icon ads", () -> adRequested(1) && adRequested(2));

        assertShownAndHidden(banner, mugenhr::showAdView, mugenhr::hideAdView);
        assertShownAndHidden(icon, mugenhr::showIconAdView, mugenhr::hideIconAdView);
    }

    /**
     * The view must start GONE, so each view's calls must leave it hidden again before the next
     * check; the idle() after each call lets work posted to the main looper run before visibility
     * is read.
     */
    private static void assertShownAndHidden(View view, Runnable show, Runnable hide) {
        assertEquals(View.GONE, view.getVisibility());
        show.run();
        idle();
        assertEquals(View.VISIBLE, view.getVisibility());
        hide.run();
        idle();
        assertEquals(View.GONE, view.getVisibility());
    }

    /**
     * Takes whichever dialog Robolectric saw shown last, so the cast fails if the latest one is
     * not an AlertDialog.
     */
    private AlertDialog shownDialogWithAd(int spotId) {
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        waitUntil("the dialog's ad", () -> adRequested(spotId));
        return dialog;
    }

    @Test
    public void interstitialQuitDialogAndDestroy() {
        startGame();
        mugenhr.showInterAdView();
        AlertDialog inters = shownDialogWithAd(3);
        inters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(inters.isShowing());

        // The first back press gives the quit dialog with spot 4's ad; its negative button keeps
        // the activity running.
        activity.onBackPressed();
        AlertDialog quit = shownDialogWithAd(4);
        quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(quit.isShowing());
        assertFalse(activity.isFinishing());

        // A second back press shows the quit dialog again, and this time its positive button
        // finishes the activity.
        activity.onBackPressed();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());

        mugenhr.showInterAdView();
        idle();
        AlertDialog open = (AlertDialog) ShadowDialog.getLatestDialog();
        // Destroying the activity while an interstitial is open must dismiss that dialog.
        controller.pause().stop().destroy();
        idle();
        assertFalse(open.isShowing());
    }
}
