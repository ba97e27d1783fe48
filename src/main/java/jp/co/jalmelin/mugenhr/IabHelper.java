/*
 * The hosting activity has to call handleActivityResult from its onActivityResult, because the
 * purchase result arrives only that way. startSetup binds the store's billing service, keeps it in
 * the shared service field and reports support to IInAppBilling.onSetupFinished;
 * launchPurchaseFlow and consume then use that field. handleActivityResult checks the signed
 * purchase data against the app's public key and passes the product id and token, or nulls on any
 * failure, to IInAppBilling.onPurchaseFinished.
 */
package jp.co.jalmelin.mugenhr;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

/** The Play Store's in-app billing (version 3): setup, purchase flow, signature check, consumption. */
public class IabHelper {
	static final int BILLING_API_VERSION = 3;
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Request code of the buy screen; handleActivityResult ignores results that carry any other
	 * code.
	 */
	static final int REQUEST_CODE = 10001;
	/**
	 * Item type for managed in-app products, as opposed to subscriptions.
	 */
	static final String ITEM_TYPE_INAPP = "inapp";

	private final Activity activity;
	private final String base64PublicKey;
	private final IInAppBilling billing;
	private IInAppBillingService service;

	IabHelper(Activity activity, String base64PublicKey, IInAppBilling billing) {
		this.activity = activity;
		this.base64PublicKey = base64PublicKey;
		this.billing = billing;
	}

	void startSetup() {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// No service in the store package answers the bind action, so setup is reported as failed
		// without trying to bind.
		if (activity.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
			Logger.d("IabHelper: billing service unavailable");
			billing.onSetupFinished(false);
			return;
		}
		// BIND_AUTO_CREATE starts the service if it is not running; the outcome arrives later on
		// the connection callbacks.
		activity.bindService(intent, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				try {
					// Setup succeeds only when the store answers OK for version 3 in-app items of
					// this package.
					billing.onSetupFinished(service.isBillingSupported(BILLING_API_VERSION,
							activity.getPackageName(), ITEM_TYPE_INAPP) == BILLING_RESPONSE_RESULT_OK);
				} catch (RemoteException e) {
					billing.onSetupFinished(false);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
		}, Context.BIND_AUTO_CREATE);
	}

	/** Starts the store's purchase screen; false when the store refuses. */
	boolean launchPurchaseFlow(String productId) {
		try {
			Bundle buyIntentBundle = service.getBuyIntent(BILLING_API_VERSION, activity.getPackageName(),
					productId, ITEM_TYPE_INAPP, "");
			// Any response code other than OK in the bundle means the store refuses the purchase.
			if (buyIntentBundle.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK) {
				return false;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// The store screen's result returns to the activity's onActivityResult with
			// REQUEST_CODE; the three zeros are the flag mask, the flag values and the extra
			// flags.
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE,
					new Intent(), 0, 0, 0);
			return true;
		} catch (Exception e) {
			Logger.d("IabHelper: purchase failed " + e);
			return false;
		}
	}

	/**
	 * Returns false for other request codes, leaving them to other handlers, and returns true once
	 * this request's outcome has been passed on.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE) {
			return false;
		}
		String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
		// A result intent without RESPONSE_CODE counts as OK, while no intent at all gives -1 and
		// so fails the check below.
		int response = data == null ? -1 : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		Logger.d("IabHelper: resultCode " + resultCode + " response " + response);

		String productId = null;
		String token = null;
		// The signature is checked before the JSON is read; a null signature makes Base64.decode
		// throw inside verify, which then returns false.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK
				&& purchaseData != null && verify(purchaseData, signature)) {
			try {
				JSONObject purchase = new JSONObject(purchaseData);
				productId = purchase.getString("productId");
				// If productId parses but purchaseToken does not, productId stays set with a null
				// token, which IInAppBilling treats as not bought.
				token = purchase.getString("purchaseToken");
			} catch (Exception e) {
				Logger.d("IabHelper: bad purchase data " + e);
			}
		}
		// Reached for every result of this request code, so the game always hears back, with nulls
		// for a cancel or a failure.
		billing.onPurchaseFinished(productId, token);
		return true;
	}

	boolean consume(String token) {
		try {
			return service.consumePurchase(BILLING_API_VERSION, activity.getPackageName(), token)
					== BILLING_RESPONSE_RESULT_OK;
		} catch (RemoteException e) {
			return false;
		}
	}

	private boolean verify(String purchaseData, String signature) {
		try {
			// The key string is a base64 X.509 SubjectPublicKeyInfo encoding of an RSA public key.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			// The store signs purchase data with SHA1withRSA; the signature extra is base64 and is
			// decoded before the check.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(purchaseData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Logger.d("IabHelper: signature verification failed " + e);
			return false;
		}
	}
}
