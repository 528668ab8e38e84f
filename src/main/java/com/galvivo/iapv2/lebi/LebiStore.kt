/*
 * Connects the in-app purchase layer to the LEBI store. It loads products through LebiStoreHelper,
 * checks the LEBI balance before a purchase, opens a charge web view when the balance is short,
 * and sends each completed store receipt to the server through IAPV2Network. A successful store
 * purchase is first saved as a TransactionInfo entry and is removed only once the server reports
 * it complete, so restore can later resend any entry left behind on a background thread. The
 * isPurchasing flag is shared by purchase, restore and both finish methods to block overlapping
 * work. Initialize must succeed before shop info, purchase completion or restore touch
 * lebiStoreProducts.
 */
package com.galvivo.iapv2.lebi

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.HiveActivity
import com.galvivo.IAP
import com.galvivo.IAP.IAPBalanceInfoListener
import com.galvivo.IAP.IAPMarketInfoListener
import com.galvivo.IAP.IAPProduct
import com.galvivo.IAP.IAPType
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.iapv2.IAPV2BaseMarketAPI
import com.galvivo.iapv2.IAPV2Network
import com.galvivo.iapv4.IAPWebViewDialog
import com.galvivo.iapv4.MarketProduct
import com.galvivo.iapv4.lebi.LebiOnWXPay
import com.galvivo.iapv4.lebi.LebiStoreChargeDialog
import com.galvivo.iapv4.lebi.LebiStoreHelper
import com.galvivo.iapv4.lebi.LebiStoreProduct
import com.galvivo.iapv4.lebi.LebiStorePurchaseErrorDialog
import com.galvivo.iapv4.lebi.LebiStorePurchaseInfo
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle

import org.json.JSONObject

import unnamed.IAPV2Impl.InternalPurchaseListener
import unnamed.IAPV2Impl.InternalRestoreListener
import unnamed.IAPV2Impl.TransactionInfo
import unnamed.IAPV2Impl.TransactionInfo.Transaction
import unnamed.IAPV2Impl.onPurchaseFinish
import unnamed.IAPV2Impl.onRestoreFinish

/**
 * Singleton, so isPurchasing, mHelper and the product list are one shared state for every caller.
 */
internal object LebiStore : IAPV2BaseMarketAPI() {
    /**
     * Set once a purchase passes its checks, or once restore finds a LEBI transaction, and kept
     * until the matching finish path reports. Purchase and restore refuse to start while it is
     * set, and onDestroy clears it.
     */
    private var isPurchasing = false
    /**
     * Replaced by a new helper on every initialize call. Purchase, balance and showCharge read it,
     * so initialize must run first.
     */
    private lateinit var mHelper: LebiStoreHelper
    /**
     * Assigned only when helper initialization succeeds; reading it before that throws because it
     * is lateinit. Products matched here by marketPid get their receipt field overwritten on
     * purchase and restore.
     */
    private lateinit var lebiStoreProducts: ArrayList<LebiStoreProduct>

    init {
        LoggerImpl.v("[HiveIAP] create LebiStore")
    }

    /**
     * Checks the base market data, then asks the helper for the LEBI item list and reports once,
     * in both outcomes with a type list holding only HIVE_LEBI.
     */
    override fun initialize(listener: IAP.IAPMarketInfoListener) {
        LoggerImpl.v("[HiveIAP] LebiStore marketConnect")
        val mainHandler = Handler(Looper.getMainLooper())
        mHelper = LebiStoreHelper()
        val iapTypeList = arrayListOf<IAPType>(IAPType.HIVE_LEBI)

        // Without market data the helper is never asked. The listener is called directly on the
        // current thread with IAPFailMarketInitialize.
        if (!isMarketValueInitialized()) {
            val errMsg = "[HiveIAP] LebiStore market data is nothing."
            LoggerImpl.e(errMsg)
            initialized = false
            listener.onIAPMarketInfo(
                ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPFailMarketInitialize, errMsg), iapTypeList)
            return
        }

        for (pid in market.marketPidList) {
            LoggerImpl.i("[HiveIAP] LebiStore pid : $pid")
        }

