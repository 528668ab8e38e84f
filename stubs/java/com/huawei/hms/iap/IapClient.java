// Stand-in for Huawei HMS In-App Purchases (not the real SDK): only the members the SDK calls; no purchase succeeds.
// The environment is ready, asked products are listed, owned purchases are empty and a purchase
// intent fails (no store here to pay in).
package com.huawei.hms.iap;

import android.content.Intent;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;
import java.util.ArrayList;
import java.util.List;

public class IapClient {
    public static final class PriceType {
        public static final int IN_APP_CONSUMABLE = 0;
        public static final int IN_APP_NONCONSUMABLE = 1;
        public static final int IN_APP_SUBSCRIPTION = 2;

        private PriceType() {}
    }

    public Task<IsEnvReadyResult> isEnvReady() { return Task.success(new IsEnvReadyResult()); }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        List<ProductInfo> list = new ArrayList<>();
        if (req.getProductIds() != null) {
            // Each listed product gets the same fixed price, micros price and currency, with its
            // id reused as name and description, unlike the real store, which returns the values
            // set up for each product.
            for (String id : req.getProductIds()) list.add(new ProductInfo(id, req.getPriceType(), "0.99", 990000L, "USD", id, id));
        }
        return Task.success(new ProductInfoResult(list));
    }

    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        return Task.failure(new IapApiException(new Status(OrderStatusCode.ORDER_STATE_FAILED, "stand-in store: not paid")));
    }

    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        return Task.success(new OwnedPurchasesResult(new ArrayList<String>(), new ArrayList<String>()));
    }

    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        // Consuming always fails, whatever purchase token the request carries.
        return Task.failure(new IapApiException(new Status(60003, "stand-in store: not owned")));
    }

    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        // The intent is ignored, and a cancelled result comes back whatever it holds.
        return new PurchaseResultInfo(OrderStatusCode.ORDER_STATE_CANCEL, "stand-in store: not paid", null, null);
    }
}
