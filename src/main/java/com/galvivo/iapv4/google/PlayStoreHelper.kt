/*
 * Adapts one BillingClient to listener-style calls. startSetup must run first: it creates the
 * client that every other call reads, and a call made before it or after dispose answers
 * SERVICE_DISCONNECTED without touching the store. Inventory queries fill skuDetailsCache, which
 * launchPurchaseFlow reads so it can skip a details query. A purchase answer arrives through
 * purchasesUpdatedListener, which hands it to the single pending purchaseListener that launch set.
 * Each outcome is wrapped in a PlayStoreResult holding the billing response code.
 */
package com.galvivo.iapv4.google

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.galvivo.analytics.logger.LoggerImpl

/**
 * The Play Store steps the IAP v2 store takes (set up, inventory, purchase flow, consume), in the
 * callback shape it was written for, done with a BillingClient. Every listener is called once, on
 * the main thread. Only in-app (consumable) products: v2 has no subscriptions.
 */
class PlayStoreHelper(private val context: Context) {

    /**
     * Called straight from the BillingClientStateListener callback, not through post.
     */
    interface OnIabSetupFinishedListener {
        fun onIabSetupFinished(result: PlayStoreResult)
    }

    /**
     * inventory is never null: on failure it is whatever was filled before the error, possibly
     * empty.
     */
    interface QueryInventoryFinishedListener {
        fun onQueryInventoryFinished(result: PlayStoreResult, inventory: PlayStoreInventory)
    }

    /**
     * purchase is non-null only together with an OK result; every failure path passes null.
     */
    interface OnIabPurchaseFinishedListener {
        fun onIabPurchaseFinished(result: PlayStoreResult, purchase: PlayStorePurchase?)
    }

    /**
     * When the billing client gives no result, the code reported is ERROR.
     */
    interface OnConsumeFinishedListener {
        fun onConsumeFinished(purchase: PlayStorePurchase, result: PlayStoreResult)
    }

    /**
     * results has one entry per purchase, in the same order.
     */
    interface OnConsumeMultiFinishedListener {
        fun onConsumeMultiFinished(purchases: List<PlayStorePurchase>, results: List<PlayStoreResult>)
    }

    /**
     * Target of post, so the answers posted through it run on the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Null before startSetup and after dispose; each public call tests this first and fails fast.
     */
    private var billingClient: BillingClient? = null

    /** Sku details seen by the last inventory queries; a purchase flow needs the sku's details. */
    private val skuDetailsCache = HashMap<String, PlayStoreSkuDetails>()

    /** The purchase flow waiting for the billing client's PurchasesUpdatedListener. */
    private var purchaseListener: OnIabPurchaseFinishedListener? = null

    /**
     * Updates that arrive while no flow is pending are dropped, since there is no listener to
     * answer.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        val l = purchaseListener ?: return@PurchasesUpdatedListener
        // Cleared before calling back, so a listener that starts a new flow inside its callback
        // keeps its new pending listener, and a second update for the same flow is dropped.
        purchaseListener = null
        val code = billingResult.responseCode
        // Only the first purchase of the list is reported; any others are ignored here.
        val purchase: Purchase? = purchases?.firstOrNull()
        if (code == BillingClient.BillingResponseCode.OK && purchase != null) {
            try {
                // Building PlayStorePurchase from originalJson can throw; the catch reports ERROR
                // with a null purchase.
                val p = PlayStorePurchase(BillingClient.SkuType.INAPP, purchase.originalJson, purchase.signature)
                l.onIabPurchaseFinished(PlayStoreResult(code, "purchase successful"), p)
            } catch (e: Exception) {
                l.onIabPurchaseFinished(PlayStoreResult(BillingClient.BillingResponseCode.ERROR, "purchase data error: $e"), null)
            }
        } else {
            // OK without a purchase is a failure too: there is nothing to verify.
            val failCode = if (code == BillingClient.BillingResponseCode.OK) BillingClient.BillingResponseCode.ERROR else code
            // The billing client's debug message becomes the text; PlayStoreResult appends the
            // code.
            l.onIabPurchaseFinished(PlayStoreResult(failCode, billingResult.debugMessage), null)
        }
    }

    /**
     * The client is stored at once, before the connection answers; other methods only check it for
     * null, not whether it is connected.
     */
    fun startSetup(listener: OnIabSetupFinishedListener) {
        val client = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener(purchasesUpdatedListener)
            .build()
        billingClient = client
        // Only the first of the two callbacks reaches the listener; for example, a disconnect
        // after setup finished is only logged.
        var answered = false
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (answered) return
                answered = true
                // The code passes through unchanged, so a value such as BILLING_UNAVAILABLE
                // reaches the listener as a failure through isSuccess.
                listener.onIabSetupFinished(PlayStoreResult(billingResult.responseCode, "setup finished"))
            }