        mHelper.initialize { initializeResult, lebiStoreItemList ->
            LoggerImpl.i("[HiveIAP] LebiStore onLebiStoreInitializeListener: $initializeResult, itemList: $lebiStoreItemList")

            // Success needs both a successful result and a non-null item list. A success result
            // with a null list still leaves the store uninitialized, yet the listener receives the
            // unchanged initializeResult.
            if (initializeResult.isSuccess && lebiStoreItemList !== null) {
                LoggerImpl.i("[HiveIAP] LebiStore initialize success")
                lebiStoreProducts = lebiStoreItemList.lebiStoreProductList
                initialized = true

            } else {
                LoggerImpl.w("[HiveIAP] LebiStore initialize failed")
                initialized = false
            }
            // The helper's result is passed on as is, posted to the main thread whether
            // initialization succeeded or not.
            mainHandler.post { listener.onIAPMarketInfo(initializeResult, iapTypeList) }
        }
    }

    override fun getShopInfo(locationCode: String, listener: IAP.IAPShopInfoListener) {
        LoggerImpl.v("[HiveIAP] LebiStore shopInfo")
        // Relies on lebiStoreProducts having been set by a successful initialize.
        internalShopInfo("LebiStore", lebiStoreProducts, locationCode, listener)
    }

    /**
     * The isPurchasing check and its set run under this object's lock, so two concurrent purchase
     * calls cannot both pass the check.
     */
    @Synchronized
    override fun purchase(pid: String, listener: InternalPurchaseListener) {
        LoggerImpl.v("[HiveIAP] LebiStore purchase")
        val mainHandler = Handler(Looper.getMainLooper())

        // A second purchase while one is open is answered at once with IAPInProgressPurchasing;
        // the running purchase is left as it is.
        if (isPurchasing) {
            val errMsg = "[HiveIAP] LebiStore purchase error: now Purchasing!"
            LoggerImpl.e(errMsg)
            onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPInProgressPurchasing, errMsg), null, listener)
            return
        }

        val accountV4 = AuthV4Impl.getAccountV4()
        // A purchase needs a synced account uid. Without it an error popup is shown, and the
        // listener gets IAPCancelPayment only when the popup invokes its callback; isPurchasing
        // stays false on this path.
        if (accountV4.uid.isNullOrBlank()) {
            val errMsg = "[HiveIAP] LebiStore purchase error: Need to sync to HIVE!"
            LoggerImpl.e(errMsg)

            val lebiPurchaseErrorPopup = LebiStorePurchaseErrorDialog(HiveActivity.recentActivity) {
                onPurchaseFinish(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPCancelPayment, errMsg), null, listener)
            }
            lebiPurchaseErrorPopup.show()
            return
        }

        // Set before the asynchronous balance request, so later purchase or restore calls are
        // refused until a finish path clears it.
        isPurchasing = true
        getBalanceInfo(object : IAPBalanceInfoListener {
            override fun onIAPBalance(result: ResultAPI, balance: Int) {
                val productInfo = getProductInfo(pid)
                val marketPid = productInfo?.marketPid
                // A missing product yields price 0.0, but the branch below rejects that case
                // anyway because marketPid is then null.
                val price = productInfo?.price ?: 0.0

                LoggerImpl.i("[HiveIAP] LebiStore purchase marketPid: $marketPid")

                if (!marketPid.isNullOrBlank() && productInfo !== null) {
                    LoggerImpl.i("[HiveIAP] LebiStore purchase - productPrice : $price, balance : $balance")
                    // Example: a price of 6.0 with a balance of 5 opens the charge dialog, while a
                    // price of 5.0 with a balance of 5 buys directly. A failed balance request
                    // reports 0, so any positive price leads to the charge dialog.
                    if (price > balance) {

                        // The charge dialog is hosted by a separate UI activity: onCreate builds
                        // and shows the dialog there, and onDestroy cleans it up.
                        HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
                            // Assigned in onCreate and read in onDestroy, so it depends on
                            // onCreate having run first.
                            lateinit var dialog: LebiStoreChargeDialog

                            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                                super.onCreate(activity, savedInstanceState)

                                dialog = LebiStoreChargeDialog(activity, balance, object : LebiStoreChargeDialog.LebiChargeListener {

                                    // The user chose to charge: open the charge web view and,
                                    // after the balance is fetched again, attempt the helper
                                    // purchase.
                                    override fun onCharge() {

                                        showCharge(object : IAPBalanceInfoListener {
                                            // The refreshed result and balance are not checked
                                            // here; the helper purchase is attempted in either
                                            // case.
                                            override fun onIAPBalance(resultApi: ResultAPI, balance: Int) {

                                                // Same completion as the direct path below: a
                                                // successful purchase with purchase info is stored
                                                // as a pending transaction before
                                                // finishPurchaseTransaction sends it to the server.
                                                mHelper.purchase(pid, marketPid, listener.additionalInfo) { purchaseResult, purchasePid, purchaseMarketPid,
                                                    additionalInfo, purchaseInfo ->
                                                    mainHandler.post {
                                                        if (purchaseResult.isSuccess && purchaseInfo !== null) {
                                                            val transaction = TransactionInfo.Transaction()
                                                            transaction.marketId = IAPType.HIVE_LEBI.value
                                                            transaction.marketPid = purchaseMarketPid
                                                            transaction.gamePid = purchasePid
                                                            transaction.serverId = ConfigurationImpl.serverId
                                                            transaction.additionalInfo = additionalInfo
                                                            transaction.receipt = purchaseInfo.originalJson
                                                            TransactionInfo.add(transaction)
                                                        }
                                                        finishPurchaseTransaction(purchaseResult, purchasePid, purchaseMarketPid, purchaseInfo, listener)
                                                    }
                                                }
                                            }
                                        })

                                        // The host activity is finished right after the web view
                                        // is requested; the purchase goes on through the
                                        // showCharge callback.
                                        activity.finish()
                                    }

                                    // Cancelling reports IAPCancelPayment and clears isPurchasing,
                                    // so a new purchase can start.
                                    override fun onCancel() {
                                        val errMsg = "[HiveIAP] LebiStore purchase error: lebi charge popup user canceled."
                                        LoggerImpl.w(errMsg)
                                        onPurchaseFinish(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPCancelPayment, errMsg), null, listener)
                                        isPurchasing = false

                                        activity.finish()
                                    }
                                })
                                dialog.show()
                            }

                            override fun onDestroy(activity: Activity) {
                                // The dialog is dismissed here only when isCalledFinish is false.
                                if (!isCalledFinish) {
                                    dialog.dismiss()
                                }
                                super.onDestroy(activity)
                            }
                        })

                    } else {
                        // The balance covers the price, so the helper purchase starts directly
                        // with the caller's additionalInfo.
                        mHelper.purchase(pid, marketPid, listener.additionalInfo) { purchaseResult, purchasePid, purchaseMarketPid,
                            additionalInfo, purchaseInfo ->
                            mainHandler.post {
                                // The transaction is saved before the server request so that,
                                // until the server reports completion, restore can find it under
                                // the HIVE_LEBI market id and resend its receipt.
                                if (purchaseResult.isSuccess && purchaseInfo !== null) {
                                    val transaction = TransactionInfo.Transaction()
                                    transaction.marketId = IAPType.HIVE_LEBI.value
                                    transaction.marketPid = purchaseMarketPid
                                    transaction.gamePid = purchasePid
                                    transaction.serverId = ConfigurationImpl.serverId
                                    transaction.additionalInfo = additionalInfo
                                    transaction.receipt = purchaseInfo.originalJson
                                    TransactionInfo.add(transaction)
                                }
                                // Called for success and failure alike; finishPurchaseTransaction
                                // decides whether to report at once or after the server replies.
                                finishPurchaseTransaction(purchaseResult, purchasePid, purchaseMarketPid, purchaseInfo, listener)
                            }
                        }
                    }

                } else {
                    // Reached when the product is unknown or has a blank marketPid. isPurchasing
                    // is cleared because no store purchase was started.
                    LoggerImpl.w("[HiveIAP] LebiStore purchase error: need product info for market pid: $marketPid")
                    val errMsg = "[HiveIAP] LebiStore purchase error: need product info for market pid"
                    onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPNeedShopInitialize, errMsg), null, listener)
                    isPurchasing = false
                }
            }
        })
    }

    /**
     * Restore resends every stored HIVE_LEBI transaction to the server. When none is stored it
     * reports IAPNothingToRestore at once.
     */
    override fun restore(listener: InternalRestoreListener) {
        LoggerImpl.v("[HiveIAP] LebiStore restore")
        if (isPurchasing) {
            val errMsg = "[HiveIAP] LebiStore restore error: now Purchasing!"
            LoggerImpl.e(errMsg)
            onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPInProgressPurchasing, errMsg), null, listener)
            return
        }

        // Finding any stored HIVE_LEBI transaction sets isPurchasing, which both blocks new
        // purchases during restore and selects the branch below.
        for (transaction in TransactionInfo.get()) {
            if (transaction.marketId == IAPType.HIVE_LEBI.value) {
                isPurchasing = true
                break
            }
        }

        if (isPurchasing) {
            // finishRestoreTransaction clears isPurchasing in both of its reporting branches.
            finishRestoreTransaction(listener)

        } else {
            LoggerImpl.i("[HiveIAP] LebiStore restore transaction is nothing")
            val errMsg = "[HiveIAP] LebiStore restore HIVEIAP_RESTORE_NOT_OWNED"
            onRestoreFinish(ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPNothingToRestore, errMsg), null, listener)
        }
    }

    /**
     * Queries the helper and posts the answer to the main thread. Any failure or missing info
     * reports a balance of 0 together with the helper's result, so callers must check the result
     * to tell a failure from an empty balance.
     */
    override fun getBalanceInfo(listener: IAPBalanceInfoListener) {
        LoggerImpl.v("[HiveIAP] LebiStore balance")
        val mainHandler = Handler(Looper.getMainLooper())

        mHelper.balance { balanceResult, balanceInfo ->
            mainHandler.post {
                val balance = if (balanceResult.isSuccess && balanceInfo !== null) {
                    balanceInfo.total
                } else {
                    0
                }

                listener.onIAPBalance(balanceResult, balance)
            }
        }
    }

    /**
     * The listener is answered synchronously with IAPMarketNotSupportedAPI and a null type list.
     */
    override fun showMarketSelection(listener: IAPMarketInfoListener) {
        LoggerImpl.v("[HiveIAP] LebiStore showMarketSelection")
        val errMsg = "[HiveIAP] LebiStore showMarketSelection not supported api"
        LoggerImpl.w(errMsg)
        listener.onIAPMarketInfo(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPMarketNotSupportedAPI, errMsg), null)
    }

    /**
     * Builds a form body from account, app and device values and opens the LEBI charge page in a
     * web view with that body. When the dialog's callback fires, the balance is fetched again and
     * handed to the listener.
     */
    override fun showCharge(listener: IAPBalanceInfoListener) {
        LoggerImpl.v("[HiveIAP] LebiStore showCharge")
        val accountV4 = AuthV4Impl.getAccountV4()
        val av: HashMap<String, String> = HashMap()

        // Missing account values are sent as empty strings; their keys are still included.
        av["uid"] = accountV4.uid ?: ""
        av["sessionKey_hive"] = accountV4.uidSession ?: ""
        av["vid"] = accountV4.vid ?: ""
        av["vid_type"] = accountV4.vidType ?: ""
        av["sessionKey_lc"] = accountV4.accessToken ?: ""
        av["appid"] = ConfigurationImpl.appId
        av["did"] = Property.INSTANCE.getValue(AuthKeys.DID) ?: ""
        av["wid"] = LebiOnWXPay.wechatAppId
        // WeChat pay is flagged only when the WeChat app id and payment key are both non-blank and
        // the WeChat app is installed.
        if (LebiOnWXPay.wechatAppId.isNotBlank() &&
            LebiOnWXPay.wechatPaymentKey.isNotBlank() &&
            LebiOnWXPay.isWechatAppInstalled(HiveActivity.recentActivity)) {

            av["isWcht"] = "Y"
        } else {
            av["isWcht"] = "N"
        }

        av["accType"] = "i"

        // Picks a session key by vidType: "v1" reads ACCOUNT_SESSION_KEY, "v4" reads HIVE_SESSION,
        // and a blank or any other vidType gives an empty string.
        val sessionkey = accountV4.vidType.let {
            var sesionkey = ""
            if(it.isNullOrBlank())
                sesionkey
            else {
                if (accountV4.vidType == "v1")
                    sesionkey = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY, "")

                else if (accountV4.vidType == "v4")
                    sesionkey = Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION, "")
                sesionkey
            }
        }

        av["sessionkey"] = sessionkey
        av["enable_cookie"] = "no"

        // Joins the pairs as key=value separated by '&', in HashMap iteration order. Example:
        // entries uid=7 and appid=x give "uid=7&appid=x".
        val postData = StringBuilder()
        for ((key, value) in av) {
            postData.append(key).append('=').append(value)
            // Keys are unique, so only the pair that iteration returns last gets no trailing '&'.
            if (av.entries.last().key != key) {
                postData.append('&')
            }
        }

        val lebiStorePostData = postData.toString()

        // chargeUrl comes from the helper created in initialize.
        val iapWebViewDialog = IAPWebViewDialog(IAPWebViewDialog.ACTION_TYPE.ACTION_LEBISTORE, mHelper.chargeUrl, lebiStorePostData) {
            getBalanceInfo(listener)
        }
        iapWebViewDialog.show()
    }

    /**
     * Clears both flags, so a later session must initialize again and is not blocked by a purchase
     * left open.
     */
    override fun onDestroy(activity: Activity) {
        LoggerImpl.v("[HiveIAP] LebiStore destroy")
        initialized = false
        isPurchasing = false
        super.onDestroy(activity)
    }

    /**
     * Reports a finished helper purchase to the server. On store success the receipt fields are
     * sent and the listener is answered from the network callback. On store failure a log request
     * is sent and the listener gets the store's own result at once. If building the success
     * request throws, the listener gets IAPNeedRestore and the saved transaction stays for
     * restore.
     */
    fun finishPurchaseTransaction(purchaseResult: ResultAPI,
                                  purchasePid: String,
                                  purchaseMarketPid: String,
                                  purchaseInfo: LebiStorePurchaseInfo?,
                                  purchaseListener: InternalPurchaseListener) {
        // Starts as the store result and is set to null once the network request is handed off, so
        // the block at the end reports only when no network callback will.
        var finishResult: ResultAPI? = purchaseResult

        LoggerImpl.d("[HiveIAP] LebiStore finish purchase transaction: $purchaseResult")

        if (purchaseResult.isSuccess && purchaseInfo !== null) {
            val receiptJson = JSONObject()
            try {
                put(receiptJson, HiveKeys.KEY_uid, purchaseInfo.uid)
                put(receiptJson, HiveKeys.KEY_vid, purchaseInfo.vid)

                // 자기 자신의 필드이고, 현재 세션과 동일한 필드인 경우 vidType 을 추가해 준다.
                if (purchaseInfo.vid.toString() == AuthV4Impl.getAccountV4().vid) {
                    put(receiptJson, HiveKeys.KEY_vid_type, AuthV4Impl.getAccountV4().vidType)
                }
                put(receiptJson, HiveKeys.KEY_tradeno, purchaseInfo.tradeNo)
                put(receiptJson, HiveKeys.KEY_billitemid, purchaseInfo.billItemId)

                val requestJson = JSONObject()
                put(requestJson, HiveKeys.KEY_receipt, receiptJson)
                put(requestJson, HiveKeys.KEY_pid, purchasePid)
                // market_pid is taken from the store's billItemId, not from purchaseMarketPid.
                put(requestJson, HiveKeys.KEY_market_pid, purchaseInfo.billItemId)
                // Status 1 is sent for a successful store purchase and 0 in the failure branch
                // below. Request type 1 is used here, and restore uses 2.
                put(requestJson, HiveKeys.KEY_market_purchase_status, 1)
                put(requestJson, HiveKeys.KEY_request_type, 1)
                put(requestJson, HiveKeys.KEY_additionalinfo, purchaseListener.additionalInfo)

                IAPV2Network.purchase(requestJson) { requestResult, _, iapProductInfo, paymentId, isCompleted ->
                    LoggerImpl.i("[HiveIAP] LebiStore onRequestNetworkTaskListener REQUEST_PURCHASE: $requestResult")

                    // The saved transaction is removed only when the server marks it completed,
                    // whatever requestResult says; otherwise it stays for restore.
                    if (isCompleted) {
                        TransactionInfo.remove(IAPType.HIVE_LEBI.value, purchaseMarketPid, purchasePid)
                    }

                    // On success the product is matched by purchaseMarketPid and its receipt is
                    // set to the JSON just sent. If no product matches, the listener still gets
                    // the success result, but with a null product.
                    if (requestResult.isSuccess) {
                        for (product in lebiStoreProducts) {
                            if (purchaseMarketPid == product.marketPid) {
                                product.receipt = receiptJson.toString()
                                isPurchasing = false
                                onPurchaseFinish(requestResult, product, iapProductInfo, paymentId, purchaseListener)

                                // Returns from the network callback only, skipping the fallback
                                // report below.
                                return@purchase
                            }
                        }
                    }

                    isPurchasing = false
                    onPurchaseFinish(requestResult, null, iapProductInfo, paymentId, purchaseListener)
                }
                // From here the network callback does the reporting and clears isPurchasing.
                finishResult = null

            } catch (e: Exception) {
                val errMsg = "[HiveIAP] LebiStore HIVEIAP_PURCHASE_TRANSACTION_ERROR: $e"
                LoggerImpl.e(errMsg)
                // Exceptions while building or sending the request become NEED_RESTORE, since the
                // saved transaction was not removed.
                finishResult =
                    ResultAPI(ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPNeedRestore, "[HiveIAP] LebiStore purchase Error : $e")
            }

        } else {
            // Store failure: the server is sent status 0 with the store's message. Its reply is
            // ignored, and a failure while building the request is only logged.
            try {
                val requestJson = JSONObject()
                put(requestJson, HiveKeys.KEY_receipt, JSONObject.NULL)
                put(requestJson, HiveKeys.KEY_pid, purchasePid)
                put(requestJson, HiveKeys.KEY_market_pid, purchaseMarketPid)
                put(requestJson, HiveKeys.KEY_market_purchase_status, 0)
                put(requestJson, HiveKeys.KEY_market_fail_msg, purchaseResult.message)
                put(requestJson, HiveKeys.KEY_request_type, 1)
                put(requestJson, HiveKeys.KEY_additionalinfo, purchaseListener.additionalInfo)
                IAPV2Network.purchase(requestJson) { _, _, _, _, _ -> }

            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] LebiStore REQUEST_PURCHASE(Fail log) error: $e")
            }
        }

        // Reached with a non-null result for store failures and for exceptions on the success
        // path.
        if (finishResult != null) {
            isPurchasing = false
            onPurchaseFinish(finishResult, null, purchaseListener)
        }
    }

    /**
     * Runs on a new thread. It resends each stored HIVE_LEBI receipt with request type 2, collects
     * the ones the server completes, and reports once at the end.
     */
    private fun finishRestoreTransaction(restoreListener: InternalRestoreListener) {
        LoggerImpl.d("[HiveIAP] LebiStore finish restore transaction")
        Thread(Runnable {
            // Holds the result to report when nothing is restored. Parse and request failures
            // overwrite it, and among network replies the one with the larger errorCode is kept.
            var finishRestoreTransactionResult: ResultAPI? = null
            // Each entry pairs the server's product info and payment id with its transaction.
            val products: ArrayList<Triple<IAPProduct, String, Transaction>> = arrayListOf()

            for (transaction in TransactionInfo.get()) {
                if (transaction.marketId == IAPType.HIVE_LEBI.value) {
                    // The stored receipt is the purchase's original JSON. A receipt that fails to
                    // parse records IAPLebiRestoreNetworkError, and that transaction is skipped
                    // but kept stored.
                    val result: LebiStorePurchaseInfo? = try {
                        LebiStorePurchaseInfo(transaction.receipt)

                    } catch (e: Exception) {
                        LoggerImpl.w("[HiveIAP] LebiStore invalid response data: $e")
                        finishRestoreTransactionResult = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPLebiRestoreNetworkError,
                            "[HiveIAP] LebiStore create LebiStorePurchaseInfo, invalid response data: $e")
                        null
                    }

                    if (result == null) {
                        LoggerImpl.w("[HiveIAP] LebiStore invalid response data")
                        finishRestoreTransactionResult = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPLebiRestoreNetworkError,
                            "[HiveIAP] LebiStore create LebiStorePurchaseInfo, invalid response data")
                        continue
                    }

                    try {
                        val receiptJson = JSONObject()
                        put(receiptJson, HiveKeys.KEY_uid, result.uid)
                        put(receiptJson, HiveKeys.KEY_vid, result.vid)
                        // 자기 자신의 필드이고, 현재 세션과 동일한 필드인 경우 vidType 을 추가해 준다.
                        val accountV4 = AuthV4Impl.getAccountV4()
                        if (result.vid.toString() == accountV4.vid) {
                            put(receiptJson, HiveKeys.KEY_vid_type, accountV4.vidType)
                        }
                        put(receiptJson, HiveKeys.KEY_tradeno, result.tradeNo)
                        put(receiptJson, HiveKeys.KEY_billitemid, result.billItemId)

                        val requestJosn = JSONObject()
                        put(requestJosn, HiveKeys.KEY_receipt, receiptJson)
                        put(requestJosn, HiveKeys.KEY_pid, transaction.gamePid)
                        put(requestJosn, HiveKeys.KEY_market_pid, result.billItemId)
                        put(requestJosn, HiveKeys.KEY_market_purchase_status, 1)
                        put(requestJosn, HiveKeys.KEY_request_type, 2)
                        // Unlike purchase, restore sends the server id and additionalInfo saved
                        // with the transaction, not the current values.
                        put(requestJosn, HiveKeys.KEY_server_id, transaction.serverId)
                        put(requestJosn, HiveKeys.KEY_additionalinfo, transaction.additionalInfo)

                        // products and finishRestoreTransactionResult are filled only inside this
                        // callback and are read after the loop.
                        IAPV2Network.purchaseSync(requestJosn) { requestResult, _, iapProductInfo, paymentId, isCompleted ->
                            LoggerImpl.i("[HiveIAP] LebiStore restore REQUEST_PURCHASE was: $requestResult")

                            // A transaction is removed and collected only when the server
                            // completes it and returns product info and a non-blank payment id;
                            // otherwise it stays stored for a later restore.
                            if (isCompleted && iapProductInfo !== null && !paymentId.isNullOrBlank()) {
                                TransactionInfo.remove(transaction)
                                // The sent receipt JSON is kept in signature so it can become the
                                // product's receipt below.
                                transaction.signature = receiptJson.toString()
                                products.add(Triple(iapProductInfo, paymentId, transaction))
                            }

                            // Example: a first reply with errorCode 0 is stored, a later reply
                            // with errorCode 3 replaces it, and a further reply with 0 does not.
                            if (finishRestoreTransactionResult == null) {
                                finishRestoreTransactionResult = requestResult
                            } else if (finishRestoreTransactionResult!!.errorCode < requestResult.errorCode) {
                                finishRestoreTransactionResult = requestResult
                            }

                            LoggerImpl.i("[HiveIAP] LebiStore restore finishRestoreTransactionResult : $finishRestoreTransactionResult")
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                        val errMsg = "[HiveIAP] LebiStore restore HIVEIAP_PURCHASE_TRANSACTION_ERROR: $e"
                        LoggerImpl.e(errMsg)
                        finishRestoreTransactionResult = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailRestore, errMsg)
                    }
                }
            }

            // Once at least one transaction is restored, SUCCESS is reported regardless of
            // failures recorded for others.
            if (products.isNotEmpty()) {
                val iapProductList = arrayListOf<MarketProduct>()
                val iapInfoList = arrayListOf<IAPProduct>()
                val iapIdList = arrayListOf<String>()
                val additionalInfoList = arrayListOf<String>()
                for (triple in products) {
                    // Restored items whose marketPid matches no loaded product are left out of all
                    // four lists, which keeps the lists aligned by index.
                    for (lebiProduct in lebiStoreProducts) {
                        if (triple.third.marketPid == lebiProduct.marketPid) {
                            lebiProduct.receipt = triple.third.signature
                            iapProductList.add(lebiProduct)
                            iapInfoList.add(triple.first)
                            iapIdList.add(triple.second)
                            // A null additionalInfo becomes an empty string, so this list stays
                            // the same length as the others.
                            additionalInfoList.add(triple.third.additionalInfo ?: "")
                            break
                        }
                    }
                }

                isPurchasing = false
                LoggerImpl.i("[HiveIAP] LebiStore restore success: ${products.size}")
                // The count in this message is the number of matched products, which can be lower
                // than products.size logged above.
                onRestoreFinish(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] LebiStore restore success: ${iapProductList.size}"),
                    iapProductList, iapInfoList, iapIdList, additionalInfoList, restoreListener)

            } else {
                // With nothing restored, a null result means no parse attempt or request recorded
                // any outcome, which is reported as IAPNothingToRestore.
                if (finishRestoreTransactionResult === null) {
                    finishRestoreTransactionResult = ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPNothingToRestore,
                        "[HiveIAP] LebiStore restore HIVEIAP_RESTORE_NOT_OWNED")
                    LoggerImpl.i("[HiveIAP] LebiStore restore transaction is nothing.")

                } else {
                    LoggerImpl.w("[HiveIAP] LebiStore restore error: $finishRestoreTransactionResult")
                }
                isPurchasing = false
                // Called on the background thread; the report is not posted to the main thread.
                onRestoreFinish(finishRestoreTransactionResult!!, null, restoreListener)
            }
        }).start()
    }
}
