/*
 * Adapts Google Play Billing to the IAPV4 market interface: it connects a BillingClient, launches
 * purchases and subscription replacements, restores owned items, and finishes transactions,
 * reporting every outcome through the listener or IAPV4Impl. The flags isPurchasing and
 * isRestoring gate all of these entry points, so only one purchase or restore runs at a time.
 * purchasingState carries a request from the moment its flow is launched until its result reaches
 * handlePurchase and finishPurchaseTransaction, which clear it. marketConnect must run first
 * because it creates billingClient; purchases also need playStoreProducts to already hold the
 * pid's Play product. Restores and purchase launches are posted to the main looper, so their
 * results arrive later through the tasks and listeners created here.
 */
package com.galvivo.iapv4.google

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetailsParams
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.standalone.HiveLifecycle

import org.json.JSONException
import org.json.JSONObject

/**
 * Deprecation warnings are suppressed for the whole object, which covers the SkuDetails-based
 * billing calls and the synchronous purchase query used below.
 */
@Suppress("DEPRECATION")
object PlayStore: BaseMarketAPI() {
    /**
     * Set true in onPause and false in onResume, so it mirrors the host activity's foreground
     * state as seen by this object.
     */
    internal var isPause = false

    /**
     * Set just before a purchase flow is launched and cleared only in finishPurchaseTransaction or
     * onDestroy; while it is true, purchase, purchaseSubscriptionUpdate, restore and
     * restoreSubscription all answer IN_PROGRESS at once.
     */
    internal var isPurchasing = false
    /**
     * Set by restore and restoreSubscription before their task is posted, and cleared on every
     * exit of dispatchRestore, in finishPurchaseTransaction and in onDestroy.
     */
    internal var isRestoring = false
    internal var bSupportSubs = false
    internal var bSupportSubsUpdate = false

    /**
     * Created once, by the first marketConnect. Every other method that touches it, including
     * onDestroy, needs marketConnect to have run, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var billingClient: BillingClient

    /**
     * Play product details keyed by market pid (sku). purchase, dispatchRestore, consumePurchase
     * and acknowledgePurchase look products up here, so a pid missing from this map is treated as
     * unknown.
     */
    internal val playStoreProducts = HashMap<String, PlayStoreProduct>()

    /**
     * Owned purchases keyed by sku, written by dispatchRestore and by finishPurchaseTransaction
     * for PURCHASED items. A later purchase of the same sku replaces the earlier entry.
     */
    internal val playStoreInventory = HashMap<String, PlayStorePurchase>()


    /**
     * Runs once, on first access to the object.
     */
    init {
        LoggerImpl.v(null, "[HiveIAP] create PlayStoreGPBL")
    }

    /**
     * Context of the single purchase in flight. A fresh instance is stored by
     * playStoreLaunchPurchaseFlow, read when the result comes back, and dropped by
     * finishPurchaseTransaction after the listener is called.
     */
    class PurchasingState {
        var newPlayStoreProduct : PlayStoreProduct? = null
        var additionalInfo: String? = null
        var developerPayload: String? = null
        var purchaseListener: IAPV4.IAPV4PurchaseListener? = null
    }

    /**
     * Null whenever no purchase flow has been launched, or the last one has already been finished.
     */
    internal var purchasingState: PurchasingState? = null

    /**
     * Builds the client on the first call, rejects a setup with no configured pids, and then
     * starts the connection. On success the listener is answered asynchronously, not within this
     * call.
     */
    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.v(null, "[HiveIAP] PlayStore marketConnect")

        // Later calls reuse the existing client and its PurchaseUpdateListener. The context is
        // whatever HiveActivity.recentActivity is at the time of the first call.
        if (!::billingClient.isInitialized) {
            val builder = BillingClient.newBuilder(HiveActivity.recentActivity)
            // The Play Billing library requires pending-purchase support to be enabled before
            // build().
            builder.enablePendingPurchases()
            builder.setListener(PurchaseUpdateListener())
            billingClient = builder.build()
        }

        // Every answer from this connect attempt, on success or failure, carries this one-element
        // type list.
        val typeList: ArrayList<IAPV4.IAPV4Type> = ArrayList()
        typeList.add(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE)

