/*
 * Shows a dialog holding a medium-rectangle AdView, either as a closable interstitial or as the
 * back key's quit confirmation. Only one dialog is kept in the dialog field, and each dialog's
 * dismiss listener pauses and destroys its own ad view.
 */
package jp.co.jalmelin.mugenhr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.vellavex.adboost.sdk.AdSize;
import com.vellavex.adboost.sdk.AdView;

public class IntersAd {
	// index 0: the game's interstitial, index 1: the quit dialog of the back key
	private static final int[] SPOT_IDS = {3, 4};

	private final Activity activity;
	private Dialog dialog;

	public IntersAd(Activity activity) {
		this.activity = activity;
	}

	public void showIntersAd(int index) {
		Logger.d("showIntersAd:" + index);
		// Closing the previous dialog first keeps at most one ad dialog on screen.
		adFinalizeAll();

		// An index other than 0 or 1 throws ArrayIndexOutOfBoundsException here.
		final AdView adView = new AdView(activity, SPOT_IDS[index], AdSize.MEDIUM_RECTANGLE);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(adView);
		if (index == 0) {
			builder.setPositiveButton(R.string.inters_close, null);
		} else {
			builder.setMessage(R.string.inters_quit_message)
					.setPositiveButton(R.string.inters_quit, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							activity.finish();
						}
					})
					.setNegativeButton(R.string.inters_cancel, null);
		}

		dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				adView.onPause();
				adView.onDestroy();
				// Dismiss listeners run from a posted message, so the old dialog's listener can
				// fire after the field already holds the new dialog; this check keeps the new one.
				if (dialog == d) dialog = null;
			}
		});
		dialog.show();
		adView.onResume();
	}

	public void adFinalizeAll() {
		if (dialog != null) dialog.dismiss();
	}
}
