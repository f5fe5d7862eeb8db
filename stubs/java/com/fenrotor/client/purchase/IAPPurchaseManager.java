/* Stand-in for the billing host (the store's in-app billing service), which cannot run here.
 * Every purchase prompt is answered unpaid. Only a test's own call to setPurchase records a paid
 * purchase; grantPendingPurchases grants those and nothing else. Each call is logged under the
 * tag "IAPPurchaseManager". */
package com.fenrotor.client.purchase;

import android.app.Activity;
import android.util.Log;

import com.fenrotor.engine.jni.autovalue.NativePurchaseContext;

import java.util.ArrayList;
import java.util.List;

public class IAPPurchaseManager {
    public static final String TAG = "IAPPurchaseManager";

    private static final List<String> paidProducts = new ArrayList<>();

    private final Activity activity;
    private final boolean fromGameActivity;

    public IAPPurchaseManager(Activity activity, boolean fromGameActivity) {
        this.activity = activity;
        this.fromGameActivity = fromGameActivity;
    }

    public void promptPurchase(long userId, String productId) {
        answerUnpaid("promptPurchase", userId, productId, "");
    }

    public void promptPurchaseWithContext(long userId, String productId, NativePurchaseContext purchaseContext) {
        answerUnpaid("promptPurchaseWithContext", userId, productId, String.valueOf(purchaseContext));
    }

    public void promptPurchaseWithPayload(long userId, String productId, String payload) {
        answerUnpaid("promptPurchaseWithPayload", userId, productId, String.valueOf(payload));
    }

    public void promptPurchaseWithPaymentSessionId(long userId, String productId, String paymentSessionId) {
        answerUnpaid("promptPurchaseWithPaymentSessionId", userId, productId, paymentSessionId);
    }

    private void answerUnpaid(String prompt, long userId, String productId, String extra) {
        Log.i(TAG, prompt + ": user " + userId + ", product " + productId + " " + extra + " -> unpaid");
    }

    /** A test's own purchase: the only way a product becomes paid here. */
    public static synchronized void setPurchase(String productId) {
        paidProducts.add(productId);
    }

    public static synchronized void grantPendingPurchases(Activity activity, boolean fromGameActivity) {
        Log.i(TAG, "grantPendingPurchases: " + paidProducts.size() + " paid");
        for (String productId : paidProducts) {
            Log.i(TAG, "granted " + productId);
        }
        paidProducts.clear();
    }
}
