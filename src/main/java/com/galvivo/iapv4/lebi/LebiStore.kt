/*
 * Adapts a balance-based store, reached through LebiStoreHelper, to the BaseMarketAPI contract as
 * a single shared object. marketConnect must run first, because it creates mHelper and fills
 * lebiStoreProducts, and most later calls read one or both. A purchase first queries the balance,
 * opens a charge dialog and web view when the price exceeds it, then calls the helper and saves
 * each successful receipt into TransactionInfo. restore, transactionFinish and
 * transactionMultiFinish rebuild receipts from those saved entries. The isPurchasing and
 * isRestoring flags keep purchase and restore from overlapping, and helper callbacks are posted to
 * the main thread before reaching listeners.
 */
package com.galvivo.iapv4.lebi

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.prilerex.hivecore.Configuration
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Resource
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.iapv4.IAPV4Impl.TransactionInfo
import com.galvivo.iapv4.IAPWebViewDialog
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle

/**
 * A Kotlin object, so the flags, helper and product cache below are shared by every caller in the
 * process.
 */
object LebiStore : BaseMarketAPI(){
    init { LoggerImpl.v("[HiveIAP] create LebiStore") }
    /**
     * Assigned only in marketConnect, so getBalanceInfo, showCharge and purchase throw
     * UninitializedPropertyAccessException if called before it.
     */
    internal lateinit var mHelper: LebiStoreHelper
    /**
     * Set only when helper initialization succeeds with a non-null list; on a failed connect it
     * keeps its previous value or stays unset.
     */
    internal lateinit var lebiStoreProducts: ArrayList<LebiStoreProduct>

