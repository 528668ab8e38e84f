// Stand-in for the ONE store IAP v5 API (not the real SDK): only the members the SDK calls; no purchase succeeds.
// Each call answers once, posted to the main looper: connected, billing supported, asked products
// listed, no purchases owned, and every purchase flow ends with code 1 (canceled).
package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class PurchaseClient {
    public PurchaseClient(Context context, String base64PublicKey) {}

    public interface ErrorListener {
        void onError(IapResult result);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    public interface ServiceConnectionListener {
        void onConnected();

        void onDisconnected();

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    public interface BillingSupportedListener extends ErrorListener {
        void onSuccess();
    }

    public interface QueryProductsListener extends ErrorListener {
        void onSuccess(List<ProductDetail> productDetails);
    }

    public interface QueryPurchaseListener extends ErrorListener {
        void onSuccess(List<PurchaseData> purchaseDataList, String productType);
    }

    public interface PurchaseFlowListener extends ErrorListener {
        void onSuccess(PurchaseData purchaseData);
    }

    public interface ConsumeListener extends ErrorListener {
        void onSuccess(PurchaseData purchaseData);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void launchUpdateOrInstallFlow(Activity activity) {}

    public void connect(final ServiceConnectionListener l) { post(l::onConnected); }

    public void terminate() {}

    public void isBillingSupportedAsync(int apiVersion, final BillingSupportedListener l) { post(l::onSuccess); }

    public void queryProductsAsync(int apiVersion, ArrayList<String> productIds, String productType, final QueryProductsListener l) {
        final List<ProductDetail> list = new ArrayList<>();
        // Each asked id becomes a product with a fixed price of 1100 and the id as its title,
        // instead of the store's catalogue.
        for (String id : productIds) list.add(new ProductDetail(id, productType, "1100", id));
        post(() -> l.onSuccess(list));
    }

    public void queryPurchasesAsync(int apiVersion, final String productType, final QueryPurchaseListener l) {
        post(() -> l.onSuccess(new ArrayList<PurchaseData>(), productType));
    }

    public void launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, String productId, String productName,
                                        String productType, String developerPayload, String gameUserId, boolean promotionApplicable,
                                        final PurchaseFlowListener l) {
        post(() -> l.onError(new IapResult(1, "stand-in store: not paid")));
    }

    public void consumeAsync(int apiVersion, PurchaseData purchaseData, final ConsumeListener l) {
        // Consuming always fails with code 8 here, where the real store consumes an owned
        // purchase.
        post(() -> l.onError(new IapResult(8, "stand-in store: not owned")));
    }

    /**
     * Always false, whereas the real client parses the purchase result intent.
     */
    public boolean handlePurchaseData(Intent data) { return false; }
}
