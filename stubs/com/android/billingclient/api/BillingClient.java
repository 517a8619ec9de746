// Stand-in for Google Play Billing Library 3.x (com.android.billingclient:billing), which no registry here serves.
// It connects at once, knows each SKU asked for (with no price), owns nothing, and answers every purchase
// flow unpaid (USER_CANCELED). Only a test's own call to its PurchasesUpdatedListener can hand in a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public final class BillingClient {

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() { return this; }

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }

        /**
         * The library throws IllegalArgumentException here when no listener is set or pending
         * purchases are not enabled; this builds anyway.
         */
        public BillingClient build() { return new BillingClient(listener); }
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    /** Callbacks come on the main thread, as the library's do. */
    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public boolean isReady() { return ready; }

    public void startConnection(final BillingClientStateListener stateListener) {
        // Ready before the setup callback runs; the library's client is ready only once its
        // service connects.
        ready = true;
        onMain(() -> stateListener.onBillingSetupFinished(result(OK, "")));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> list = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                list.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.getSkuType()).put("price", "").toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        onMain(() -> responseListener.onSkuDetailsResponse(result(OK, ""), list));
    }

    /** Opens no payment screen: the flow ends at once, unpaid. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        onMain(() -> listener.onPurchasesUpdated(result(USER_CANCELED, "stand-in: nothing is paid"), null));
        return result(OK, "");
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(result(OK, ""), new ArrayList<Purchase>());
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener ackListener) {
        // Ignores the token: every acknowledgement succeeds, unlike the library, which checks it
        // with Google Play.
        onMain(() -> ackListener.onAcknowledgePurchaseResponse(result(OK, "")));
    }
}
