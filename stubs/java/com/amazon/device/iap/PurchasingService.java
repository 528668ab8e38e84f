// Stand-in for the Amazon In-App Purchasing API (not the real SDK): only the members the SDK calls; no purchase succeeds.
// Each request answers once, posted to the main looper: product data lists every asked sku as a
// consumable, a purchase FAILS, purchase updates are empty and the user is derived from the app.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {
    /**
     * Fixed to true in this stub, whereas in the Amazon API it tells whether the app runs in
     * sandbox mode.
     */
    public static final boolean IS_SANDBOX_MODE = true;
    private static PurchasingListener listener;
    private static String packageName = "";

    private PurchasingService() {}

    public static void registerListener(Context context, PurchasingListener l) {
        listener = l;
        if (context != null) packageName = context.getPackageName();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static UserData user() {
        return new UserData("amzn-" + Integer.toHexString(packageName.hashCode()), "US");
    }

    public static RequestId getUserData() {
        final RequestId id = new RequestId();
        final PurchasingListener l = listener;
        if (l != null) post(() -> l.onUserDataResponse(new UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, user())));
        return id;
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId id = new RequestId();
        final Map<String, Product> data = new LinkedHashMap<>();
        for (String sku : skus) data.put(sku, new Product(sku, ProductType.CONSUMABLE, "$0.99", sku, sku));
        final PurchasingListener l = listener;
        if (l != null) post(() -> l.onProductDataResponse(new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL, data)));
        return id;
    }

    public static RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        final PurchasingListener l = listener;
        if (l != null) post(() -> l.onPurchaseResponse(new PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED, user(), null)));
        return id;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId id = new RequestId();
        final PurchasingListener l = listener;
        if (l != null) post(() -> l.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, user(), new ArrayList<Receipt>(), false)));
        return id;
    }

    /**
     * Empty body: the Amazon API would report this fulfillment result for the receipt to Amazon.
     */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }
}
