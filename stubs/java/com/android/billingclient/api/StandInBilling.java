// Stand-in for Google Play Billing (not the real SDK): only the members the SDK calls; answers unpaid unless a test sets it to paid.
// The store's side of the stand-in: whether billing flows end paid (set only by tests) and the
// purchases owned since then, shared by every BillingClient of the process.
package com.android.billingclient.api;

import android.util.Base64;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.json.JSONObject;

public final class StandInBilling {
    private static volatile boolean paid = false;
    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<String> ownedTypes = new ArrayList<>();

    private StandInBilling() {}

    /** Makes the following billing flows end with a purchase. Package-private: only test code
     *  in this package (src/test) reaches it. */
    static void setPaidForTests(boolean value) {
        paid = value;
        if (!value) {
            synchronized (owned) {
                owned.clear();
                ownedTypes.clear();
            }
        }
    }

    static boolean isPaid() { return paid; }

    /** The signature the stand-in store gives a purchase: Base64 of the SHA-256 of its JSON. */
    public static String sign(String json) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes("UTF-8"));
        return Base64.encodeToString(digest, Base64.NO_WRAP);
    }

    static Purchase own(String packageName, String sku, String type) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("orderId", "GPA.STANDIN-" + UUID.randomUUID());
        jo.put("packageName", packageName);
        jo.put("productId", sku);
        jo.put("purchaseTime", System.currentTimeMillis());
        jo.put("purchaseState", Purchase.PurchaseState.PURCHASED);
        jo.put("purchaseToken", "token-" + UUID.randomUUID());
        jo.put("acknowledged", false);
        String json = jo.toString();
        Purchase p = new Purchase(json, sign(json));
        synchronized (owned) {
            owned.add(p);
            ownedTypes.add(type);
        }
        return p;
    }

    static List<Purchase> owned(String type) {
        List<Purchase> list = new ArrayList<>();
        synchronized (owned) {
            for (int i = 0; i < owned.size(); i++) {
                if (ownedTypes.get(i).equals(type)) list.add(owned.get(i));
            }
        }
        return list;
    }

    static boolean isOwned(String token) {
        synchronized (owned) {
            for (Purchase p : owned) {
                if (p.getPurchaseToken().equals(token)) return true;
            }
        }
        return false;
    }

    static boolean consume(String token) {
        synchronized (owned) {
            for (int i = 0; i < owned.size(); i++) {
                if (owned.get(i).getPurchaseToken().equals(token)) {
                    owned.remove(i);
                    ownedTypes.remove(i);
                    return true;
                }
            }
        }
        return false;
    }
}
