/*
 * Connects the IAP layer to Google Play billing through PlayStoreHelper. initialize sets up
 * billing, registers a receiver for purchase-update broadcasts, and loads product details for the
 * market's pid list into playStoreProducts. purchase builds a JSON developer payload and launches
 * the Play purchase flow. finishPurchaseTransaction reports the outcome to the server through
 * IAPV2Network and consumes the purchase only when the server says the transaction is finished.
 * restore checks each owned purchase with the server on a worker thread, then consumes the
 * accepted ones on the main thread. The flags isPurchasing, isPause and isPurchaseUpdated are
 * shared by all paths, and initialize must succeed before getShopInfo, purchase or restore can use
 * mHelper and playStoreProducts.
 */
package com.galvivo.iapv2.google

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.iapv2.Purchase
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.IAP
import com.galvivo.IAP.IAPBalanceInfoListener
import com.galvivo.IAP.IAPMarketInfoListener
import com.galvivo.IAP.IAPShopInfoListener
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.iapv2.IAPV2BaseMarketAPI
import com.galvivo.iapv2.IAPV2Network
import com.galvivo.iapv4.MarketProduct
import com.galvivo.iapv4.google.PlayStoreBroadcastReceiver
import com.galvivo.iapv4.google.PlayStoreHelper
import com.galvivo.iapv4.google.PlayStoreInventory
import com.galvivo.iapv4.google.PlayStoreProduct
import com.galvivo.iapv4.google.PlayStorePurchase
import com.galvivo.iapv4.google.PlayStoreResult
import com.galvivo.promotion.PromotionImpl

import java.security.SecureRandom

import org.json.JSONObject

import unnamed.IAPV2Impl
import unnamed.IAPV2Impl.InternalPurchaseListener
import unnamed.IAPV2Impl.InternalRestoreListener

internal object PlayStore : IAPV2BaseMarketAPI() {
    /**
     * Key names for the developer payload that purchase sends with a new purchase. They are taken
     * from HiveKeys, so the payload uses the same key strings as the server requests built below.
     */
    val JSONTOKEN_PID = HiveKeys.KEY_pid
    val JSONTOKEN_VID = HiveKeys.KEY_vid
    val JSONTOKEN_VID_TYPE = HiveKeys.KEY_vid_type
    val JSONTOKEN_UID = HiveKeys.KEY_uid
    val JSONTOKEN_MARKET_CURRENCY = HiveKeys.KEY_market_currency
    val JSONTOKEN_MARKET_PRICE = HiveKeys.KEY_market_price
    val JSONTOKEN_GAME_CURRENCY = HiveKeys.KEY_game_currency
    val JSONTOKEN_GAME_PRICE = HiveKeys.KEY_game_price
    val JSONTOKEN_SERVER_ID = HiveKeys.KEY_server_id
    val JSONTOKEN_ADDITIONALINFO = HiveKeys.KEY_additionalinfo

    /**
     * Filled only when the inventory query in initialize succeeds, with one entry per pid in the
     * order of marketPidList. getShopInfo reads it directly, so calling that before initialize has
     * succeeded throws UninitializedPropertyAccessException.
     */
    internal lateinit var playStoreProducts: ArrayList<PlayStoreProduct>
    /**
     * Set by onPause and cleared by onResume. While it is true, the broadcast receiver stores a
     * purchase update instead of sending it to the engagement listener.
     */
    internal var isPause: Boolean = false
    /**
     * Set to true when purchase or restore starts, and set back to false on their completion paths
     * just before the result is delivered. While it is true, new purchase and restore calls fail
     * with IN_PROGRESS, and purchase-update broadcasts are ignored.
     */
    internal var isPurchasing: Boolean = false

    /**
     * A new helper is created on each initialize call. onDestroy disposes it but leaves the
     * property assigned, so the isInitialized checks on it stay true afterwards.
     */
    internal lateinit var mHelper: PlayStoreHelper
    /**
     * Together with savedPurchaseUpdatedIntent, this holds a broadcast that arrived while paused
     * until onResume replays it. The saved intent is only logged, never read for data.
     */
    internal var isPurchaseUpdated: Boolean = false
    internal var savedPurchaseUpdatedIntent: Intent? = null

    /**
     * Held so a later initialize can unregister the previous receiver before it registers a new
     * one, and so onDestroy can unregister it.
     */
    internal var mPromoReceiver: PlayStoreBroadcastReceiver? = null
    internal var promoFilter: IntentFilter =
            IntentFilter("com.android.vending.billing.PURCHASES_UPDATED")

    init {
        LoggerImpl.v("[HiveIAP] create PlayStore")
    }