            override fun onBillingServiceDisconnected() {
                // A disconnect after the setup answer is only logged; the next call fails instead.
                LoggerImpl.w("[HiveIAP] PlayStoreHelper billing service disconnected")
                if (answered) return
                answered = true
                listener.onIabSetupFinished(PlayStoreResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "billing service disconnected"))
            }
        })
    }

    /**
     * Owned purchases only; no sku details are queried and skuDetailsCache is left as it is.
     */
    fun queryInventoryAsync(listener: QueryInventoryFinishedListener) {
        queryInventoryAsync(false, emptyList(), listener)
    }

    /** Owned in-app purchases, and with querySkuDetails the details of moreSkus. */
    fun queryInventoryAsync(querySkuDetails: Boolean, moreSkus: List<String>, listener: QueryInventoryFinishedListener) {
        val client = billingClient
        val inventory = PlayStoreInventory()
        if (client == null) {
            post { listener.onQueryInventoryFinished(PlayStoreResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "helper is not set up"), inventory) }
            return
        }
        // Synchronous query on the caller's thread; only its OK reply is read further.
        val owned = client.queryPurchases(BillingClient.SkuType.INAPP)
        if (owned.responseCode != BillingClient.BillingResponseCode.OK) {
            post { listener.onQueryInventoryFinished(PlayStoreResult(owned.responseCode, "query purchases failed"), inventory) }
            return
        }
        try {
            // Keyed by sku, so two owned purchases of one sku leave only the later one.
            owned.purchasesList?.forEach {
                inventory.purchaseMap[it.sku] = PlayStorePurchase(BillingClient.SkuType.INAPP, it.originalJson, it.signature)
            }
        } catch (e: Exception) {
            post { listener.onQueryInventoryFinished(PlayStoreResult(BillingClient.BillingResponseCode.ERROR, "purchase data error: $e"), inventory) }
            return
        }
        // With no details to fetch, the answer is OK with the owned purchases only.
        if (!querySkuDetails || moreSkus.isEmpty()) {
            post { listener.onQueryInventoryFinished(PlayStoreResult(BillingClient.BillingResponseCode.OK, "inventory"), inventory) }
            return
        }
        val params = SkuDetailsParams.newBuilder().setSkusList(ArrayList(moreSkus)).setType(BillingClient.SkuType.INAPP).build()
        client.querySkuDetailsAsync(params) { billingResult, list ->
            var code = billingResult.responseCode
            var message = "inventory"
            // A non-OK details reply still returns the owned purchases, with that code and no sku
            // details.
            if (code == BillingClient.BillingResponseCode.OK) {
                try {
                    list?.forEach {
                        val details = PlayStoreSkuDetails(BillingClient.SkuType.INAPP, it.originalJson)
                        // Stored both in this inventory and in the cache; cache entries are
                        // overwritten by later queries but never removed, not even by dispose.
                        inventory.skuMap[details.sku] = details
                        skuDetailsCache[details.sku] = details
                    }
                } catch (e: Exception) {
                    // A bad entry stops the loop; entries parsed before it stay in the inventory
                    // and the cache.
                    code = BillingClient.BillingResponseCode.ERROR
                    message = "sku details error: $e"
                }
            }
            post { listener.onQueryInventoryFinished(PlayStoreResult(code, message), inventory) }
        }
    }

    /**
     * Starts the store's purchase screen for sku. requestCode and developerPayload are kept for the
     * callers' shape: the billing client answers through its listener, not onActivityResult, and
     * takes no payload at launch.
     */
    fun launchPurchaseFlow(activity: Activity, sku: String, requestCode: Int, listener: OnIabPurchaseFinishedListener, developerPayload: String) {
        val client = billingClient
        if (client == null) {
            post { listener.onIabPurchaseFinished(PlayStoreResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "helper is not set up"), null) }
            return
        }
        // A cached sku launches at once, with no details query.
        val details = skuDetailsCache[sku]
        if (details != null) {
            launch(client, activity, details, listener)
            return
        }
        // This helper did not query the sku yet (e.g. a setup that skipped the inventory): ask now.
        val params = SkuDetailsParams.newBuilder().setSkusList(arrayListOf(sku)).setType(BillingClient.SkuType.INAPP).build()
        client.querySkuDetailsAsync(params) { billingResult, list ->
            val found = list?.firstOrNull { it.sku == sku }
            // Any failure here becomes ITEM_UNAVAILABLE, so a NETWORK_ERROR reply or a reply
            // without this sku reaches the caller as ITEM_UNAVAILABLE.
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || found == null) {
                post { listener.onIabPurchaseFinished(PlayStoreResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "no sku details for $sku"), null) }
                return@querySkuDetailsAsync
            }
            try {
                val queried = PlayStoreSkuDetails(BillingClient.SkuType.INAPP, found.originalJson)
                // Cached so the next purchase of this sku skips the query.
                skuDetailsCache[sku] = queried
                launch(client, activity, queried, listener)
            } catch (e: Exception) {
                post { listener.onIabPurchaseFinished(PlayStoreResult(BillingClient.BillingResponseCode.ERROR, "sku details error: $e"), null) }
            }
        }
    }

    /**
     * purchaseListener is set before launchBillingFlow so an update arriving during the call finds
     * it; a listener still pending from an earlier flow is replaced and never answered.
     */
    private fun launch(client: BillingClient, activity: Activity, details: PlayStoreSkuDetails, listener: OnIabPurchaseFinishedListener) {
        purchaseListener = listener
        val result = client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build())
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            // A refused launch clears the pending listener at once, so only the failure posted
            // here answers it.
            purchaseListener = null
            post { listener.onIabPurchaseFinished(PlayStoreResult(result.responseCode, result.debugMessage), null) }
        }
    }

    fun consumeAsync(purchase: PlayStorePurchase, listener: OnConsumeFinishedListener) {
        val client = billingClient
        if (client == null) {
            post { listener.onConsumeFinished(purchase, PlayStoreResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "helper is not set up")) }
            return
        }
        // Consumption is identified by the purchase token alone.
        client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) { billingResult, _ ->
            post { listener.onConsumeFinished(purchase, PlayStoreResult(billingResult?.responseCode ?: BillingClient.BillingResponseCode.ERROR, "consume")) }
        }
    }

    /** Consumes the purchases one after another; the results line up with the purchases by index. */
    fun consumeAsync(purchases: List<PlayStorePurchase>, listener: OnConsumeMultiFinishedListener) {
        val results = ArrayList<PlayStoreResult>()
        // Each consume starts only after the previous one answered; an empty list posts an empty
        // results list at once.
        fun next(i: Int) {
            if (i >= purchases.size) {
                post { listener.onConsumeMultiFinished(purchases, results) }
                return
            }
            consumeAsync(purchases[i], object : OnConsumeFinishedListener {
                override fun onConsumeFinished(purchase: PlayStorePurchase, result: PlayStoreResult) {
                    results.add(result)
                    next(i + 1)
                }
            })
        }
        next(0)
    }

    /** The billing client does not answer through activity results, so none is ours. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    /**
     * Any pending purchase listener is dropped without an answer; the sku details cache is kept.
     */
    fun dispose() {
        billingClient?.endConnection()
        billingClient = null
        purchaseListener = null
    }

    /**
     * Every answer posted here runs later on the main looper, never inside the calling method.
     */
    private fun post(r: () -> Unit) {
        mainHandler.post(r)
    }
}
