/*
 * Lays a full-screen overlay from the adfurikun layout over the activity's content and drives the
 * two AdViews inside it. Both views are resumed as soon as they are found, so they start running
 * at construction. The public show and hide methods only switch visibility, and they always do it
 * on the UI thread.
 */
package jp.co.jalmelin.mugenhr;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.vellavex.adboost.sdk.AdView;

public class Adfurikun {
	private final Activity activity;
	private final AdView adView;
	private final AdView iconAdView;

	public Adfurikun(Activity activity) {
		this.activity = activity;

		// No parent is given because addContentView attaches the view with its own match-parent
		// parameters.
		View layout = activity.getLayoutInflater().inflate(R.layout.adfurikun, null);
		activity.addContentView(layout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		adView = layout.findViewById(R.id.ad_view);
		iconAdView = layout.findViewById(R.id.icon_ad_view);
		adView.onResume();
		iconAdView.onResume();
	}

	public void showAdView() {
		setVisibility(adView, View.VISIBLE);
	}

	public void hideAdView() {
		// GONE, unlike INVISIBLE, also frees the space the view took in the layout.
		setVisibility(adView, View.GONE);
	}

	public void showIconAdView() {
		setVisibility(iconAdView, View.VISIBLE);
	}

	public void hideIconAdView() {
		setVisibility(iconAdView, View.GONE);
	}

	// The game calls these from its GL thread.
	private void setVisibility(final View view, final int visibility) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				view.setVisibility(visibility);
			}
		});
	}
}