    /**
     * Returns at once, before the listener is called. The setup, the receiver registration and the
     * inventory query are posted to the main thread, and each outcome ends in exactly one
     * onIAPMarketInfo call.
     */
    override fun initialize(listener: IAPMarketInfoListener) {
        LoggerImpl.v("[HiveIAP] PlayStore marketConnect")

        mHelper = PlayStoreHelper(Configuration.context)

        val types = arrayListOf(IAP.IAPType.GOOGLE_PLAYSTORE)
        // Example: when marketPidList is empty, the listener gets NETWORK with
        // IAPFailMarketInitialize, and billing setup is never started.
        if (!isMarketValueInitialized() || market.marketPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] PlayStore pids is nothing.")
            isInitialized = false
            listener.onIAPMarketInfo(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPFailMarketInitialize, "[HiveIAP] PlayStore pids is nothing"), types)
            return
        }
        for (s in market.marketPidList) LoggerImpl.i("[HiveIAP] PlayStore pid : $s")

        // Defined here but only used after a successful billing setup. It turns the queried
        // inventory into playStoreProducts and reports the final initialize result.
        val mGotInventoryListener = object : PlayStoreHelper.QueryInventoryFinishedListener {
            override fun onQueryInventoryFinished(result: PlayStoreResult, inventory: PlayStoreInventory) {
                LoggerImpl.i("[HiveIAP] PlayStore Query inventory for Itemlist finished.")

                if (result.isFailure) {
                    LoggerImpl.w("[HiveIAP] PlayStore Inventory Error : Failed to query inventory: $result")
                    isInitialized = false
                    listener.onIAPMarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPPlayStoreQueryInventoryFail, "[HiveIAP] PlayStore Inventory Error : Failed to query inventory: $result"), types)
                    return
                }

                LoggerImpl.i("[HiveIAP] PlayStore Query inventory was successful.")

                try {
                    // The list is rebuilt from scratch, so a repeated successful query replaces
                    // the earlier products instead of adding to them. The index iB in the log line
                    // is valid because exactly one product is added for each pid before that line
                    // runs.
                    playStoreProducts = ArrayList()
                    for (iB in market.marketPidList.indices) {
                        val pid = market.marketPidList[iB]
                        val skuDetails = inventory.getSkuDetails(pid)
                        // A pid that Play returns no SKU details for still gets an entry, so
                        // playStoreProducts always has the same length as marketPidList.
                        if (skuDetails != null) {
                            playStoreProducts.add(PlayStoreProduct(skuDetails))
                        } else {
                            // SKU 정보가 없으면 pid 만으로 상품을 만든다.
                            playStoreProducts.add(PlayStoreProduct(pid))
                        }
                        LoggerImpl.i("[HiveIAP] PlayStore playStoreProducts[iB]: " + playStoreProducts[iB])
                    }

                    LoggerImpl.d("[HiveIAP] PlayStore Query inventory was successful. HIVEIAP_RESULT_OK")
                    isInitialized = true
                    listener.onIAPMarketInfo(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] PlayStore success"), types)

                } catch (e: Exception) {
                    LoggerImpl.w("[HiveIAP] PlayStore Inventory Error, itemListData Exception: $e")
                    // Any exception while building the products leaves isInitialized false and is
                    // reported as a failed inventory query.
                    isInitialized = false
                    listener.onIAPMarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPPlayStoreQueryInventoryFail, "[HiveIAP] PlayStore Inventory Error, itemListData Exception: $e"), types)
                }
            }
        }

        LoggerImpl.i("[HiveIAP] PlayStore starting setup")
        // Receiver registration and billing setup run on the main looper, even when initialize is
        // called from another thread.
        Handler(Looper.getMainLooper()).post {
            mPromoReceiver?.let {
                try {
                    Configuration.context.unregisterReceiver(it)
                } catch (e: Exception) {
                    LoggerImpl.w("[HiveIAP] PlayStore unregisterReceiver error: $e")
                }
            }
            mPromoReceiver = PlayStoreBroadcastReceiver(object : PlayStoreBroadcastReceiver.GooglePlayBroadcastListener {
                override fun receivedBroadcast(context: Context, intent: Intent) {

                    LoggerImpl.i("[HiveIAP] PlayStore receivedBroadcast: $intent")
                    // A broadcast that arrives during this object's own purchase or restore is
                    // dropped, because that flow reports its own result.
                    if (isPurchasing) {
                        LoggerImpl.i("[HiveIAP] PlayStore is Purchasing. skip intent from promoReceiver.")
                        return
                    }
                    // The update is stored before the pause check, so that onResume can replay it
                    // if the app is paused now.
                    isPurchaseUpdated = true
                    savedPurchaseUpdatedIntent = intent
                    if (isPause) {
                        // pause 상태에서는 resume에서 핸들링 한다.
                        return
                    }

                    //to notify game to sync IAP
                    LoggerImpl.i("[HiveIAP] PlayStore savedPurchaseUpdatedIntent : $savedPurchaseUpdatedIntent")

                    // Sends the IAP_UPDATED states in the order BEGIN, START, END, FINISH, each
                    // with an empty ResultAPI and null data, the same sequence onResume sends. If
                    // no engagement listener is set, the update is lost, but the flags below are
                    // still cleared.
                    val engagementListener = PromotionImpl.engagementListener
                    engagementListener?.let {
                        it.onEngagement(ResultAPI(), Promotion.EngagementEventType.IAP_UPDATED, Promotion.EngagementEventState.BEGIN, null)
                        it.onEngagement(ResultAPI(), Promotion.EngagementEventType.IAP_UPDATED, Promotion.EngagementEventState.START, null)
                        it.onEngagement(ResultAPI(), Promotion.EngagementEventType.IAP_UPDATED, Promotion.EngagementEventState.END, null)
                        it.onEngagement(ResultAPI(), Promotion.EngagementEventType.IAP_UPDATED, Promotion.EngagementEventState.FINISH, null)
                    }
                    isPurchaseUpdated = false
                    savedPurchaseUpdatedIntent = null
                }
            })

            // Registers the newly built receiver for the purchases-updated action in promoFilter,
            // using the application context from Configuration.
            Configuration.context.registerReceiver(mPromoReceiver, promoFilter)

            try {
                mHelper.startSetup(object : PlayStoreHelper.OnIabSetupFinishedListener {
                    override fun onIabSetupFinished(result: PlayStoreResult) {
                        LoggerImpl.i("[HiveIAP] PlayStore setup finished")

                        if (!result.isSuccess) {
                            LoggerImpl.w("[HiveIAP] PlayStore Setting Error : Problem setting up in-app billing: $result")
                            isInitialized = false
                            listener.onIAPMarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPPlayStoreSetupFail, "[HiveIAP] PlayStore Start Setup Error"), types)
                            return
                        }
                        if (!this@PlayStore::mHelper.isInitialized) {
                            LoggerImpl.i("[HiveIAP] PlayStore helper been disposed.")
                            isInitialized = false
                            listener.onIAPMarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPPlayStoreSetupFail, "[HiveIAP] PlayStore helper been disposed"), types)
                            return
                        }

                        // If an earlier query already succeeded and isInitialized is still true,
                        // this reports success again without a new query, so the earlier
                        // playStoreProducts stay in use.
                        if (!isInitialized) {
                            val skuList = ArrayList<String>()
                            if (market.marketPidList.isNotEmpty()) {
                                for (s in market.marketPidList) {
                                    skuList.add(s)
                                }
                                // The answer arrives asynchronously in mGotInventoryListener,
                                // which sends the final onIAPMarketInfo.
                                mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener)
                            } else {
                                mHelper.queryInventoryAsync(mGotInventoryListener)
                            }
                            LoggerImpl.i("[HiveIAP] PlayStore Setup successful. Querying inventory.")
                        } else {
                            LoggerImpl.i("[HiveIAP] PlayStore was isInitialized, skip.")
                            listener.onIAPMarketInfo(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] PlayStore success (skip)"), types)
                        }
                    }
                })
            } catch (e: Exception) {
                // An exception thrown by startSetup is reported as NOT_SUPPORTED. A setup that
                // runs but fails is reported as RESPONSE_FAIL, so callers can tell the two cases
                // apart.
                LoggerImpl.w("[HiveIAP] PlayStore Setting Error : $e")
                isInitialized = false
                listener.onIAPMarketInfo(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPPlayStoreSetupFail, "PlayStore Start Setup Error: Billing service unavailable on device."), types)
            }
        }
    }

    /**
     * Relies on the base class to build the shop result from the current playStoreProducts for the
     * given location code.
     */
    override fun getShopInfo(locationCode: String, listener: IAPShopInfoListener) {
        LoggerImpl.v("[HiveIAP] PlayStore shopInfo")
        internalShopInfo("PlayStore", playStoreProducts, locationCode, listener)
    }

    override fun purchase(pid: String, listener: InternalPurchaseListener) {
        synchronized(this) {
            LoggerImpl.v("[HiveIAP] PlayStore purchase")

            if (isPurchasing) {
                LoggerImpl.e("[HiveIAP] PlayStore purchase error: now Purchasing!")
                IAPV2Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPInProgressPurchasing, "[HiveIAP] PlayStore purchase error: now Purchasing!"), null, listener)
                return
            }

            var playStoreProduct: PlayStoreProduct? = null
            // Maps the game pid to a product that carries marketPid. The Play product is then
            // found by matching that marketPid against productId in playStoreProducts.
            val product = getProductInfo(pid)
            if (product != null) {
                LoggerImpl.i("[HiveIAP] PlayStore purchase marketPid: " + product.marketPid)
                for (originProduct in playStoreProducts) {
                    if (product.marketPid == originProduct.productId) {
                        playStoreProduct = originProduct
                        break
                    }
                }
            }
            // Any lookup miss, or a blank marketPid, returns INVALID_PARAM with
            // IAPNeedShopInitialize before isPurchasing is set, so the rejected call does not
            // block later purchases.
            if (product == null || playStoreProduct == null || product.marketPid.isBlank()) {
                LoggerImpl.w("[HiveIAP] PlayStore purchase error: need shop info for market pid: $pid")
                IAPV2Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPNeedShopInitialize, "[HiveIAP] PlayStore purchase error: need product info for market pid"), null, listener)
                return
            }

            LoggerImpl.i("[HiveIAP] PlayStore Purchasing")
            isPurchasing = true

            var payload = JSONObject()
            // A failure while filling the payload is only logged, and the purchase continues with
            // whatever keys were set. Example: if getAccountV4 throws, no key has been added yet,
            // so the developer payload sent is "{}".
            try {
                val vidAPI = AuthV4Impl.getAccountV4()
                payload.put(JSONTOKEN_PID, pid)
                payload.put(JSONTOKEN_VID, vidAPI.vid)
                payload.put(JSONTOKEN_VID_TYPE, vidAPI.vidType)
                payload.put(JSONTOKEN_UID, vidAPI.uid)
                payload.put(JSONTOKEN_MARKET_CURRENCY, playStoreProduct.priceCurrencyCode)
                // The Play SKU's price in micro-units, next to the currency code, so the payload
                // carries both the market price and the game's own currency and price.
                payload.put(JSONTOKEN_MARKET_PRICE, playStoreProduct.priceAmountMicros)
                payload.put(JSONTOKEN_GAME_CURRENCY, product.currency)
                payload.put(JSONTOKEN_GAME_PRICE, product.price)
                val serverId = ConfigurationImpl.serverId
                // A blank server id, or a null or blank additionalInfo, is sent as JSON null
                // instead of an empty string.
                payload.put(JSONTOKEN_SERVER_ID, if (serverId.isBlank()) JSONObject.NULL else serverId)
                payload.put(JSONTOKEN_ADDITIONALINFO, if (listener.additionalInfo.isNullOrBlank()) JSONObject.NULL else listener.additionalInfo)
            } catch (ex: Exception) {
                LoggerImpl.w("[HiveIAP] PlayStore developer payload exception: $ex")
            }

            LoggerImpl.i("[HiveIAP] PlayStore developer payload $payload")

            // isPurchasing stays true from here. The market result arrives through the
            // PlayStorePurchaseFlowListener created in playStoreLaunchPurchaseFlow.
            playStoreLaunchPurchaseFlow(pid, product.marketPid, payload.toString(), listener)
        }
    }

    /**
     * Runs in three stages: an inventory query posted to the main thread, a server check of each
     * owned purchase on a new worker thread, and a consume of the accepted purchases posted back
     * to the main thread. Each stage can end the restore early with one onRestoreFinish call.
     */
    override fun restore(listener: InternalRestoreListener) {
        LoggerImpl.v("[HiveIAP] PlayStore restore")

        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] PlayStore restore error: now Purchasing!")
            IAPV2Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPInProgressPurchasing, "[HiveIAP] PlayStore restore error: now Purchasing!"), null, listener)
            return
        }

        isPurchasing = true

        // Shared between the worker thread and the consume listener. The worker appends one pair
        // per accepted purchase, and the consume listener reads the pairs by position.
        val responsePurchaseList = ArrayList<Pair<IAP.IAPProduct, String>>()
        // UNKNOWN marks that the server has not answered yet. The first server response replaces
        // it, and the result left here is used both for the final report and for choosing the end
        // branch after the loop.
        var finishRestoreTransactionResult = ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.CommonUnknown, "UNKNOWN")

        val mConsumeMultiFinishedListener = object : PlayStoreHelper.OnConsumeMultiFinishedListener {
            override fun onConsumeMultiFinished(purchases: List<PlayStorePurchase>, results: List<PlayStoreResult>) {
                LoggerImpl.d("[HiveIAP] PlayStore Multi Consumption finished. Purchases: $purchases, results: $results")
                LoggerImpl.i("[HiveIAP] PlayStore Restore End consumption flow.")

                // These four lists are filled in step, so the same position in each describes one
                // restored purchase.
                val products = ArrayList<MarketProduct>()
                val productInfos = ArrayList<IAP.IAPProduct>()
                val transactionIds = ArrayList<String>()
                val additionalInfos = ArrayList<String>()

                // Every consumed purchase is processed, including one whose consume failed, which
                // is only logged. A purchase whose sku matches no product's marketPid is left out
                // of all four lists.
                for (i in 0 until purchases.size) {
                    if (results[i].isFailure) {
                        LoggerImpl.i("[HiveIAP] PlayStore restore consume failed (" + i + "/" + purchases.size + ") : " + purchases[i])
                    }
                    for (product in playStoreProducts) {
                        if (purchases[i].sku != product.marketPid) {
                            continue
                        }

                        // The matched entry in playStoreProducts is changed in place, so it keeps
                        // this receipt after the restore ends.
                        product.setReceipt(purchases[i].originalJson)
                        products.add(product)
                        // Index i is used for both purchases and responsePurchaseList. The pairs
                        // were appended in the same order as consumeItemList, so this holds only
                        // while consumeAsync reports purchases in the order they were given.
                        productInfos.add(responsePurchaseList[i].first)
                        transactionIds.add(responsePurchaseList[i].second)
                        additionalInfos.add(purchases[i].additionalInfo)
                        break
                    }
                }

                // Cleared before onRestoreFinish, so the listener can start a new purchase or
                // restore right away.
                isPurchasing = false

                LoggerImpl.i("[HiveIAP] PlayStore restore consume end: " + purchases.size)
                // Adds the number of matched products to the kept server message. Example: if the
                // message is "ok" and two purchases matched, the listener sees "ok 2".
                finishRestoreTransactionResult.message = finishRestoreTransactionResult.message + " " + products.size
                IAPV2Impl.onRestoreFinish(finishRestoreTransactionResult, products, productInfos, transactionIds, additionalInfos, listener)
            }
        }

        val mGotInventoryListener = object : PlayStoreHelper.QueryInventoryFinishedListener {
            override fun onQueryInventoryFinished(result: PlayStoreResult, inventory: PlayStoreInventory) {
                LoggerImpl.d("[HiveIAP] PlayStore Query inventory for Restore finished.")

                if (result.isFailure) {
                    LoggerImpl.w("[HiveIAP] PlayStore Restore Inventory Error : Failed to query inventory: $result")
                    isPurchasing = false
                    IAPV2Impl.onRestoreFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailRestore, "[HiveIAP] PlayStore inventory error. code-" + result.response + ", " + result), null, listener)
                    return
                }

                LoggerImpl.i("[HiveIAP] PlayStore Restore Query inventory was successful.")
                try {
                    // Owned purchases as reported by the helper's inventory.
                    val allPurchases = inventory.allPurchases

                    // With nothing owned, the result is RESTORE_NOT_OWNED, and no server request
                    // is made.
                    if (allPurchases.isEmpty()) {
                        LoggerImpl.i("[HiveIAP] PlayStore restore not owned.")
                        isPurchasing = false
                        IAPV2Impl.onRestoreFinish(ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPNothingToRestore, "[HiveIAP] PlayStore restore not owned"), null, listener)
                        return
                    }
                    LoggerImpl.i("[HiveIAP] PlayStore Restore owned. : " + allPurchases.size)

                    // The per-purchase server calls run on their own thread, off the main looper
                    // that delivered this callback.
                    Thread(object : Runnable {
                        override fun run() {

                            // Collects only the purchases the server accepted. It is posted to the
                            // main thread for consuming once the loop is done.
                            val consumeItemList = ArrayList<PlayStorePurchase>()
                            for (purchasedItem in allPurchases) {
                                var payload = JSONObject()
                                try {
                                    val receipt = JSONObject()
                                    receipt.put(HiveKeys.KEY_purchase_data, purchasedItem.originalJson)
                                    receipt.put(HiveKeys.KEY_signature, purchasedItem.signature)
                                    payload.put(HiveKeys.KEY_receipt, receipt)

                                    payload.put(HiveKeys.KEY_pid, purchasedItem.pid)
                                    payload.put(HiveKeys.KEY_market_pid, purchasedItem.sku)
                                    // A status of 1 marks a purchase Play reports as owned, and
                                    // request type 2 marks a restore. finishPurchaseTransaction
                                    // sends request type 1, with status 1 or 0.
                                    payload.put(HiveKeys.KEY_market_purchase_status, 1)
                                    payload.put(HiveKeys.KEY_request_type, 2)
                                    payload.put(HiveKeys.KEY_server_id, purchasedItem.serverId)
                                    payload.put(HiveKeys.KEY_additionalinfo, purchasedItem.additionalInfo)

                                    // The loop relies on purchaseSync having run its callback
                                    // before it returns. consumeItemList, responsePurchaseList and
                                    // finishRestoreTransactionResult are read right after the
                                    // loop.
                                    IAPV2Network.purchaseSync(payload) { resultApi: ResultAPI, purchase: Purchase, iapProduct: IAP.IAPProduct?, iapTransactionId: String?, isTransactionFinish: Boolean ->
                                        LoggerImpl.i("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask REQUEST_PURCHASE: $resultApi")
                                        // A purchase is queued for consuming only when the server
                                        // marks the transaction finished and returns both a
                                        // product and a non-blank transaction id. Any other
                                        // purchase is not consumed by this restore.
                                        if (isTransactionFinish && iapProduct != null && iapTransactionId != null && iapTransactionId.isNotBlank()) {
                                            LoggerImpl.i("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask response isTransactionFinish true")
                                            consumeItemList.add(purchasedItem)
                                            responsePurchaseList.add(Pair(iapProduct, iapTransactionId))
                                        }
                                        // Keeps the response with the highest errorCode. Example:
                                        // if the first purchase answers with errorCode 0 and a
                                        // later one with a larger code, the later response becomes
                                        // the restore result.
                                        if (finishRestoreTransactionResult.errorCode == ResultAPI.UNKNOWN) {
                                            finishRestoreTransactionResult = resultApi
                                        } else if (finishRestoreTransactionResult.errorCode < resultApi.errorCode) {
                                            finishRestoreTransactionResult = resultApi
                                        }
                                        LoggerImpl.i("[HiveIAP] PlayStore restore finishRestoreTransactionResult : $finishRestoreTransactionResult")
                                    }
                                } catch (e: Exception) {
                                    // An exception affects only this purchase. The loop goes on
                                    // with the next owned item.
                                    LoggerImpl.w("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask Exception: $e")
                                }
                            }

                            // The consume runs on the main looper. isPurchasing stays true until
                            // the consume listener or the catch below clears it.
                            if (consumeItemList.isNotEmpty()) {
                                Handler(Looper.getMainLooper()).post {
                                    LoggerImpl.i("[HiveIAP] PlayStore Restore Starting Multi consumption.")
                                    try {
                                        mHelper.consumeAsync(consumeItemList, mConsumeMultiFinishedListener)
                                    } catch (e: Exception) {
                                        LoggerImpl.w("[HiveIAP] PlayStore Restore consumeAsync Exception : $e")
                                        isPurchasing = false
                                        IAPV2Impl.onRestoreFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailRestore, "[HiveIAP] PlayStore Restore consumeAsync Exception : $e"), null, listener)
                                    }
                                }
                                return
                            } else if (finishRestoreTransactionResult.errorCode != ResultAPI.UNKNOWN) {
                                isPurchasing = false
                                LoggerImpl.w("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask response failed. : $finishRestoreTransactionResult")
                                IAPV2Impl.onRestoreFinish(finishRestoreTransactionResult, null, listener)
                                return
                            }

                            // Reached only when no server answer arrived, for example when every
                            // request threw. This is reported as nothing to restore.
                            isPurchasing = false
                            LoggerImpl.i("[HiveIAP] PlayStore restore transaction is nothing.")
                            finishRestoreTransactionResult = ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPNothingToRestore, "[HiveIAP] PlayStore restore HIVEIAP_RESTORE_NOT_OWNED")
                            IAPV2Impl.onRestoreFinish(finishRestoreTransactionResult, null, listener)
                        }
                    }).start()

                } catch (e: Exception) {
                    e.printStackTrace()
                    LoggerImpl.w("[HiveIAP] PlayStore Restore Inventory Exception : Failed to query inventory: $e")
                    isPurchasing = false
                    IAPV2Impl.onRestoreFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailRestore, "[HiveIAP] PlayStore restore inventory exception. $e"), null, listener)
                }
            }
        }

        // The inventory query starts on the main thread. An exception thrown while starting it
        // clears isPurchasing and ends the restore.
        Handler(Looper.getMainLooper()).post {
            try {
                mHelper.queryInventoryAsync(mGotInventoryListener)
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] PlayStore Restore queryInventoryAsync Exception : Failed to query inventory: $e")
                isPurchasing = false
                IAPV2Impl.onRestoreFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailRestore, "[HiveIAP] PlayStore restore queryInventoryAsync exception. $e"), null,listener )
            }
        }
    }

    /**
     * This method and the two below are not supported for this market. Each one calls its listener
     * at once with NOT_SUPPORTED, and the balance ones pass 0 as the amount.
     */
    override fun getBalanceInfo(listener: IAPBalanceInfoListener) {
        LoggerImpl.v("[HiveIAP] PlayStore balance")
        LoggerImpl.w("[HiveIAP] PlayStore balance not supported api")
        listener.onIAPBalance(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPMarketNotSupportedAPI, "[HiveIAP] PlayStore balance not supported api"), 0)
    }

    override fun showMarketSelection(listener: IAPMarketInfoListener) {
        LoggerImpl.v("[HiveIAP] PlayStore showPayment")
        LoggerImpl.w("[HiveIAP] PlayStore showPayment not supported api")
        listener.onIAPMarketInfo(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPMarketNotSupportedAPI, "[HiveIAP] PlayStore showPayment not supported api"), null)
    }

    override fun showCharge(listener: IAPBalanceInfoListener) {
        LoggerImpl.v("[HiveIAP] PlayStore showCharge")
        LoggerImpl.w("[HiveIAP] PlayStore showCharge not supported api")
        listener.onIAPBalance(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPMarketNotSupportedAPI, "[HiveIAP] PlayStore showCharge not supported api"), 0)
    }

    /**
     * Replays a purchase update that was stored while paused, with the same four engagement states
     * as the receiver, and then clears the stored update.
     */
    override fun onResume(activity: Activity) {
        super.onResume(activity)
        LoggerImpl.v("[HiveIAP] PlayStore resume")

        isPause = false
        if (isPurchaseUpdated) {
            LoggerImpl.i("[HiveIAP] PlayStore savedPurchaseUpdatedIntent : $savedPurchaseUpdatedIntent")

            val engagementListener = PromotionImpl.engagementListener
            if (engagementListener != null) {
                engagementListener.onEngagement(ResultAPI(), Promotion.EngagementEventType.IAP_UPDATED, Promotion.EngagementEventState.BEGIN, null)
                engagementListener.onEngagement(ResultAPI(), Promotion.EngagementEventType.IAP_UPDATED, Promotion.EngagementEventState.START, null)
                engagementListener.onEngagement(ResultAPI(), Promotion.EngagementEventType.IAP_UPDATED, Promotion.EngagementEventState.END, null)
                engagementListener.onEngagement(ResultAPI(), Promotion.EngagementEventType.IAP_UPDATED, Promotion.EngagementEventState.FINISH, null)
            }

            isPurchaseUpdated = false
            savedPurchaseUpdatedIntent = null
        }
    }

    /**
     * Sets the flag before calling super, so a broadcast that arrives during pause handling is
     * stored for onResume.
     */
    override fun onPause(activity: Activity) {
        LoggerImpl.v("[HiveIAP] PlayStore pause")
        isPause = true
        super.onPause(activity)
    }

    /**
     * Resets the flags at once, so isPurchasing no longer blocks new calls and initialize must run
     * again to query inventory.
     */
    override fun onDestroy(activity: Activity) {
        LoggerImpl.v("[HiveIAP] PlayStore destroy")
        isInitialized = false
        isPurchasing = false

        if (mPromoReceiver != null) {
            // Unregistering is posted to the main thread, the same thread that registered the
            // receiver.
            Handler(Looper.getMainLooper()).post {
                try {
                    Configuration.context.unregisterReceiver(mPromoReceiver)
                } catch (e: java.lang.Exception) {
                    LoggerImpl.w("[HiveIAP] PlayStore destroy unregisterReceiver error: $e")
                } finally {
                    // Set to null even when unregistering fails, so the next initialize does not
                    // try to unregister this receiver again.
                    mPromoReceiver = null
                }
            }
        }

        // The helper is disposed right away, while the receiver removal above may still be waiting
        // in the main queue.
        if (this::mHelper.isInitialized) {
            mHelper.dispose()
        }

        super.onDestroy(activity)
    }

    /**
     * Passes activity results to the helper only after a successful initialize. Whether the helper
     * handled the result only affects the log line.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        LoggerImpl.v("[HiveIAP] PlayStore onActivityResult: requestCode : $requestCode, resultCode : $resultCode, data : ${data?.toString() ?: "null"}")

        if (!isInitialized) {
            return
        }

        if (!this::mHelper.isInitialized) {
            return
        }

        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            return
        }
        LoggerImpl.i("[HiveIAP] PlayStore onActivityResult handled by IABUtil.")
    }

    @SuppressLint("TrulyRandom")
    private fun playStoreLaunchPurchaseFlow(pid: String, marketPid: String, developerPayload: String, listener: InternalPurchaseListener) {
        try {
            // A random request code from 0 up to, but not including, 65500. It tags the billing
            // activity result that onActivityResult later passes to mHelper.
            var requestCode = SecureRandom().nextInt(65500)
            if (requestCode < 0) { requestCode = -requestCode }

            LoggerImpl.i("[HiveIAP] PlayStore launchPurchaseFlow: $marketPid")
            // The most recent HiveActivity hosts the Play purchase screen, and the JSON payload is
            // passed along as the developer payload.
            mHelper.launchPurchaseFlow(HiveActivity.recentActivity,
                    marketPid, requestCode, PlayStorePurchaseFlowListener(pid, marketPid, listener), developerPayload)
        } catch (e: Exception) {
            LoggerImpl.w("[HiveIAP] PlayStore launchPurchaseFlow exception: $e")

            // A launch exception takes the failure branch of finishPurchaseTransaction, because no
            // purchase object exists, and that branch clears isPurchasing.
            finishPurchaseTransaction(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPPlayStoreLaunchPurchaseFlowException, "[HiveIAP] PlayStore launchPurchaseFlow exception: $e"), pid, marketPid, null, listener)
        }
    }

    /**
     * Ends a purchase in one of three ways: it sends a failure log and returns the given result,
     * it sends the receipt to the server and finishes in that callback, or it returns NEED_RESTORE
     * if building the request throws.
     */
    @Synchronized
    internal fun finishPurchaseTransaction(result: ResultAPI, pid: String, marketPid: String, playStorePurchase: PlayStorePurchase?, purchaseListener: InternalPurchaseListener) {
        LoggerImpl.d("[HiveIAP] PlayStore finish purchase transaction: $result")

        // A non-null value here means the result is delivered at the end of this method. The
        // receipt branch sets it to null, because its result comes from the network callback
        // instead.
        var finalResult: ResultAPI? = result

        // A failed result, or a missing purchase, is logged to the server with a null receipt and
        // status 0. The original result then goes to the listener below without waiting for that
        // request.
        if (result.isFailure || playStorePurchase == null) {

            var payload = JSONObject()
            try {

                payload.put(HiveKeys.KEY_receipt, JSONObject.NULL)
                payload.put(HiveKeys.KEY_pid, pid)
                payload.put(HiveKeys.KEY_market_pid, marketPid)
                payload.put(HiveKeys.KEY_market_purchase_status, 0)
                payload.put(HiveKeys.KEY_market_fail_msg, result.message)

                payload.put(HiveKeys.KEY_request_type, 1)
                payload.put(HiveKeys.KEY_additionalinfo, purchaseListener.additionalInfo)

                // The failure log's response is handled by FinishPurchaseLogListener, not by the
                // purchase listener.
                IAPV2Network.purchase(payload, FinishPurchaseLogListener)

            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] PlayStore REQUEST_PURCHASE(Fail log) error: $e")
            }
        } else {
            try {
                // Set to null first, so that if the lines below run without error, the purchase
                // listener is not called from this method.
                finalResult = null
                val payload = JSONObject()

                val receipt = JSONObject()
                receipt.put(HiveKeys.KEY_purchase_data, playStorePurchase.originalJson)
                receipt.put(HiveKeys.KEY_signature, playStorePurchase.signature)
                payload.put(HiveKeys.KEY_receipt, receipt)

                payload.put(HiveKeys.KEY_pid, playStorePurchase.pid)
                payload.put(HiveKeys.KEY_market_pid, playStorePurchase.sku)
                payload.put(HiveKeys.KEY_market_purchase_status, 1)
                payload.put(HiveKeys.KEY_request_type, 1)
                payload.put(HiveKeys.KEY_server_id, playStorePurchase.serverId)
                payload.put(HiveKeys.KEY_additionalinfo, playStorePurchase.additionalInfo)

                // The callback sets the outcome. A finished transaction is consumed and reported
                // from the consume callback. A success that is not finished, or an error, is
                // reported directly with no product.
                IAPV2Network.purchase(payload) { resultApi: ResultAPI, purchase: Purchase, iapProduct: IAP.IAPProduct?, iapTransactionId: String?, isTransactionFinish: Boolean ->
                    LoggerImpl.i("[HiveIAP] PlayStore onRequestNetworkTaskListener REQUEST_PURCHASE: $resultApi")

                    var requestResult: ResultAPI? = resultApi

                    if (isTransactionFinish) {
                        LoggerImpl.d("[HiveIAP] PlayStore purchase isTransactionFinish : $isTransactionFinish")

                        // The consume is posted to the main looper, so this network callback
                        // returns before the consume result is known.
                        Handler(Looper.getMainLooper()).post {
                            try {
                                mHelper.consumeAsync(playStorePurchase, object : PlayStoreHelper.OnConsumeFinishedListener {
                                    override fun onConsumeFinished(purchase: PlayStorePurchase, result: PlayStoreResult) {

                                        // On a consumed purchase, the first product whose
                                        // marketPid equals the sku gets the receipt. If nothing
                                        // matches, the listener receives a null product together
                                        // with the server's product and transaction id.
                                        if (result.isSuccess) {
                                            LoggerImpl.i("[HiveIAP] PlayStore purchase successful")
                                            val apiResult = resultApi
                                            var product: MarketProduct? = null
                                            for (originProduct in playStoreProducts) {
                                                if (purchase.sku == originProduct.marketPid) {
                                                    product = originProduct
                                                    product.setReceipt(purchase.originalJson)
                                                    break
                                                }
                                            }
                                            isPurchasing = false
                                            IAPV2Impl.onPurchaseFinish(apiResult, product, iapProduct, iapTransactionId, purchaseListener)
                                            return
                                        }
                                        LoggerImpl.w("[HiveIAP] PlayStore finish purchase transaction consume error")
                                        // 클라이언트에서 복원 기능으로 consume 해야 한다.
                                        val apiResult = ResultAPI(ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPNeedRestore, "[HiveIAP] PlayStore finish purchase transaction consume error")
                                        isPurchasing = false
                                        // The server's product and transaction id are still passed
                                        // on, so the caller knows the server accepted the purchase
                                        // even though the consume failed.
                                        IAPV2Impl.onPurchaseFinish(apiResult, null, iapProduct, iapTransactionId, purchaseListener)

                                    }
                                })
                            } catch (e: Exception) {
                                LoggerImpl.w("[HiveIAP] PlayStore finish purchase transaction consume exception : $e")
                                isPurchasing = false
                                // 복원 기능으로만 consume 해야 한다.
                                val apiResult = ResultAPI(ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPNeedRestore, "[HiveIAP] PlayStore finish purchase transaction consume exception : $e")
                                IAPV2Impl.onPurchaseFinish(apiResult, null, purchaseListener)
                            }
                        }
                        // Prevents the block below from sending a second result, because the
                        // consume callback or its catch delivers the result for this case.
                        requestResult = null
                    } else if (resultApi.isSuccess) {
                        // The server accepted the purchase but did not finish the transaction. Its
                        // result still reaches the listener below, with no product, and the
                        // purchase is not consumed.
                        LoggerImpl.i("[HiveIAP] PlayStore REQUEST_PURCHASE success but not cunsume: $iapProduct")
                    } else {
                        LoggerImpl.w("[HiveIAP] PlayStore REQUEST_PURCHASE error: $resultApi")
                    }
                    // Covers both the case where the server succeeded without finishing and the
                    // error case. isPurchasing is cleared before the listener runs.
                    if (requestResult != null) {
                        isPurchasing = false
                        IAPV2Impl.onPurchaseFinish(requestResult, null, purchaseListener)
                    }
                }
            } catch (e: Exception) {
                // An exception while building the receipt request, or while sending it, turns into
                // NEED_RESTORE, which is delivered below.
                LoggerImpl.e("[HiveIAP] PlayStore HIVEIAP_PURCHASE_TRANSACTION_ERROR: $e")
                // 복원 기능으로 consume 해야 한다.
                finalResult = ResultAPI(ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPNeedRestore, "[HiveIAP] PlayStore purchase Error : $e")
            }
        }
        // Non-null only for the failure branch, or after an exception in the receipt branch. The
        // normal receipt path delivers its result from the network callback instead.
        if (finalResult != null) {
            isPurchasing = false
            IAPV2Impl.onPurchaseFinish(finalResult, null, purchaseListener)
        }
    }
}