    /**
     * Set when a purchase starts and cleared by finishPurchaseTransaction, the cancel and
     * invalid-product paths, both transaction-finish methods and onDestroy.
     */
    internal var isPurchasing = false
    /**
     * Set by restore when a saved transaction for this market exists, and cleared once
     * finishRestoreTransaction reports.
     */
    internal var isRestoring = false

    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.v("[HiveIAP] LebiStore marketConnect")
        // Posting through this main-looper handler delivers the listener callback on the main
        // thread, whichever thread the helper calls back on.
        val handler = Handler(Looper.getMainLooper())
        // Each connect creates a fresh helper, replacing any earlier one and its state.
        mHelper = LebiStoreHelper()
        val marketArray = ArrayList<IAPV4.IAPV4Type>()
        marketArray.add(IAPV4.IAPV4Type.HIVE_LEBI)
        // Without market data from the base class, the connect fails at once with
        // IAPV4FailMarketConnect, and the one-element market list is still reported.
        if (!isMarketValueInitialized()) {
            LoggerImpl.e("[HiveIAP] LebiStore market data is nothing.")
            setInitialized(false)
            listener.onIAPV4MarketInfo(ResultAPI(
                ResultAPI.NETWORK,
                ResultAPI.Code.IAPV4FailMarketConnect,
                "[HiveIAP] LebiStore market data is nothing."
            ),marketArray)
            return
        }
        for (pid in market.marketPidList){
            LoggerImpl.i("[HiveIAP] LebiStore pid : $pid")
        }
        // Initialization is asynchronous. The result code is converted to the IAPV4 range before
        // it is logged as the outcome or passed on.
        mHelper.initialize { result, itemList ->
            LoggerImpl.iL("[HiveIAP] LebiStore onLebiStoreInitializeListener: $result, itemList: $itemList")
            LoggerImpl.iR("[HiveIAP] LebiStore onLebiStoreInitializeListener: $result, itemList: ")
            lebiIAPV4ErrorCodeConvert(result)
            // Both a success result and a non-null item list are needed to mark the store
            // initialized.
            if (result.isSuccess && itemList != null) {
                LoggerImpl.i("[HiveIAP] LebiStore initialize success")
                lebiStoreProducts = itemList.lebiStoreProductList
                setInitialized(true)
            } else {
                LoggerImpl.w("[HiveIAP] LebiStore initialize failed")
                setInitialized(false)
            }
            // The listener receives the converted result on both the success and the failure path.
            handler.post{ listener.onIAPV4MarketInfo(result, marketArray) }
        }
    }

    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.v("[HiveIAP] LebiStore shopInfo")
        // Reads lebiStoreProducts directly, so it needs a prior successful connect.
        internalProductInfo("LebiStore", lebiStoreProducts, listener)
    }

    /**
     * The lock covers only the synchronous checks. The balance query and purchase finish later,
     * outside the lock, so isPurchasing is what blocks a second purchase.
     */
    @Synchronized
    override fun purchase(
        marketPid: String,
        additionalInfo: String?,
        listener: IAPV4.IAPV4PurchaseListener
    ) {
        LoggerImpl.v("[HiveIAP] LebiStore purchase")
        val handler = Handler(Looper.getMainLooper())
        // Checks run in this order, so when both flags are set the caller sees
        // IAPV4InProgressPurchasing.
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] LebiStore purchase error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    "[HiveIAP] LebiStore purchase error: now Purchasing!"
                ),null,listener
            )
            return
        }
        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] LebiStore purchase error: now Restoring!")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressRestoring,
                    "[HiveIAP] LebiStore purchase error: now Restoring!"
                ),null,listener
            )
            return
        }
        // With no account uid, a dialog is shown and the result is reported only when it is
        // dismissed, as CANCELED with IAPV4LebiCancel. isPurchasing is never set on this path.
        if (HiveLifecycle.account.uid.isNullOrBlank()) {
            LoggerImpl.e("[HiveIAP] LebiStore purchase error: Need to sync to HIVE!")
            val lebiPurchaseErrorPopup = object : LebiStorePurchaseErrorDialog.LebiPurchaseErrorListener {
                override fun onDismiss() {
                    IAPV4Impl.onPurchaseFinish(
                        ResultAPI(
                            ResultAPI.CANCELED,
                            ResultAPI.Code.IAPV4LebiCancel,
                            "[HiveIAP] LebiStore purchase error: Need to sync to HIVE!"
                        ),
                        null,
                        listener
                    )
                }
            }
            val purchaseErrorDialog = LebiStorePurchaseErrorDialog(
                HiveActivity.recentActivity,
                lebiPurchaseErrorPopup
            )
            purchaseErrorDialog.show()
            return
        } else {
            // Set before the asynchronous balance query, so a second purchase call made in the
            // meantime gets the IN_PROGRESS result.
            isPurchasing = true

            // The balance result code is not checked here. A failed query yields balance 0 from
            // getBalanceInfo, so for a price of 6.0 the test 6.0 > 0 sends the user to the charge
            // dialog.
            getBalanceInfo(object : IAPV4.IAPV4BalanceInfoListener {
                override fun onIAPV4Balance(result: ResultAPI, balance: Int) {
                    var productPrice = 0.0
                    val productInfo = getProductInfo(marketPid)
                    productInfo?.let {
                        productPrice = it.price
                    }
                    LoggerImpl.i("[HiveIAP] LebiStore purchase marketPid: $marketPid")
                    // A blank pid or a pid with no product info ends the purchase with
                    // INVALID_PARAM and clears isPurchasing.
                    if (marketPid.isNotBlank() && productInfo != null) {
                        LoggerImpl.iL("[HiveIAP] LebiStore purchase - productPrice : $productPrice, balance : $balance")
                        LoggerImpl.iR("[HiveIAP] LebiStore purchase - productPrice : $productPrice, balance : ")
                        // The Double price is compared with the Int balance, and only a strictly
                        // larger price needs a charge. A price of 10.0 against a balance of 10
                        // buys directly.
                        if (productPrice > balance) {
                            // Balance too low: offer a charge first, then purchase
                            HiveUiActivity.launch(HiveActivity.recentActivity,object: OnActivityLifecycle(){

                                // Assigned in onCreate. onDestroy reads it, so it relies on
                                // onCreate having run first.
                                lateinit var dialog: LebiStoreChargeDialog

                                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                                    super.onCreate(activity, savedInstanceState)
                                    dialog = LebiStoreChargeDialog(
                                        activity,
                                        balance,
                                        object : LebiStoreChargeDialog.LebiChargeListener {
                                            override fun onCharge() {
                                                // showCharge opens the web view and calls back with
                                                // a fresh balance when it closes. That result and
                                                // balance are not inspected; the purchase request is
                                                // sent and the helper's result decides the outcome.
                                                showCharge(object :IAPV4.IAPV4BalanceInfoListener{
                                                    override fun onIAPV4Balance(result: ResultAPI, balance: Int) {
                                                        // The market pid is passed as both the first and the
                                                        // second argument.
                                                        mHelper.purchase(
                                                            marketPid,
                                                            marketPid,
                                                            additionalInfo
                                                        ) { result: ResultAPI, pid: String, marketPid: String, additionalInfo: String?, purchaseInfo: LebiStorePurchaseInfo? ->
                                                            lebiIAPV4ErrorCodeConvert(result)
                                                            handler.post {
                                                                // Only a successful purchase with purchase info is
                                                                // saved, keyed by this market's type value and the
                                                                // pid. Its raw JSON receipt is what restore and the
                                                                // transaction-finish methods parse later.
                                                                if (result.isSuccess && purchaseInfo != null){
                                                                    val transaction = TransactionInfo.Transaction(
                                                                        IAPV4.IAPV4Type.HIVE_LEBI.value,
                                                                        marketPid
                                                                    )
                                                                    transaction.serverId = Configuration.serverId
                                                                    transaction.additionalInfo = additionalInfo
                                                                    transaction.purchaseVid = purchaseInfo.vid.toString()
                                                                    transaction.receipt = purchaseInfo.originalJson
                                                                    TransactionInfo.add(transaction)
                                                                }
                                                                // Runs on success and on failure alike, which is
                                                                // what clears isPurchasing for the charge path.
                                                                finishPurchaseTransaction(result, marketPid, additionalInfo, purchaseInfo, listener)
                                                            }
                                                        }
                                                    }
                                                })
                                                // The host activity finishes as soon as the charge
                                                // is requested; the web view and the purchase carry
                                                // on through their callbacks.
                                                activity.finish()
                                            }

                                            // Declining the charge reports CANCELED with
                                            // IAPV4LebiCancel and frees the purchase flag for
                                            // later calls.
                                            override fun onCancel() {
                                                LoggerImpl.w("[HiveIAP] LebiStore purchase error: lebi charge popup user canceled.")
                                                IAPV4Impl.onPurchaseFinish(
                                                    ResultAPI(
                                                        ResultAPI.CANCELED,
                                                        ResultAPI.Code.IAPV4LebiCancel,
                                                        "[HiveIAP] LebiStore purchase error: lebi charge popup user canceled."
                                                    ),
                                                    null,
                                                    listener
                                                )
                                                isPurchasing = false
                                                activity.finish()
                                            }
                                        })
                                    dialog.show()
                                }

                                override fun onDestroy(activity: Activity) {
                                    // When the host is destroyed without having been finished
                                    // through the listener, the dialog is dismissed here before
                                    // super.onDestroy runs.
                                    if (!isCalledFinish) dialog.dismiss()
                                    super.onDestroy(activity)
                                }
                            })
                        } else {
                            // The balance covers the price, so the purchase is sent straight away,
                            // with the same recording and finishing steps as the charge path.
                            mHelper.purchase(
                                marketPid,
                                marketPid,
                                additionalInfo
                            ) { result: ResultAPI, pid: String, marketPid: String, additionalInfo: String?, purchaseInfo: LebiStorePurchaseInfo? ->
                                lebiIAPV4ErrorCodeConvert(result)
                                handler.post {
                                    if (result.isSuccess && purchaseInfo != null){
                                        val transaction = TransactionInfo.Transaction(
                                            IAPV4.IAPV4Type.HIVE_LEBI.value,
                                            marketPid
                                        )
                                        transaction.serverId = Configuration.serverId
                                        transaction.additionalInfo = additionalInfo
                                        transaction.purchaseVid = purchaseInfo.vid.toString()
                                        transaction.receipt = purchaseInfo.originalJson
                                        TransactionInfo.add(transaction)
                                    }
                                    finishPurchaseTransaction(result, marketPid, additionalInfo, purchaseInfo, listener)
                                }
                            }
                        }
                    } else {
                        LoggerImpl.w("[HiveIAP] LebiStore purchase error: need product info for market pid: $marketPid")
                        IAPV4Impl.onPurchaseFinish(
                            ResultAPI(
                                ResultAPI.INVALID_PARAM,
                                ResultAPI.Code.IAPV4EmptyParamMarketPID,
                                "[HiveIAP] LebiStore purchase error: need product"
                                        + " info for market pid"
                            ),
                            null,
                            listener
                        )
                        // Cleared after reporting, so this failure does not block later purchase
                        // calls.
                        isPurchasing = false
                    }
                }
            })
        }
    }

    /**
     * Builds a receipt only when the result succeeded and both the product info and the purchase
     * info exist; otherwise the caller gets the converted result with a null receipt.
     */
    internal fun finishPurchaseTransaction(
        result: ResultAPI,
        marketPid: String,
        additionalInfo: String?,
        purchaseInfo: LebiStorePurchaseInfo?,
        purchaseListener: IAPV4.IAPV4PurchaseListener
    ) {
        LoggerImpl.d("[HiveIAP] LebiStore finish purchase transaction: $result")
        var transaction: IAPV4.IAPV4ReceiptLebi? = null
        val productInfo = getProductInfo(marketPid)
        if (result.isSuccess && productInfo != null && purchaseInfo != null) {
            transaction = IAPV4.IAPV4ReceiptLebi(productInfo, additionalInfo, purchaseInfo)
        }
        // The flag is cleared before the listener runs, so a new purchase started from inside the
        // callback is not rejected as in progress.
        isPurchasing = false
        IAPV4Impl.onPurchaseFinish(result, transaction, purchaseListener)
    }

    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.v("[HiveIAP] LebiStore restore")
        // Uses the same in-progress checks as purchase, in the same order, so purchasing takes
        // priority over restoring.
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] LebiStore restore error: now Purchasing!")
            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    "[HiveIAP] LebiStore restore error: now Purchasing!"
                ),null,listener
            )
            return
        }
        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] LebiStore restore error: now Restoring!")
            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressRestoring,
                    "[HiveIAP] LebiStore restore error: now Restoring!"
                ),null,listener
            )
            return
        }

        // The flag also serves as the "found" marker. If the saved entries include one or more for
        // this market, the restore proceeds.
        for (transaction in TransactionInfo.get()) {
            if (transaction.marketId == IAPV4.IAPV4Type.HIVE_LEBI.value) isRestoring = true
        }
        if (isRestoring) {
            // Runs synchronously and clears isRestoring before returning.
            finishRestoreTransaction(listener)
        } else {
            LoggerImpl.i("[HiveIAP] LebiStore restore transaction is nothing")
            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.RESTORE_NOT_OWNED,
                    ResultAPI.Code.IAPV4NothingToRestore,
                    "[HiveIAP] LebiStore restore HIVEIAP_RESTORE_NOT_OWNED"
                ),null,listener
            )
        }
    }

    /**
     * Turns each saved entry for this market back into a receipt. Entries that fail to parse or
     * whose product is unknown are skipped with a log line, and no entry is removed from
     * TransactionInfo here.
     */
    private fun finishRestoreTransaction(restoreListener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] LebiStore finish restore transaction")
        var responseData: LebiStorePurchaseInfo?
        val restoreList = ArrayList<IAPV4.IAPV4Receipt>()
        for (transaction in TransactionInfo.get()) {
            if (transaction.marketId == IAPV4.IAPV4Type.HIVE_LEBI.value) {
                // Constructing LebiStorePurchaseInfo parses the stored receipt, and any exception
                // it throws makes this entry null.
                responseData = try {
                    LebiStorePurchaseInfo(transaction.receipt)
                } catch (e: Exception) {
                    LoggerImpl.w("[HiveIAP] LebiStore invalid response data: $e")
                    null
                }
                val productInfo = getProductInfo(transaction.marketPid)
                if (productInfo != null && responseData != null) {
                    restoreList.add(
                        IAPV4.IAPV4ReceiptLebi(
                            productInfo, transaction.additionalInfo ?: "", responseData
                        )
                    )
                } else{
                    LoggerImpl.w("[HiveIAP] LebiStore invalid response data")
                }
            }
        }
        // When every matching entry was skipped, the report is RESTORE_NOT_OWNED even though saved
        // entries existed.
        if (restoreList.isEmpty()) {
            LoggerImpl.i("[HiveIAP] LebiStore restore not owned.")
            isRestoring = false
            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.RESTORE_NOT_OWNED,
                    ResultAPI.Code.IAPV4NothingToRestore,
                    "[HiveIAP] LebiStore restore not owned"
                ), null, restoreListener
            )
            return
        }
        // Cleared before the success callback, so the listener may start a purchase or restore at
        // once.
        isRestoring = false
        LoggerImpl.i("[HiveIAP] LebiStore restore success: " + restoreList.size)
        IAPV4Impl.onRestoreFinish(
            ResultAPI(
                ResultAPI.SUCCESS,
                ResultAPI.Code.Success,
                "[HiveIAP] LebiStore restore success: " + restoreList.size
            ), restoreList, restoreListener
        )
    }

    /**
     * Looks up one saved entry by market and pid and rebuilds its receipt. The entry is then
     * removed whether its data is valid or not, so an unreadable receipt is reported as
     * IAPV4LebiFinishFail once and then dropped.
     */
    override fun transactionFinish(marketPid: String,
                                   listener: IAPV4.IAPV4TransactionFinishListener) {
        LoggerImpl.v("[HiveIAP] LebiStore transactionFinish : $marketPid")
        var transactionResult: IAPV4.IAPV4ReceiptLebi? = null
        var result: ResultAPI? = null
        val transaction = TransactionInfo.get(IAPV4.IAPV4Type.HIVE_LEBI.value, marketPid)
        if (transaction != null) {
            val responseData: LebiStorePurchaseInfo? = try {
                LebiStorePurchaseInfo(transaction.receipt)
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] LebiStore invalid transaction data: $e")
                null
            }
            val productInfo = getProductInfo(transaction.marketPid)
            if (productInfo != null && responseData != null) {
                LoggerImpl.dL("[HiveIAP] LebiStore transaction consume : $transaction")
                LoggerImpl.dR("[HiveIAP] LebiStore transaction consume : ")
                // A default-constructed ResultAPI goes out with the rebuilt receipt.
                result = ResultAPI()
                transactionResult = IAPV4.IAPV4ReceiptLebi(productInfo, transaction.additionalInfo?:"",
                    responseData)
            } else {
                LoggerImpl.w("[HiveIAP] LebiStore invalid transaction data")
                result = ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4LebiFinishFail,
                    "[HiveIAP] LebiStore invalid response data"
                )
            }
            // Removal happens on both the valid and the invalid branch.
            TransactionInfo.remove(transaction)
        } else {
            LoggerImpl.w("[HiveIAP] LebiStore transactionFinish consume - not owned purchase item : $marketPid")
            result = ResultAPI(
                ResultAPI.RESPONSE_FAIL,
                ResultAPI.Code.IAPV4LebiFinishFail,
                "[HiveIAP] LebiStore transactionFinish - not owned purchase item : $marketPid"
            )
        }
        // Both flags are cleared on every path, including the not-owned one, so finishing a
        // transaction also ends any purchase or restore marked in progress.
        isPurchasing = false
        isRestoring = false
        IAPV4Impl.onTransactionFinish(result, marketPid, transactionResult, listener)
    }
    /**
     * Repeats the single-finish logic per pid. resultList and transactionList stay index-aligned
     * with marketPidList, with a null receipt for each failure. A repeated pid gets a second
     * lookup after the first removal, and fails as not owned when no matching entry remains.
     */
    override fun transactionMultiFinish(
        marketPidList: ArrayList<String>,
        listener: IAPV4.IAPV4TransactionMultiFinishListener
    ) {
        LoggerImpl.v("[HiveIAP] LebiStore transactionMultiFinish")
        val resultList = ArrayList<ResultAPI>()
        val transactionList = ArrayList<IAPV4.IAPV4Receipt?>()

        for (marketPid in marketPidList) {
            LoggerImpl.v("[HiveIAP] LebiStore transactionMultiFinish : $marketPid")
            var transactionResult: IAPV4.IAPV4ReceiptLebi? = null
            var result: ResultAPI? = null
            val transaction = TransactionInfo.get(IAPV4.IAPV4Type.HIVE_LEBI.value, marketPid)
            if (transaction != null) {
                val responseData: LebiStorePurchaseInfo? = try {
                    LebiStorePurchaseInfo(transaction.receipt)
                } catch (e: Exception) {
                    LoggerImpl.w("[HiveIAP] LebiStore invalid transaction data: $e")
                    null
                }
                val productInfo = getProductInfo(transaction.marketPid)
                if (productInfo != null && responseData != null) {
                    LoggerImpl.dL("[HiveIAP] LebiStore transaction consume : $transaction")
                    LoggerImpl.dR("[HiveIAP] LebiStore transaction consume : ")
                    result = ResultAPI()
                    transactionResult = IAPV4.IAPV4ReceiptLebi(
                        productInfo, transaction.additionalInfo ?: "",
                        responseData
                    )
                } else {
                    LoggerImpl.w("[HiveIAP] LebiStore invalid transaction data")
                    result = ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4LebiFinishFail,
                        "[HiveIAP] LebiStore invalid response data"
                    )
                }
                TransactionInfo.remove(transaction)
            } else {
                LoggerImpl.w("[HiveIAP] LebiStore transactionFinish consume - not owned purchase item : $marketPid")
                result = ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4LebiFinishFail,
                    "[HiveIAP] LebiStore transactionFinish - not owned purchase item : $marketPid"
                )
            }
            resultList.add(result)
            transactionList.add(transactionResult)
        }
        // Flags are reset once after the whole list, whatever each item's result was.
        isPurchasing = false
        isRestoring = false
        IAPV4Impl.onTransactionMultiFinish(resultList, marketPidList, transactionList, listener)
    }

    override fun getBalanceInfo(listener: IAPV4.IAPV4BalanceInfoListener) {
        LoggerImpl.v("[HiveIAP] LebiStore balance")
        val handler = Handler(Looper.getMainLooper())
        // The helper's result code is converted before the listener sees it.
        mHelper.balance { result: ResultAPI, lebiBalance: LebiStoreBalance? ->
            lebiIAPV4ErrorCodeConvert(result)
            handler.post {
                // A failed query or a missing balance object reports 0, which purchase then
                // compares against the product price.
                val balance =
                    if (result.isSuccess && lebiBalance != null) lebiBalance.total else 0
                listener.onIAPV4Balance(result, balance)
            }
        }
    }
    
    /**
     * Always answers NOT_SUPPORTED with a null market list, synchronously and on the caller's
     * thread.
     */
    override fun showMarketSelection(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.v("[HiveIAP] LebiStore showPayment")
        LoggerImpl.w("[HiveIAP] LebiStore showPayment not supported mIWXAPI")
        listener.onIAPV4MarketInfo(ResultAPI(
            ResultAPI.NOT_SUPPORTED,
            ResultAPI.Code.IAPV4MarketNotSupportedAPI,
            "[HiveIAP] LebiStore showPayment not supported mIWXAPI"
        ),null)
    }

    /**
     * Sends account and session values to the charge page as a query string, opens it in a web
     * view dialog, and asks for the balance again when the dialog closes.
     */
    override fun showCharge(listener: IAPV4.IAPV4BalanceInfoListener){
        LoggerImpl.v("[HiveIAP] LebiStore showCharge")
        val account = HiveLifecycle.account
        val chargeParams = HashMap<String, String>()
        // Each null account value becomes an empty string, so every key is always present.
        chargeParams["uid"] = account.uid?:""
        chargeParams["sessionKey_hive"] = account.uidSession?:""
        chargeParams["vid"] = account.vid?:""
        chargeParams["vid_type"] = account.vidType?:""
        chargeParams["sessionKey_lc"] = account.accessToken?:""
        chargeParams["appid"] = Configuration.appId
        chargeParams["did"] = account.did?:""
        chargeParams["wid"] = LebiOnWXPay.wechatAppId?:""
        // "Y" only when the WeChat app id and payment key are both non-blank and the app is
        // installed; otherwise "N".
        if (LebiOnWXPay.wechatAppId.isNullOrBlank() || LebiOnWXPay.wechatPaymentKey.isNullOrBlank() ||
            !LebiOnWXPay.isWechatAppInstalled(HiveActivity.recentActivity)) chargeParams["isWcht"] = "N"
        else chargeParams["isWcht"] = "Y" 
        chargeParams["accType"] = "i"
        chargeParams["sessionkey"] = account.uidSession?:""
        chargeParams["enable_cookie"] = "no"

        // Entries are joined as key=value with '&' only between them, for example "uid=a&vid=b".
        // HashMap iteration order is not fixed, so the parameter order can vary.
        val builder = StringBuilder()
        val iterator: Iterator<Map.Entry<String, String>> = chargeParams.entries.iterator()
        while (iterator.hasNext()) {
            val param = iterator.next()
            builder.append(param.key).append('=').append(param.value)
            if (iterator.hasNext()) builder.append('&')
        }
        val params = builder.toString()
        val iapWebViewDialog = IAPWebViewDialog(
            IAPWebViewDialog.ACTION_TYPE.ACTION_LEBISTORE,
            mHelper.chargeUrl,
            params
        ) {
            getBalanceInfo(listener)
        }
        iapWebViewDialog.show()
    }

    /**
     * Marks the store uninitialized and clears both flags, so an operation cut off by destruction
     * does not block later calls; mHelper and the product cache are kept.
     */
    override fun onDestroy(activity: Activity) {
        LoggerImpl.v("[HiveIAP] LebiStore destroy")
        setInitialized(false)
        isPurchasing = false
        isRestoring = false
        super.onDestroy(activity)
    }

    /**
     * Rewrites helper-level error codes to IAPV4 codes in place on the given ResultAPI. Any other
     * code, success included, returns before the message is touched.
     */
    internal fun lebiIAPV4ErrorCodeConvert(result: ResultAPI) {
        val key: String
        when (result.code) {
            ResultAPI.Code.IAPLebiInitializeNetworkError -> result.code = ResultAPI.Code.IAPV4LebiInitializeNetworkError
            ResultAPI.Code.IAPLebiInitializeJsonException -> result.code = ResultAPI.Code.IAPV4LebiInitializeJsonException
            ResultAPI.Code.IAPLebiPurchaseNetworkError -> result.code = ResultAPI.Code.IAPV4LebiPurchaseNetworkError
            ResultAPI.Code.IAPLebiPurchaseJsonException -> result.code = ResultAPI.Code.IAPV4LebiPurchaseJsonException
            ResultAPI.Code.IAPLebiVerifyOrderNetworkError -> result.code = ResultAPI.Code.IAPV4LebiVerifyOrderNetworkError
            ResultAPI.Code.IAPLebiVerifyOrderJsonException -> result.code = ResultAPI.Code.IAPV4LebiVerifyOrderJsonException
            ResultAPI.Code.IAPLebiBalanceNetworkError -> result.code = ResultAPI.Code.IAPV4LebiBalanceNetworkError
            ResultAPI.Code.IAPLebiBalanceParamJsonException -> result.code = ResultAPI.Code.IAPV4LebiBalanceParamJsonException
            ResultAPI.Code.IAPLebiPostException -> result.code = ResultAPI.Code.IAPV4LebiPostException
            ResultAPI.Code.IAPLebiInternalRequestException -> result.code = ResultAPI.Code.IAPV4LebiInternalRequestException
            ResultAPI.Code.IAPLebiRestoreNetworkError -> result.code = ResultAPI.Code.IAPV4LebiRestoreNetworkError
            else -> return
        }
        // The message becomes the string resource for the new code's key, or the enum name when no
        // resource exists. For example, IAPLebiBalanceNetworkError becomes
        // IAPV4LebiBalanceNetworkError with that resource text or "IAPV4LebiBalanceNetworkError".
        val resource = Resource.getString(result.code.key)
        if (resource != null) {
            key = resource
        } else {
            key = result.code.name
        }
        result.message = key
    }
}
