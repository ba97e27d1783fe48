/*
 * Tests the in-app purchase path. With no billing service bound, a buy request reports a result of
 * 0 to the game. A result with a request code other than the billing one goes on to the Facebook
 * handling. With a fake Play Store bound through Robolectric, a purchase is consumed and reported
 * with result 1 only when its signature verifies against the billing object's key. The test builds
 * purchases itself as signed JSON in result intents, so it holds both halves of an RSA key pair.
 */
package jp.co.jalmelin.mugenhr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class PurchaseTest extends GameTest {
    /** A store that sells everything: it lies among the tests alone. */
    static class PaidStore extends IInAppBillingService.Stub {
        /**
         * Purchase tokens passed to consumePurchase, in call order; every method of this store
         * answers 0, the in-app billing v3 OK code.
         */
        final List<String> consumed = new ArrayList<>();

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return 0;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle result = new Bundle();
            // The buy intent's action carries the sku, e.g. store.buy.gem_200. FLAG_IMMUTABLE is
            // set because newer Android versions reject a PendingIntent with no mutability flag.
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("store.buy." + sku), PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            consumed.add(purchaseToken);
            return 0;
        }
    }

    /**
     * Registers a service of package com.android.vending with an intent filter for the billing
     * BIND action, so the package manager resolves the intent. It then has Robolectric hand this
     * PaidStore binder to bindService for that intent. It must run before anything binds to the
     * intent.
     */
    private static PaidStore installPaidStore() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName("com.android.vending", "store.BillingService");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ServiceInfo info = new ServiceInfo();
        info.packageName = component.getPackageName();
        info.name = component.getClassName();
        shadowOf(app.getPackageManager()).addOrUpdateService(info);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(bind.getAction()));
        PaidStore store = new PaidStore();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, store);
        return store;
    }

    /**
     * Builds the extras a store result carries. RESPONSE_CODE is 0, and the data is e.g.
     * {"productId":"gem_200","purchaseToken":"token-2"}. The signature is a Base64 SHA1withRSA
     * signature over the data's bytes in the default charset.
     */
    private static Intent purchase(String productId, String token, PrivateKey key) throws Exception {
        String data = "{\"productId\":\"" + productId + "\",\"purchaseToken\":\"" + token + "\"}";
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(key);
        signature.update(data.getBytes());
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signature.sign(), Base64.DEFAULT));
    }

    /**
     * Any reported purchase result counts, whatever its product, quantity or outcome.
     */
    private static boolean purchaseReported() {
        return nativeCalls().stream().anyMatch(c -> c.startsWith("ToCsetPurchaseResult"));
    }

    @Test
    public void withoutAStoreNothingIsBought() {
        startGame();
        mugenhr.buyRequest("gem_100", 2);
        idle();
        assertTrue(received("ToCsetPurchaseResult(gem_100, 2, 0)"));
    }

    @Test
    public void otherActivityResultsGoOnToFacebook() {
        startGame();
        // Null data and RESULT_CANCELED with a non-billing request code must reach the Facebook
        // handling, which reports code 2, and must report no purchase.
        activity.onActivityResult(64206, Activity.RESULT_CANCELED, null);
        assertTrue(received("ToCsetFbResponseCode(2)"));
        assertFalse(purchaseReported());
    }

    @Test
    public void onlyAVerifiedPurchaseIsConsumedAndBought() throws Exception {
        PaidStore store = installPaidStore();
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        startGame();

        // the game's key check stays: no key, so no purchase verifies
        mugenhr.buyRequest("gem_100", 2);
        idle();
        // The signature is valid, but the game's own billing has no key to check it against, so
        // the result is 0 and no token is consumed.
        ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(IabHelper.REQUEST_CODE, buy.requestCode);
        activity.onActivityResult(buy.requestCode, Activity.RESULT_OK, purchase("gem_100", "token-1", keys.getPrivate()));
        assertTrue(received("ToCsetPurchaseResult(gem_100, 2, 0)"));
        assertTrue(store.consumed.isEmpty());

        // behind the check: billing made with the test's own key
        IInAppBilling billing = new IInAppBilling(activity, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT));
        idle();
        billing.PurchaseRequest("gem_200", 1);
        // Calls the helper directly rather than going through the activity. A true return means
        // the helper took the request code as its own; the verified purchase is then reported as 1
        // and its token consumed.
        assertTrue(billing.mHelper.handleActivityResult(IabHelper.REQUEST_CODE, Activity.RESULT_OK,
                purchase("gem_200", "token-2", keys.getPrivate())));
        assertTrue(received("ToCsetPurchaseResult(gem_200, 1, 1)"));
        assertEquals(Arrays.asList("token-2"), store.consumed);
    }
}
