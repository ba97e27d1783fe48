/*
 * Connects the native game to IabHelper for one purchase at a time. Setup starts in the
 * constructor, and its outcome arrives in onSetupFinished. PurchaseRequest keeps the product id
 * and mode in fields that onPurchaseFinished reports back through ToCsetPurchaseResult, so a
 * second request made before the first finishes replaces them.
 */
package jp.co.jalmelin.mugenhr;

import android.app.Activity;

public class IInAppBilling {
	public final IabHelper mHelper;
	private boolean setupDone = false;
	private String productId;
	private int mode;

	// the purchase's outcome to C++: isPurchased 1 when bought, 0 when not
	public static native void ToCsetPurchaseResult(String productId, int mode, int isPurchased);

	public IInAppBilling(Activity activity, String key) {
		mHelper = new IabHelper(activity, key, this);
		mHelper.startSetup();
	}

	public void PurchaseRequest(String productId, int mode) {
		Logger.d("PurchaseRequest:" + productId + " mode:" + mode);
		this.productId = productId;
		this.mode = mode;
		// Short-circuit: the store is not asked before a successful setup, and either failure is
		// reported to the game as not bought at once.
		if (!setupDone || !mHelper.launchPurchaseFlow(productId)) {
			ToCsetPurchaseResult(productId, mode, 0);
		}
	}

	void onSetupFinished(boolean available) {
		Logger.d("IInAppBilling setup:" + available);
		setupDone = available;
	}

	// token is null when the purchase failed or did not verify
	void onPurchaseFinished(String boughtId, String token) {
		// The purchase counts only when a token came back for the requested product and consuming
		// it succeeded; consuming also lets the product be bought again.
		boolean bought = token != null && boughtId.equals(productId) && mHelper.consume(token);
		ToCsetPurchaseResult(productId, mode, bought ? 1 : 0);
	}
}