        // Fails only when both the consumable and the subscription pid lists are empty; a setup
        // with subscriptions only still goes on to connect. Only the consumable pids are logged
        // below.
        if(market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            LoggerImpl.e(null, "[HiveIAP] PlayStore pids is nothing.")

            // Marks the market as uninitialized before the listener is told, so the callback
            // already sees that state.
            setInitialized(false)

            listener.onIAPV4MarketInfo(
                ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] PlayStore pids is nothing"),
                typeList)
            return
        }
        else {
            for(pid in market.marketPidList) {
                LoggerImpl.i(null, "[HiveIAP] PlayStore pid : " + pid)
            }
        }

        // Only failures thrown synchronously by startConnection are caught here and reported as
        // NOT_SUPPORTED. The asynchronous setup result goes to MarketConnectBillingListener together with
        // the same listener and type list.
        try {
            billingClient.startConnection(MarketConnectBillingListener(listener, typeList))
        } catch (e: Exception) {
            LoggerImpl.w(null, "[HiveIAP] PlayStore Setting Error : " + e)

            setInitialized(false)

            listener.onIAPV4MarketInfo(
                ResultAPI(
                    ResultAPI.NOT_SUPPORTED,
                    ResultAPI.Code.IAPV4PlayStoreSetupFail,
                    "PlayStore Start Setup Error: Billing service unavailable on device."
                ),
                typeList
            )
            return
        }

        // Reached once startConnection has returned without throwing; the outcome of the setup is
        // not known yet.
        LoggerImpl.i(null, "[HiveIAP] PlayStore starting setup")
    }

    /**
     * The list passed on is a snapshot copy of the map's values, so later changes to
     * playStoreProducts do not change it.
     */
    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.v(null, "[HiveIAP] PlayStore productInfo")
        internalProductInfo("PlayStore", ArrayList(this.playStoreProducts.values), listener);
    }

    override fun getSubscriptionProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.v(null, "[HiveIAP] PlayStore productInfo")
        internalSubscriptionProductInfo("PlayStore", ArrayList(this.playStoreProducts.values), listener);
    }

    /**
     * Synchronized on the object, so the flag checks and the setting of isPurchasing happen
     * together with respect to the other synchronized methods.
     */
    @Synchronized
    override fun purchase(marketPid: String,
                          additionalInfo: String?,
                          listener: IAPV4.IAPV4PurchaseListener) {

        LoggerImpl.v(null, "[HiveIAP] PlayStore purchase")

        // The purchasing check comes first, so when both flags are set the caller gets
        // IAPV4InProgressPurchasing.
        if(this.isPurchasing) {
            LoggerImpl.e(null, "[HiveIAP] PlayStore purchase error: now Purchasing!")

            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    "[HiveIAP] PlayStore purchase error: now Purchasing!"), null, listener)
            return
        }
        else if(this.isRestoring) {
            LoggerImpl.e(null, "[HiveIAP] PlayStore purchase error: now Restoring!")

            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressRestoring,
                    "[HiveIAP] PlayStore purchase error: now Restoring!"), null, listener)
            return
        }

        // The game-side product record for this pid. The request goes ahead only when both this
        // record and the Play product exist.
        val product = getProductInfo(marketPid)

        // product info
        var playStoreProduct: PlayStoreProduct? = null
        if(product != null) {
            // 마켓에 등록된 프로덕트 인포.
            LoggerImpl.i(null, "[HiveIAP] PlayStore purchase marketPid: " + marketPid)
            playStoreProduct = this.playStoreProducts[marketPid]
        }

        // An empty pid, a missing game product or a missing Play product each give INVALID_PARAM.
        // isPurchasing is left untouched in these cases, so a retry is possible.
        if(TextUtils.isEmpty(marketPid)
            || null == product
            || null == playStoreProduct) {
            LoggerImpl.w(null, "[HiveIAP] PlayStore purchase error: need product info for market pid: " + marketPid)

            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4EmptyParamMarketPID,
                    "[HiveIAP] PlayStore purchase error: need product info for market pid"), null, listener)
            return
        }

        LoggerImpl.i(null, "[HiveIAP] PlayStore Purchasing")
        // Set before launching, so any call made while the flow is open is turned away. It stays
        // set until the result goes through finishPurchaseTransaction.
        isPurchasing = true
        val developerPayload = createDeveloperPayload(product, playStoreProduct, additionalInfo).toString()
        // A null old pid selects the plain purchase path in playStoreLaunchPurchaseFlow.
        this.playStoreLaunchPurchaseFlow(playStoreProduct, null, additionalInfo, developerPayload, listener)
    }

    /**
     * Uses the same in-progress gate as purchase, but does not check marketPid for emptiness on
     * its own; a missing product rejects the request instead. The old pid is passed through so
     * that the flow replaces that subscription.
     */
    @Synchronized
    override fun purchaseSubscriptionUpdate(marketPid: String,
                                            oldMarketPid: String?,
                              additionalInfo: String?,
                              listener: IAPV4.IAPV4PurchaseListener) {
        LoggerImpl.v(null, "[HiveIAP] PlayStore purchaseSubscriptionUpdate")

        if(isPurchasing) {
            LoggerImpl.e(null, "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Purchasing!")

            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Purchasing!"), null, listener)
            return
        }
        else if(isRestoring) {
            LoggerImpl.e(null, "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Restoring!")

            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressRestoring,
                    "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Restoring!"), null, listener)
            return
        }

        val product = getProductInfo(marketPid)

        // product info
        var playStoreProduct: PlayStoreProduct? = null
        if(product != null) {
            // 마켓에 등록된 프로덕트 인포.
            LoggerImpl.i(null, "[HiveIAP] PlayStore purchaseSubscriptionUpdate marketPid: " + marketPid)
            playStoreProduct = this.playStoreProducts[marketPid]
        }

        // Query owned subscriptions.
        val purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
        purchasesResult.purchasesList

        if(null == playStoreProduct
            || null == product
        ) {
            LoggerImpl.w(null, "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: need product info for market pid: " + marketPid)

            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4EmptyParamMarketPID,
                    "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: need product info for market pid"), null, listener)
            return
        }

        LoggerImpl.i(null, "[HiveIAP] PlayStore purchaseSubscriptionUpdate")
        isPurchasing = true

        val developerPayload = createDeveloperPayload(product, playStoreProduct, additionalInfo).toString()
        // When oldMarketPid is null or blank, this behaves exactly like purchase.
        this.playStoreLaunchPurchaseFlow(playStoreProduct, oldMarketPid, additionalInfo, developerPayload, listener)
    }

    /**
     * Keys used for the developer payload JSON. They are written through the hivecore put
     * extension, which takes a HiveKeys value.
     */
    val JSONTOKEN_VID: HiveKeys = HiveKeys.KEY_vid
    val JSONTOKEN_VID_TYPE: HiveKeys = HiveKeys.KEY_vid_type
    val JSONTOKEN_UID: HiveKeys = HiveKeys.KEY_uid
    val JSONTOKEN_MARKET_CURRENCY: HiveKeys = HiveKeys.KEY_market_currency
    val JSONTOKEN_MARKET_PRICE: HiveKeys = HiveKeys.KEY_market_price
    val JSONTOKEN_GAME_CURRENCY: HiveKeys = HiveKeys.KEY_game_currency
    val JSONTOKEN_GAME_PRICE: HiveKeys = HiveKeys.KEY_game_price
    val JSONTOKEN_SERVER_ID: HiveKeys = HiveKeys.KEY_server_id
    val JSONTOKEN_ADDITIONAL_INFO: HiveKeys = HiveKeys.KEY_additionalInfo

    /**
     * Fills one JSON object with account ids, market and game prices, server id and
     * additionalInfo. If any step throws, the object is returned holding only the fields written
     * before the failure; for example, a failing getAccount() yields an empty object.
     */
    private fun createDeveloperPayload(gameProduct: IAPV4.IAPV4Product, marketProduct: PlayStoreProduct, additionalInfo: String?): JSONObject {
        val payload = JSONObject()
        try {
            val info = HiveLifecycle.getAccount()

            payload.put(this.JSONTOKEN_VID, info.vid)
            payload.put(this.JSONTOKEN_VID_TYPE, info.vidType)
            payload.put(this.JSONTOKEN_UID, info.uid)
            payload.put(this.JSONTOKEN_MARKET_CURRENCY, marketProduct.priceCurrencyCode)
            payload.put(this.JSONTOKEN_MARKET_PRICE, marketProduct.priceAmountMicros)
            payload.put(this.JSONTOKEN_GAME_CURRENCY, gameProduct.currency)
            payload.put(this.JSONTOKEN_GAME_PRICE, gameProduct.price)
            payload.put(this.JSONTOKEN_SERVER_ID, Configuration.serverId)
            payload.put(this.JSONTOKEN_ADDITIONAL_INFO, additionalInfo)
        } catch (e: Exception) {
            LoggerImpl.w(null, "[HiveIAP] PlayStore developer payload exception: " + e)
        }

        LoggerImpl.iL(null, "[HiveIAP] PlayStore developer payload " + payload)
        LoggerImpl.iR(null, "[HiveIAP] PlayStore developer payload " + payload)

        return payload;
    }

    /**
     * Uses the same gate as purchase. When the gate passes, it sets isRestoring and defers the
     * query to RestoreTask, so the listener is answered later, never within this call.
     */
    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.v(null, "[HiveIAP] PlayStore restore")

        if(this.isPurchasing) {
            LoggerImpl.e(null, "[HiveIAP] PlayStore restore error: now Purchasing!")

            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    "[HiveIAP] PlayStore restore error: now Purchasing!"),
                null,
                listener)
            return
        }
        else if (this.isRestoring) {
            LoggerImpl.e(null, "[HiveIAP] PlayStore restore error: now Restoring!")

            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS,
                ResultAPI.Code.IAPV4InProgressRestoring,
                "[HiveIAP] PlayStore restore error: now Restoring!"),
                null,
                listener)
            return
        }

        isRestoring = true

        // Posting to the main looper runs the task on the main thread after the current call has
        // returned.
        Handler(Looper.getMainLooper()).post(RestoreTask(listener))
    }

    @Synchronized
    override fun restoreSubscription(listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.v(null, "[HiveIAP] PlayStore restoreSubscription")

        if(isPurchasing) {
            LoggerImpl.e(null, "[HiveIAP] PlayStore restoreSubscription error: now Purchasing!")

            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    "[HiveIAP] PlayStore restoreSubscription error: now Purchasing!"),
                null,
                listener)
            return
        }
        else if (isRestoring) {
            LoggerImpl.e(null, "[HiveIAP] PlayStore restoreSubscription error: now Restoring!")

            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressRestoring,
                    "[HiveIAP] PlayStore restoreSubscription error: now Restoring!"),
                null,
                listener)
            return
        }

        isRestoring = true

        Handler(Looper.getMainLooper()).post(RestoreSubscriptionTask(listener))
    }

    @Throws(JSONException::class)
    fun dispatchRestore(responseCode: Int, purchasesList: List<Purchase>, listener: IAPV4.IAPV4RestoreListener?) {
        LoggerImpl.d(null, "[HiveIAP] PlayStore Query inventory for Restore finished.");

        if (responseCode != BillingClient.BillingResponseCode.OK) {
            // displayErrorResponse gives the code's name, or an empty string for a code it does
            // not list.
            LoggerImpl.w(null, "[HiveIAP] PlayStore Restore Inventory Error : Failed to query inventory: " + displayErrorResponse(responseCode));

            isRestoring = false

            IAPV4Impl.onRestoreFinish(
                ResultAPI(ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4FailToRestore,
                    "[HiveIAP] PlayStore inventory error. code-" + responseCode + ", " + displayErrorResponse(responseCode)), null, listener)
            return
        }

        LoggerImpl.i(null, "[HiveIAP] PlayStore Restore Query inventory was successful.");

        // Counts Play-side matches. The not-owned decision below uses this list, not receipts.
        val restorePlayStoreInventory = ArrayList<PlayStorePurchase>()

        // google 에서 쿼리한 인벤토리.
        val receipts = ArrayList<IAPV4.IAPV4Receipt>()

        for (purchase in purchasesList) {
            // PENDING and any other non-PURCHASED states are skipped and not restored.
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                val playStoreProduct = playStoreProducts[purchase.sku]
                if (playStoreProduct != null) {
                    // Wrapped with the Play product's type, the raw purchase JSON and its
                    // signature.
                    val playStoreInventoryProduct = PlayStorePurchase(playStoreProduct.type, purchase.originalJson, purchase.signature)
                    restorePlayStoreInventory.add(playStoreInventoryProduct)

                    // Example: a PURCHASED sku known to playStoreProducts but with no game product
                    // is counted in restorePlayStoreInventory without a receipt. If it is the only
                    // purchase, the restore is reported as owned with an empty receipt list.
                    val receiptProduct = getProductInfo(playStoreInventoryProduct.sku)
                    if (null != receiptProduct) {
                        receipts.add(IAPV4.IAPV4ReceiptGoogle(receiptProduct, playStoreInventoryProduct.additionalInfo, playStoreInventoryProduct))

                        // The inventory is updated only for purchases that also produced a
                        // receipt.
                        playStoreInventory[purchase.sku] = playStoreInventoryProduct
                    }
                }
            }
        }

        try {
            if(restorePlayStoreInventory.isEmpty()) {
                LoggerImpl.i(null, "[HiveIAP] PlayStore restore not owned.");

                isRestoring = false

                IAPV4Impl.onRestoreFinish(
                    ResultAPI(ResultAPI.RESTORE_NOT_OWNED,
                        ResultAPI.Code.IAPV4NothingToRestore,
                        "[HiveIAP] PlayStore restore not owned"), null, listener)
                return
            }
            else {
                LoggerImpl.i(null, "[HiveIAP] PlayStore Restore owned. : " + restorePlayStoreInventory.size);

                isRestoring = false
                // Reported with a default-constructed ResultAPI together with the collected
                // receipts.
                IAPV4Impl.onRestoreFinish(ResultAPI(), receipts, listener)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            LoggerImpl.w(null, "[HiveIAP] PlayStore Restore Inventory Exception : Failed to query inventory: $e")

            isRestoring = false
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESPONSE_FAIL,
                ResultAPI.Code.IAPV4FailToRestore, "[HiveIAP] PlayStore restore inventory exception. $e"), null, listener)
            return
        }
    }

    /**
     * Synchronization covers only the scheduling; TransactionFinishTask runs later on the main
     * thread, outside this lock.
     */
    @Synchronized
    override fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
        LoggerImpl.v(null, "[HiveIAP] PlayStore transactionFinish : " + marketPid);

        Android.runOnMainThread(TransactionFinishTask(marketPid, listener));
    }
    /**
     * super.onResume runs before the pause flag is cleared.
     */
    override fun onResume(activity: Activity) {
        super.onResume(activity)

        LoggerImpl.v(null, "[HiveIAP] PlayStore resume")

        isPause = false
        // Only while a purchase is still marked in progress, OnResumeTask is scheduled
        // 5000 ms after resume.
        if(isPurchasing) {
            Handler(Looper.getMainLooper()).postDelayed(OnResumeTask, 5000L) // 5 sec
        }
    }

    override fun onPause(activity: Activity) {
        LoggerImpl.v(null, "[HiveIAP] PlayStore pause")

        // The flag is set before super.onPause runs.
        isPause = true
        super.onPause(activity)
    }

    /**
     * Resets the initialized state and both flags, then ends the billing connection if it is
     * ready. It requires billingClient to have been created by marketConnect.
     */
    override fun onDestroy(activity: Activity) {
        LoggerImpl.v(null, "[HiveIAP] PlayStore destroy")

        setInitialized(false)
        isPurchasing = false
        isRestoring = false

        if (billingClient.isReady) {
            billingClient.endConnection()
        }

        super.onDestroy(activity)
    }

    /**
     * Only logs. Play purchase results do not come through this callback.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        LoggerImpl.v(null, "[HiveIAP] PlayStore onActivityResult: requestCode : " + requestCode + ", " + "resultCode : " + resultCode + ", " + "data : " + (data?.toString() ?: "is null"));
    }

    /**
     * Records the request in purchasingState before launching, so the result can be matched to its
     * product, additionalInfo and listener. It then picks the plain or replacement flow. A
     * synchronous exception finishes the transaction as failed, which clears isPurchasing and
     * calls the listener.
     */
    private fun playStoreLaunchPurchaseFlow(newPlayStoreProduct: PlayStoreProduct,
                                            oldMarketPid: String?,
                                            additionalInfo: String?,
                                            developerPayload: String,
                                            listener: IAPV4.IAPV4PurchaseListener) {

        val state = PurchasingState()
        state.newPlayStoreProduct = newPlayStoreProduct
        state.additionalInfo = additionalInfo
        state.developerPayload = developerPayload
        state.purchaseListener = listener
        this.purchasingState = state

        // Obfuscated account id: SHA-1 of the vid, or of the uid when no vid is set.
        val taID = (HiveLifecycle.getAccount().vid ?: HiveLifecycle.getAccount().uid)?.toByteArray(Charsets.UTF_8)?.let {
            // The digest bytes are decoded as UTF-8 text, not hex-encoded. When both vid and uid
            // are null, or sha1 gives null, taID is null and the flow gets a null account id.
            val temp = Crypto.sha1(it)?.let { temp -> String(temp, Charsets.UTF_8) } ?: null
            return@let temp
        }

        try {
            LoggerImpl.i(null, "[HiveIAP] PlayStore launchPurchaseFlow: " + newPlayStoreProduct.productId)

            // Null or blank input, for example "  ", takes the plain purchase path.
            if(null == oldMarketPid || oldMarketPid.isBlank())
                this.purchase(newPlayStoreProduct, taID, developerPayload)
            else
                this.purchaseUpgradeDowngrade(newPlayStoreProduct, oldMarketPid, taID, developerPayload)
        } catch (e: Exception) {
            LoggerImpl.w(null, "[HiveIAP] PlayStore launchPurchaseFlow exception: " + e)

            // A null purchase means finishPurchaseTransaction builds no receipt.
            finishPurchaseTransaction(ResultAPI(ResultAPI.RESPONSE_FAIL,
                ResultAPI.Code.IAPV4PlayStoreLaunchPurchaseFlowException, "[HiveIAP] PlayStore launchPurchaseFlow exception: " + e),
                newPlayStoreProduct,
                null)
        }
    }

    /**
     * Maps a billing response to a ResultAPI: ITEM_ALREADY_OWNED gives NEED_RESTORE, USER_CANCELED
     * gives CANCELED, other non-OK codes give RESPONSE_FAIL, OK with a PENDING purchase gives
     * ITEM_PENDING, OK with PURCHASED gives SUCCESS, and OK with a null purchase gives
     * RESPONSE_FAIL.
     */
    fun handlePurchase(responseCode: Int, purchase: Purchase?) {
        LoggerImpl.iL(null, "[HiveIAP] PlayStore onIabPurchaseFinished: " + responseCode + ", purchase: " + purchase)
        LoggerImpl.iR(null, "[HiveIAP] PlayStore onIabPurchaseFinished: " + responseCode + ", purchase: ")

        // Null when no flow was launched from this object; it is passed on as it is.
        val newPlayStoreProduct = this.purchasingState?.newPlayStoreProduct
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            // Tells the caller that the item is already owned and must be recovered through
            // restore rather than bought again.
            if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                LoggerImpl.d(null, "[HiveIAP] PlayStore purchase BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED")

                finishPurchaseTransaction(ResultAPI(ResultAPI.NEED_RESTORE,
                    ResultAPI.Code.IAPV4NeedRestore,
                    "[HiveIAP] PlayStore need restore"),
                    newPlayStoreProduct,
                    purchase)
            } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                LoggerImpl.d(null, "[HiveIAP] PlayStore purchase user canceled")

                finishPurchaseTransaction(ResultAPI(ResultAPI.CANCELED,
                    ResultAPI.Code.IAPV4CancelPayment,
                    "[HiveIAP] PlayStore user canceled"), newPlayStoreProduct, purchase)
            } else {
                LoggerImpl.d(null, "[HiveIAP] PlayStore purchase failed: " + responseCode)

                finishPurchaseTransaction(ResultAPI(ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4FailPayment,
                    "[HiveIAP] PlayStore purchase failed: code-" + responseCode + ", "), newPlayStoreProduct, purchase)
            }
        } else if (null != purchase) {
            if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                LoggerImpl.d(null, "[HiveIAP] PlayStore purchase PENDING")
                finishPurchaseTransaction(ResultAPI(ResultAPI.ITEM_PENDING,
                    ResultAPI.Code.IAPV4PlayStorePending,
                    "[HiveIAP] PlayStoreActivity purchase PENDING"), newPlayStoreProduct, purchase)
            } else if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                LoggerImpl.d(null, "[HiveIAP] PlayStore purchase successful")
                finishPurchaseTransaction(ResultAPI(ResultAPI.SUCCESS,
                    ResultAPI.Code.Success,
                    "[HiveIAP] PlayStoreActivity purchase successful"), newPlayStoreProduct, purchase)
            }
        } else {
            LoggerImpl.d(null, "[HiveIAP] PlayStore purchase object is empty")

            finishPurchaseTransaction(ResultAPI(ResultAPI.RESPONSE_FAIL,
                ResultAPI.Code.IAPV4FailPayment, "[HiveIAP] PlayStore purchase object is empty"), newPlayStoreProduct, purchase)
        }
    }

    /**
     * Resolves the game product from the purchase's sku, then the Play product from that game
     * product's marketPid, and consumes with a fresh payload that has no additionalInfo. If either
     * lookup misses, it returns without calling the billing client or the listener. Results go to
     * ConsumePurchaseListener.
     */
    fun consumePurchase(playStorePurchase: PlayStorePurchase, iapv4ReceiptGoogle: IAPV4.IAPV4ReceiptGoogle, listener: IAPV4.IAPV4TransactionFinishListener?) {
        getProductInfo(playStorePurchase.sku)?.let {

            playStoreProducts[it.marketPid]?.let { it2 ->
                val consumePayload = createDeveloperPayload(it, it2, null)
                billingClient.consumeAsync(ConsumeParams.newBuilder()
                    .setPurchaseToken(playStorePurchase.purchaseToken)
                    .setDeveloperPayload(consumePayload.toString())
                    .build(),
                    ConsumePurchaseListener(it, playStorePurchase, iapv4ReceiptGoogle, listener))
            }
        }
    }

    /**
     * Uses the same two lookups as consumePurchase, but acknowledges instead of consuming. Results
     * go to AcknowledgePurchaseListener.
     */
    fun acknowledgePurchase(playStorePurchase: PlayStorePurchase, iapv4ReceiptGoogle: IAPV4.IAPV4ReceiptGoogle, listener: IAPV4.IAPV4TransactionFinishListener?) {
        getProductInfo(playStorePurchase.sku)?.let {

            playStoreProducts[it.marketPid]?.let { it2 ->
                val consumePayload = createDeveloperPayload(it, it2, null)
                billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                    .setDeveloperPayload(if (playStorePurchase.isAcknowledged()) playStorePurchase.developerPayload else consumePayload.toString())
                    .setPurchaseToken(playStorePurchase.purchaseToken)
                    .build(),
                    AcknowledgePurchaseListener(it, playStorePurchase, iapv4ReceiptGoogle, listener))
            }
        }
    }

    @Synchronized
    private fun finishPurchaseTransaction(result: ResultAPI, playStoreProduct: PlayStoreProduct?, purchase: Purchase?) {
        LoggerImpl.dL(null, "[HiveIAP] PlayStore finish purchase transaction: " + result + "\n    PlayStorePurchase : " + purchase)
        LoggerImpl.dR(null, "[HiveIAP] PlayStore finish purchase transaction: " + result + "\n    PlayStorePurchase : ")

        var receipt : IAPV4.IAPV4ReceiptGoogle? = null
        if(result.isSuccess() && playStoreProduct != null && purchase != null) {
            if(this.purchasingState != null) {
                val newdPlayStorePurchase =
                    PlayStorePurchase(
                        playStoreProduct.type,
                        purchase.originalJson,
                        purchase.signature)

                if(purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    playStoreInventory[newdPlayStorePurchase.sku] = newdPlayStorePurchase

                    this.getProductInfo(newdPlayStorePurchase.sku)?.let {
                        // The game's additionalInfo comes from the purchasing state: the developer
                        // payload that would carry it is never attached to the purchase.
                        receipt = (IAPV4.IAPV4ReceiptGoogle(it, this.purchasingState?.additionalInfo, newdPlayStorePurchase))
                    }
                }
            }
        }

        // isRestoring is cleared here as well, so finishing a purchase also releases any restore
        // gate.
        isPurchasing = false
        isRestoring = false

        // The listener is read from purchasingState before the next line nulls it; swapping the
        // two lines would leave the callback with no listener. With no state, the listener passed
        // is null.
        IAPV4Impl.onPurchaseFinish(result, receipt, this.purchasingState?.purchaseListener)
        this.purchasingState = null
    }

    /**
     * Queries INAPP details for a copy of skuList; the results go to ConsumableSkuDetailsResponseListener.
     */
    fun getConsumableProuducts(skuList: ArrayList<String>, listener: IAPV4.IAPV4MarketInfoListener) {
        val typeList: ArrayList<IAPV4.IAPV4Type> = ArrayList()
        typeList.add(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE)

        val newArrayProductIDs = ArrayList(skuList)
        val skuDetailsParams = SkuDetailsParams.newBuilder()

        skuDetailsParams.setSkusList(newArrayProductIDs).setType(BillingClient.SkuType.INAPP)
        billingClient.querySkuDetailsAsync(
            skuDetailsParams.build(),
            ConsumableSkuDetailsResponseListener(listener, typeList)
        )
    }

    /**
     * Same as getConsumableProuducts, but it queries SUBS details on a copy of skuList and sends
     * the results to SubscriptionSkuDetailsResponseListener.
     */
    fun getSubscriptionProuducts(skuList: ArrayList<String>, listener: IAPV4.IAPV4MarketInfoListener) {
        val typeList: ArrayList<IAPV4.IAPV4Type> = ArrayList()
        typeList.add(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE)

        val newArrayProductIDs = ArrayList(skuList)
        val skuDetailsParams = SkuDetailsParams.newBuilder()

        skuDetailsParams.setSkusList(newArrayProductIDs).setType(BillingClient.SkuType.SUBS)
        billingClient.querySkuDetailsAsync(
            skuDetailsParams.build(),
            SubscriptionSkuDetailsResponseListener(listener, typeList)
        )
    }

    /**
     * Builds the billing parameters from the stored skuDetails and the hashed account id, then
     * posts the launch to the main looper. When the product or its skuDetails is null, nothing is
     * posted.
     */
    private fun  purchase(playStoreProduct: PlayStoreProduct?, accountId: String?, developerPayload: String) {
        if (playStoreProduct != null) {
            playStoreProduct.skuDetails?.let {
                val purchaseParam = BillingFlowParams
                    .newBuilder()
                    .setSkuDetails(it)
                    .setAccountId(accountId)
                    .build()

                Handler(Looper.getMainLooper()).post(PurchaseRunnable(purchaseParam))
            }
        }
    }

    /**
     * Like purchase, but it names the subscription being replaced. IMMEDIATE_WITH_TIME_PRORATION
     * makes the switch at once and credits the remaining time of the old subscription.
     */
    internal fun purchaseUpgradeDowngrade(playStoreProduct: PlayStoreProduct?, oldSku:String, accountId: String?, developerPayload: String) {
        if (playStoreProduct != null) {
            playStoreProduct.skuDetails?.let {
                val purchaseParam = BillingFlowParams
                    .newBuilder()
                    .setSkuDetails(it)
                    .setAccountId(accountId)
                    .setOldSku(oldSku)
                    .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION)
                    .build()

                Handler(Looper.getMainLooper()).post(UpgradeDowngradeRunnable(purchaseParam))
            }
        }
    }

    /**
     * Returns the constant's name for listed codes, for example OK gives "OK". Any unlisted code
     * gives an empty string. Each call also logs the result under the tag "Log".
     */
    internal fun displayErrorResponse(responseCode: Int) : String {
        var strResponseCode: String = ""
        when (responseCode) {
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> strResponseCode = "SERVICE_DISCONNECTED"
            BillingClient.BillingResponseCode.OK -> strResponseCode = "OK"
            BillingClient.BillingResponseCode.USER_CANCELED -> strResponseCode = "USER_CANCELED"
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> strResponseCode = "SERVICE_UNAVAILABLE"
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> strResponseCode = "BILLING_UNAVAILABLE"
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> strResponseCode = "ITEM_UNAVAILABLE"
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> strResponseCode = "DEVELOPER_ERROR"
            BillingClient.BillingResponseCode.ERROR -> strResponseCode = "ERROR"
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> strResponseCode = "ITEM_ALREADY_OWNED"
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> strResponseCode = "ITEM_NOT_OWNED"
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> strResponseCode = "SERVICE_TIMEOUT"
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> strResponseCode = "FEATURE_NOT_SUPPORTED"
        }
        Log.d("Log", "ResponseCode : $strResponseCode")
        return strResponseCode
    }
}
