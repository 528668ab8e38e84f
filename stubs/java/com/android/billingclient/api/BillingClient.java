// Stand-in for Google Play Billing (not the real SDK): only the members the SDK calls; answers unpaid unless a test sets it to paid.
// Every asynchronous answer is posted to the main looper, once per call. Unpaid (the default):
// setup OK, sku details made up for the asked skus, no purchases owned, and every billing flow ends
// with BILLING_UNAVAILABLE. Paid (StandInBilling.setPaidForTests(true), tests only): a billing flow
// ends with a purchase that queryPurchases lists until it is consumed.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;

public class BillingClient {
    private final PurchasesUpdatedListener listener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here; Play Billing uses it to bind to the Play Store.
     */
    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {}
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
        public static final String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
        public static final String PRICE_CHANGE_CONFIRMATION = "priceChangeConfirmation";

        private FeatureType() {}
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {}
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() { return this; }

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }

        /**
         * Builds even with no listener and without enablePendingPurchases, whereas the Play
         * Billing builder throws IllegalArgumentException in those cases.
         */
        public BillingClient build() { return new BillingClient(listener); }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static BillingResult ok() { return new BillingResult(BillingResponseCode.OK, ""); }

    /**
     * Sets ready at once, before the posted setup answer, without binding to any Play Store
     * service.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        post(() -> stateListener.onBillingSetupFinished(ok()));
    }

    public boolean isReady() { return ready; }

    public void endConnection() { ready = false; }

    /**
     * Answers OK for every feature, whereas Play Billing checks whether the installed Play Store
     * supports it.
     */
    public BillingResult isFeatureSupported(String feature) { return ok(); }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener l) {
        final List<SkuDetails> list = new ArrayList<>();
        try {
            for (String sku : params.skus) {
                JSONObject jo = new JSONObject();
                jo.put("productId", sku);
                jo.put("type", params.type);
                jo.put("price", "$0.99");
                jo.put("price_amount_micros", 990000L);
                jo.put("price_currency_code", "USD");
                jo.put("title", sku);
                jo.put("description", sku);
                list.add(new SkuDetails(jo.toString()));
            }
        } catch (Exception e) {
            post(() -> l.onSkuDetailsResponse(new BillingResult(BillingResponseCode.ERROR, e.toString()), null));
            return;
        }
        post(() -> l.onSkuDetailsResponse(ok(), list));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String sku = params.skuDetails != null ? params.skuDetails.getSku() : "";
        final String type = params.skuDetails != null ? params.skuDetails.getType() : SkuType.INAPP;
        if (!StandInBilling.isPaid()) {
            post(() -> notifyUpdated(new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "stand-in store: not paid"), null));
            return ok();
        }
        final Purchase purchase;
        try {
            purchase = StandInBilling.own(activity != null ? activity.getPackageName() : "", sku, type);
        } catch (Exception e) {
            post(() -> notifyUpdated(new BillingResult(BillingResponseCode.ERROR, e.toString()), null));
            return ok();
        }
        post(() -> notifyUpdated(ok(), Collections.singletonList(purchase)));
        return ok();
    }

    private void notifyUpdated(BillingResult result, List<Purchase> purchases) {
        if (listener != null) listener.onPurchasesUpdated(result, purchases);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(ok(), StandInBilling.owned(skuType));
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener l) {
        final String token = params.purchaseToken;
        final int code = StandInBilling.consume(token) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        post(() -> l.onConsumeResponse(new BillingResult(code, ""), token));
    }

    /**
     * Only checks that the token is owned; unlike Play Billing, it records no acknowledgement of
     * the purchase.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener l) {
        final int code = StandInBilling.isOwned(params.purchaseToken) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        post(() -> l.onAcknowledgePurchaseResponse(new BillingResult(code, "")));
    }
}
