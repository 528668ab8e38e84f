/*
 * Routes the game's in-app purchase calls to one store adapter, taken from a table keyed by store
 * type id, after running the same readiness checks for every call. The object holds process-wide
 * state: the selected store id (0 means none), the store table, flags for an active connect, pause
 * and an open selection screen, and a pending promoted product id. The order of use is fixed:
 * marketConnect first, then a store is chosen directly or through the selection screen, and only
 * then can products be listed, bought, restored or finished. Store results come back through the
 * on*Finish methods, which send receipts to the server and then post the answer to the main
 * thread. Unfinished purchases are kept in a persisted list, so buying the same product again
 * answers NEED_RESTORE instead.
 */
package com.galvivo.iapv4

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.SparseArray
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4BalanceInfoListener
import com.galvivo.IAPV4.IAPV4CheckPromotePurchaseListener
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4TransactionMultiFinishListener
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.OnActivityLifecycle
import java.io.Serializable
import java.text.NumberFormat
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 내부적으로 사용하는 HiveSDK StandAlone IAP Class
 */
object IAPV4Impl : BaseMarketAPI() {
    // 0 이면 아직 선택된 market이 없음
    // Set also by MarketConnectCallback and ShowMarketSelectionRunnable, so the setter is open.
    var selectedMarket: Int = 0

    /**
     * Filled in init with NotSupportMarket for every declared IAPV4Type value, so a lookup by any
     * declared type id finds an entry. Every lifecycle method below forwards to each entry,
     * whatever its state.
     */
    internal var markets = SparseArray<BaseMarketAPI>()

    /**
     * When null or blank, showMarketSelection either reports the already selected store or fails
     * with IAPV4EmptyMarketURL. When set, it opens the selection screen even if a store is already
     * selected.
     */
    internal var marketSelectUrl: String? = null

    /**
     * Written by setPromotePurchaseMarketPid and handed out once by checkPromotePurchase, which
     * sets it back to null after reporting it.
     */
    internal var promotePurchaseMarketPid: String? = null

    val useGoogleAccountId: Boolean = true

    /**
     * Set to true by onPause before the stores are told. Cleared by onResume after the base class
     * has run.
     */
    internal var isPause = false
    /**
     * Set when marketConnect passes its readiness check. While it is true, every further
     * marketConnect answers "initialize already" instead of sending a second market request.
     */
    internal var isMarketConnect = false
    /**
     * Allows only one selection screen at a time. showMarketSelection sets it before posting the
     * screen task; any call made while it is set gets IN_PROGRESS.
     */
    internal var isShowPayment = false

    /**
     * Runs once, when the object is first used. It seeds the store table and registers for host
     * activity and SDK lifecycle events, so the stores get activity callbacks without the game
     * forwarding them.
     */
    init {
        LoggerImpl.v("[HiveIAP] create HiveIAP")

        IAPV4.IAPV4Type.values().forEach {
            markets.put(it.value, NotSupportMarket)
        }

        // Each activity callback goes to this object's own override, which fans it out to every
        // store in the table.
        HiveActivity.registerHiveActivityLifecycleListeners(object :
            OnActivityLifecycle() {
            override fun onStart(activity: Activity) {
                this@IAPV4Impl.onStart(activity)
            }

            override fun onResume(activity: Activity) {
                this@IAPV4Impl.onResume(activity)
            }

            override fun onPause(activity: Activity) {
                this@IAPV4Impl.onPause(activity)
            }

            override fun onDestroy(activity: Activity) {
                this@IAPV4Impl.onDestroy(activity)
            }

            override fun onActivityResult(
                activity: Activity,
                requestCode: Int,
                resultCode: Int,
                data: Intent?
            ) {
                this@IAPV4Impl.onActivityResult(activity, requestCode, resultCode, data)
            }
        })

        // onReset is the only SDK lifecycle event that does work here. It empties the persisted
        // pending-transaction list and resets the log sender, so after a reset no product stays
        // blocked behind NEED_RESTORE.
        HiveLifecycle.registerHiveLifecycleListeners(object :
            HiveLifecycle.HiveLifecycleListener {
            override fun onInitializeFinished() {
                super.onInitializeFinished()
            }

            override fun onProcessUri(uri: String) {
                super.onProcessUri(uri)
            }

            override fun onSetupFinished() {
                super.onSetupFinished()
            }

            override fun onSignIn(hiveAccount: HiveLifecycle.HiveAccount) {
                super.onSignIn(hiveAccount)
            }

            override fun onSignOut() {
                super.onSignOut()
            }

            override fun onReset() {
                TransactionInfo.reset()
                IAPV4LogSender.reset()
            }
        })
    }

    /**
     * Every answer from this method is posted to the main thread. Two rejections come before any
     * network work: SDK not ready (unless standalone) and a connect already started. The not-ready
     * branch also clears isInitialized, so checkParams keeps failing until a connect succeeds.
     * Otherwise the server market request is sent and its result goes to MarketConnectCallback
     * together with the main-thread handler and the listener.
     */
    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.v("[HiveIAP] initialize")

        // A main-looper Handler makes the listener run on the UI thread even when marketConnect is
        // called from a worker thread.
        val handler: Handler = Handler(Looper.getMainLooper())
        // 1. 아직 auth connect 가 되지 않았을 때
        if (!HiveLifecycle.isStandAlone && !HiveLifecycle.isInitialize && !HiveLifecycle.isSetup) {
            isInitialized = false
            handler.post(marketConnectNotReady(listener))
            return
        }

        // 2. 이미 market connect를 시작했을 때
        if (isMarketConnect) {
            handler.post(marketConnectAlready(listener))
            return
        }

        // 4. initialize 과정을 시작한다.
        isMarketConnect = true
        IAPV4Network.market("subscription", marketConnectResult(handler, listener))
    }

    /**
     * A checkParams failure is posted to the main thread with a null product list and 0. With no
     * store selected, the selection screen opens and ProductInfoMarketListener asks for products
     * after the pick. Otherwise the selected adapter gets the listener directly and answers it on
     * whatever thread it uses.
     */
    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.v("[HiveIAP] getProductInfo")

        val handler: Handler = Handler(Looper.getMainLooper())
        // 1. 아직 auth connect 가 되지 않았을 때
        checkParams("getProductInfo", listener).also {
            if (it.isFailure) {
                handler.post(getProductInfoFailure(listener, it))
                return
            }
        }

        // 2. market selected 되지 않았을때, 처리를 기다린다.
        if (selectedMarket == 0) {
            LoggerImpl.v("[HiveIAP] no selected market")
            // This call returns at once. The product request continues from the selection listener
            // once the user has picked a store.
            showMarketSelection(getProductInfoMarketSelection(handler, listener))
            return
        }

        // 4. selected된 market에게 아이템 정보를 요청한다.
        markets[selectedMarket].getProductInfo(listener)
    }

    /**
     * Follows the same three steps as getProductInfo, but loads the subscription list from the
     * selected store.
     */
    override fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.v("[HiveIAP] getSubscriptionProductInfo")

        val handler: Handler = Handler(Looper.getMainLooper())
        // 1. 아직 auth connect 가 되지 않았을 때
        checkParams("getSubscriptionProductInfo", listener).also {
            if (it.isFailure) {
                handler.post(getSubscriptionProductInfoFailure(listener, it))
                return
            }
        }

        // 2. market selected 되지 않았을때, 처리를 기다린다.
        if (selectedMarket == 0) {
            LoggerImpl.v("[HiveIAP] no selected market")
            showMarketSelection(getSubscriptionProductInfoMarketSelection(handler, listener))
            return
        }

        // 4. selected된 market에게 아이템 정보를 요청한다.
        markets[selectedMarket].getSubscriptionProductInfo(listener)
    }

    @Synchronized
    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        LoggerImpl.vL("[HiveIAP] purchase marketPid: $marketPid, additionalInfo: $additionalInfo")
        LoggerImpl.vR("[HiveIAP] purchase marketPid: $marketPid, additionalInfo: ")

        // 1. auth connect, market connect 체크
        checkParams("purchase", listener).also {
            if (it.isFailure) {
                onPurchaseFinish(it, null, listener)
                return
            }
        }

        // 2. 인자 체크
        if (marketPid.isBlank()) {
            // ERROR - marketPid 인자 체크
            LoggerImpl.e("[HiveIAP] purchase marketPid is empty")
            onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4EmptyParamMarketPID,
                    "[HiveIAP] purchase need marketPid"
                ),
                null,
                listener
            )
            return
        }

        // 3. market selected 되지 않았는지 체크
        if (selectedMarket == 0) {
            // ERROR - market selected 체크
            LoggerImpl.w("[HiveIAP] purchase no selected market")
            onPurchaseFinish(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] purchase need initialize, getProductInfo or showPayment API"
                ),
                null,
                listener
            )
            return
        }

        // 4. marketPid가 selected된 market에 등록된 상품인지 아닌지 체크
        val prod: IAPV4Product? = markets[selectedMarket].getProductInfo(marketPid)
        if (prod == null) {
            // ERROR - purchase product 체크
            LoggerImpl.e("[HiveIAP] purchase check error: need product info for marketPid: $marketPid")
            onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4ProductNotExist,
                    "[HiveIAP] purchase check error: need product info for marketPid: $marketPid"
                ),
                null,
                listener
            )
            return
        }

        // 5. 상품 구매 전 네트워크 통신에 필요한 JSON 생성
        val jo = JSONObject()
        try {
            jo.put(HiveKeys.KEY_market_pid, marketPid)
            jo.put(HiveKeys.KEY_price, prod.price)
            jo.put(HiveKeys.KEY_currency, prod.currency)
            jo.put(HiveKeys.KEY_request_time_ms, System.currentTimeMillis())
        } catch (e: JSONException) {
            // ERROR - purchase marketPID Make Exception
            LoggerImpl.e("[HiveIAP] purchase marketPid error")
            onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4PurchaseParamJsonException,
                    "[HiveIAP] purchase marketPid error: $marketPid"
                ),
                null,
                listener
            )
            return
        }


        // 6. transaction 발생 확인
        if (TransactionInfo.isContains(selectedMarket, marketPid)) {
            LoggerImpl.i(
                "[HiveIAP] purchase transaction market id: " + IAPV4.IAPV4Type.findValue(
                    selectedMarket
                )
            )
            onPurchaseFinish(
                ResultAPI(
                    ResultAPI.NEED_RESTORE,
                    ResultAPI.Code.IAPV4NeedRestore,
                    "[HiveIAP] purchase need restore, market id: " + IAPV4.IAPV4Type.findValue(
                        selectedMarket
                    )
                ),
                null,
                listener
            )
            return
        }

        // 7. 상품 구매 전 네트워크 통신
        IAPV4Network.purchase(
            IAPV4Network.REQUEST_NETWORK_API.REQUEST_PRE_PURCHASE,
            jo
        )

        // 8. 각 market으로 부터 상품 구매
        markets[selectedMarket].purchase(marketPid, additionalInfo, listener)
    }

    /**
     * Runs the same checks, pending-transaction test and pre-purchase request as purchase, all
     * keyed on the new marketPid. oldMarketPid is not checked here and is only passed on to the
     * store.
     */
    @Synchronized
    override fun purchaseSubscriptionUpdate(marketPid: String, oldMarketPid: String?, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        LoggerImpl.vL("[HiveIAP] purchaseSubscriptionUpdate marketPid: $marketPid, additionalInfo: $additionalInfo")
        LoggerImpl.vR("[HiveIAP] purchaseSubscriptionUpdate marketPid: $marketPid, additionalInfo: ")

        // 1. auth connect, market connect 체크
        checkParams("purchaseSubscriptionUpdate", listener).also {
            if (it.isFailure) {
                onPurchaseFinish(it, null, listener)
                return
            }
        }

        // 2. 인자 체크
        if (marketPid.isBlank()) {
            // ERROR - marketPid 인자 체크
            LoggerImpl.e("[HiveIAP] purchaseSubscriptionUpdate marketPid is empty")
            onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4EmptyParamMarketPID,
                    "[HiveIAP] purchase need marketPid"
                ),
                null,
                listener
            )
            return
        }

        // 3. market selected 되지 않았는지 체크
        if (selectedMarket == 0) {
            // ERROR - market selected 체크
            LoggerImpl.w("[HiveIAP] purchaseSubscriptionUpdate no selected market")
            onPurchaseFinish(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] purchase need initialize, getProductInfo or showPayment API"
                ),
                null,
                listener
            )
            return
        }

        // 4. marketPid가 selected된 market에 등록된 상품인지 아닌지 체크
        val prod: IAPV4Product? = markets[selectedMarket].getProductInfo(marketPid)
        if (prod == null) {
            // ERROR - purchase product 체크
            LoggerImpl.e("[HiveIAP] purchaseSubscriptionUpdate check error: need product info for marketPid: $marketPid")
            onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4ProductNotExist,
                    "[HiveIAP] purchase check error: need product info for marketPid: $marketPid"
                ),
                null,
                listener
            )
            return
        }

        // 5. 상품 구매 전 네트워크 통신에 필요한 JSON 생성
        val jo = JSONObject()
        try {
            jo.put(HiveKeys.KEY_market_pid, marketPid)
            jo.put(HiveKeys.KEY_price, prod.price)
            jo.put(HiveKeys.KEY_currency, prod.currency)
            jo.put(HiveKeys.KEY_request_time_ms, System.currentTimeMillis())
        } catch (e: JSONException) {
            // ERROR - purchase marketPID Make Exception
            LoggerImpl.e("[HiveIAP] purchaseSubscriptionUpdate marketPid error")
            onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4PurchaseParamJsonException,
                    "[HiveIAP] purchase marketPid error: $marketPid"
                ),
                null,
                listener
            )
            return
        }


        // 6. transaction 발생 확인
        if (TransactionInfo.isContains(selectedMarket, marketPid)) {
            LoggerImpl.i(
                "[HiveIAP] purchaseSubscriptionUpdate transaction market id: " + IAPV4.IAPV4Type.findValue(
                    selectedMarket
                )
            )
            onPurchaseFinish(
                ResultAPI(
                    ResultAPI.NEED_RESTORE,
                    ResultAPI.Code.IAPV4NeedRestore,
                    "[HiveIAP] purchase need restore, market id: " + IAPV4.IAPV4Type.findValue(
                        selectedMarket
                    )
                ),
                null,
                listener
            )
            return
        }

        // 7. 상품 구매 전 네트워크 통신
        IAPV4Network.purchase(
            IAPV4Network.REQUEST_NETWORK_API.REQUEST_PRE_PURCHASE,
            jo
        )

        // 8. 각 market으로 부터 상품 구매
        markets[selectedMarket].purchaseSubscriptionUpdate(marketPid, oldMarketPid, additionalInfo, listener)
    }

    /**
     * A checkParams failure or a missing store is reported through onRestoreFinish with a null
     * list. If the store has not loaded its consumable list, that list is loaded first and
     * restoreProductInfoListener starts the restore afterwards. Otherwise the store restores at
     * once.
     */
    @Synchronized
    override fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.v("[HiveIAP] restore")

        // 1. auth connect, market connect 체크
        checkParams("restore", listener).also {
            if (it.isFailure) {
                onRestoreFinish(it, null, listener)
                return
            }
        }

        // 2. market selected 되지 않았는지 체크
        if (selectedMarket == 0) {
            // ERROR - market selected 체크
            LoggerImpl.w("[HiveIAP] restore no selected market")
            onRestoreFinish(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] restore need initialize, getProductInfo or showPayment API"
                ),
                null,
                listener
            )

        } else if (!markets[selectedMarket].isGetConsumableProductList) {
            LoggerImpl.w("[HiveIAP] restore product list is empty. try internal getProductInfo().")
            // 3. 상품 prefetch 목록에 대한 정보 초기화 미수행시 자동으로 Market ConsumableProdutc List Init을 시도한다.
            // Once the list is loaded the restore runs (restoreProductInfoListener).
            markets[selectedMarket].getProductInfo(restoreProductInfoListener(listener))
        } else {
            markets[selectedMarket].restore(listener)
        }
    }

    /**
     * Same flow as restore, but it checks and loads the subscription product list, then calls
     * restoreSubscription.
     */
    @Synchronized
    override fun restoreSubscription(listener: IAPV4RestoreListener) {
        LoggerImpl.v("[HiveIAP] restoreSubscription")

        // 1. auth connect, market connect 체크
        checkParams("restoreSubscription", listener).also {
            if (it.isFailure) {
                onRestoreFinish(it, null, listener)
                return
            }
        }

        // 2. market selected 되지 않았는지 체크
        if (selectedMarket == 0) {
            // ERROR - market selected 체크
            LoggerImpl.w("[HiveIAP] restoreSubscription no selected market")
            onRestoreFinish(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] restore need initialize, getProductInfo or showPayment API"
                ),
                null,
                listener
            )

        } else if (!markets[selectedMarket].isGetSubscriptionProductList) {
            LoggerImpl.w("[HiveIAP] restoreSubscription product list is empty. try internal getProductInfo().")
            // 3. 상품 prefetch 목록에 대한 정보 초기화 미수행시 자동으로 Market Subscription Product List Init을 시도한다.
            // The subscription list is the one missing, so that is what gets loaded.
            markets[selectedMarket].getSubscriptionProductInfo(restoreSubscriptionProductInfoListener(listener))
        } else {
            markets[selectedMarket].restoreSubscription(listener)
        }
    }

    /**
     * Unlike purchase failures, these failures are delivered synchronously on the caller's thread,
     * straight to the listener. The marketPid is returned exactly as given, including when it is
     * blank.
     */
    @Synchronized
    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.v("[HiveIAP] transactionFinish marketPid: $marketPid")

        // 1. auth connect, market connect 체크
        checkParams("transactionFinish", listener).also {
            if (it.isFailure) {
                listener.onIAPV4TransactionFinish(it, marketPid)
                return
            }
        }

        // 2. 인자 체크
        if (marketPid.isBlank()) {
            // ERROR - marketPid 인자 체크
            LoggerImpl.e("[HiveIAP] transactionFinish marketPid is empty")
            listener.onIAPV4TransactionFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4FinishMarketPidEmpty,
                    "[HiveIAP] transactionFinish need marketPid"
                ),
                marketPid
            )
            return
        }

        // 3. market selected 되지 않았는지 체크
        if (selectedMarket == 0) {
            // ERROR - market selected 체크
            LoggerImpl.w("[HiveIAP] transactionFinish no selected market")
            listener.onIAPV4TransactionFinish(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] transactionFinish need initialize, productInfo or showPayment API"
                ),
                marketPid
            )
            return
        }

        markets[selectedMarket].transactionFinish(marketPid, listener)
    }

    override fun transactionMultiFinish(
        marketPidList: ArrayList<String>,
        listener: IAPV4TransactionMultiFinishListener
    ) {
        synchronized(this@IAPV4Impl) {
            LoggerImpl.v("[HiveIAP] transactionMultiFinish")

            // 1. auth connect, market connect 체크
            checkParams("transactionMultiFinish", listener).also {
                if (it.isFailure) {
                    val rl = ArrayList<ResultAPI>()
                    // The same ResultAPI instance is added once per pid, so the results line up
                    // with marketPidList by index.
                    marketPidList.forEach { pid ->
                        rl.add(it)
                    }

                    listener.onIAPV4TransactionMultiFinish(rl, marketPidList)
                    return
                }
            }

            // 2. 인자 체크 - 빈 리스트 arraylist임
            if (marketPidList.isEmpty()) {
                // ERROR - marketPid 인자 체크
                LoggerImpl.e("[HiveIAP] transactionMultiFinish marketPid is empty")
                val rl = ArrayList<ResultAPI>()
                rl.add(
                    ResultAPI(
                        ResultAPI.INVALID_PARAM,
                        ResultAPI.Code.IAPV4FinishMarketPidEmpty,
                        "[HiveIAP] transactionMultiFinish need marketPid"
                    )
                )
                listener.onIAPV4TransactionMultiFinish(rl, marketPidList)
                return
            }

            // 3. market selected 되지 않았는지 체크
            if (selectedMarket == 0) {
                // ERROR - market selected 체크
                LoggerImpl.w("[HiveIAP] transactionMultiFinish no selected market")
                val rl = ArrayList<ResultAPI>()
                rl.add(
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4NeedMarketConnect,
                        "[HiveIAP] transactionMultiFinish need initialize, productInfo or showPayment API"
                    )
                )
                listener.onIAPV4TransactionMultiFinish(rl, marketPidList)
                return
            }

            // The finishes run away from the caller's thread. The 30_000 value is passed together
            // with a callback whose results all report a timeout, one per pid.
            Android.executeAsync(
                transactionMultiFinishTask(marketPidList, listener),
                30_000,
                transactionMultiFinishCallback(marketPidList, listener)
            )
        }
    }

    /**
     *  Market 선택 Activity(That is, 결제 선택 Activity) 를 보여주는 일을 한다.
     * - 해당 리스너로 부터 지원가능한 Market 목록을 얻을 수 있다.
     *
     * @param listener - 결과를 받기 위한 Listener
     */
    override fun showMarketSelection(listener: IAPV4MarketInfoListener) {
        // The checks run in this order: store connected, auto-answer, URL present, no screen
        // already open. All of these answers reach the listener synchronously; only the screen
        // itself is posted to the main thread. If a store is selected but findValue does not
        // recognise its id, the auto-answer is skipped and a missing URL then fails with
        // IAPV4EmptyMarketURL.
        LoggerImpl.v("[HiveIAP] showMarketSelection")
        val url = marketSelectUrl
        // 1. 아직 auth connect 이전 호출인 경우
        if (!isInitialized) {
            LoggerImpl.e("[HiveIAP] showMarketSelection need initialize")
            listener.onIAPV4MarketInfo(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] showMarketSelection need initialize"
                ),
                null
            )
            return
        }

        // 3. 이미 선택된 market이 있고 market 선택 URL이 없으면 => 선택된 것을 전달
        if (selectedMarket != 0 && (url == null || url.isBlank())) {
            LoggerImpl.i("[HiveIAP] showMarketSelection auto selected: $selectedMarket")
            val list = ArrayList<IAPV4.IAPV4Type>()
            IAPV4.IAPV4Type.findValue(selectedMarket)?.let {
                list.add(it)
                listener.onIAPV4MarketInfo(
                    ResultAPI(
                        ResultAPI.SUCCESS,
                        ResultAPI.Code.Success,
                        "success"
                    ), list
                )
                return
            }
        }

        // 4. market 선택 URL 없음!
        if (url == null || url.isBlank()) {
            listener.onIAPV4MarketInfo(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4EmptyMarketURL,
                    "Market selection URL is empty or null"
                ), null
            )
            return
        }

        // 5. 이미 한 번 showPayment를 호출했다. 여러번 동시에 중복될 수는 없다.
        if (isShowPayment) {
            listener.onIAPV4MarketInfo(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressMarketSelect,
                    "ShowPayment is already in progress"
                ), null
            )
            return
        }

        // 6. showPayment 호출 관련 설정 - 진행되는 과정의 추가 호출 막기, sdk 기본 언어 설정하기
        isShowPayment = true
        // A null or blank language becomes "", so the request always carries both language keys.
        var gameLanguage = Configuration.gameLanguage
        var language = Android.language
        if(gameLanguage == null || gameLanguage.isBlank()) { gameLanguage = "" }
        if(language == null || language.isBlank()) { language = "" }

        // 7. 네트워킹을 위한 JSON 생성
        val jo = JSONObject()
        try {
            jo.put(HiveKeys.KEY_game_language, gameLanguage)
            jo.put(HiveKeys.KEY_language, language)
        } catch (e: JSONException) {
            LoggerImpl.w("[HiveIAP] showPayment create param failed, json exception. : $e")
        }

        // If a put failed, the JSON is still sent with whatever keys it already holds.
        val data = jo.toString()
        val handler = Handler(Looper.getMainLooper())
        // The runnable gets the handler so it can answer from the main thread. Until something
        // clears isShowPayment, later calls answer IN_PROGRESS.
        handler.post(showMarketSelectionTask(url, data, listener, handler))
    }

    /**
     * Failures reach the listener synchronously with a balance of 0. The check is logged under the
     * name "balance".
     */
    override fun getBalanceInfo(listener: IAPV4BalanceInfoListener) {
        LoggerImpl.v("[HiveIAP] getBalanceInfo")

        // 1. auth connect, market connect 체크
        checkParams("balance", listener).also {
            if (it.isFailure) {
                listener.onIAPV4Balance(it, 0)
                return
            }
        }

        if (selectedMarket == 0) {
            // ERROR - market selected 체크
            LoggerImpl.w("[HiveIAP] balance no selected market")
            listener.onIAPV4Balance(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] getBalanceInfo need initialize, getProductInfo or showPayment API"
                ),
                0
            )
            return
        }

        markets[selectedMarket].getBalanceInfo(listener)
    }

    /**
     * 선택된 market의 충전 화면을 보여주는 일을 한다.
     *
     * @param listener - 결과를 받기 위한 Listener
     *
     * @see IAPV4BalanceInfoListener
     */
    override fun showCharge(listener: IAPV4BalanceInfoListener) {
        LoggerImpl.v("[HiveIAP] showCharge")

        // 1. auth connect, market connect 체크
        checkParams("showCharge", listener).also {
            if (it.isFailure) {
                listener.onIAPV4Balance(it, 0)
                return
            }
        }

        if (selectedMarket == 0) {
            // ERROR - market selected 체크
            LoggerImpl.w("[HiveIAP] showCharge no selected market")
            listener.onIAPV4Balance(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] showCharge need initialize, getProductInfo or showPayment API"
                ),
                0
            )
            return
        }

        markets[selectedMarket].showCharge(listener)
    }

    /**
     *  Market 관련 상태 확인 - promote로 구매된 상품이 있는지 체크한다.
     */
    fun checkPromotePurchase(listener: IAPV4CheckPromotePurchaseListener) {
        LoggerImpl.v("[HiveIAP] checkPromotePurchase")

        // 1. auth connect, market connect 체크
        checkParams("checkPromotePurchase", listener).also {
            if (it.isFailure) {
                listener.onIAPV4CheckPromotePurchase(it, null)
                return
            }
        }

        // 2. market selected 되지 않았는지 체크
        if (selectedMarket == 0) {
            // ERROR - market selected 체크
            LoggerImpl.w("[HiveIAP] purchase no selected market")
            listener.onIAPV4CheckPromotePurchase(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] purchase need initialize, getProductInfo or showPayment API"
                ),
                null
            )
            return
        }

        val marketPid = promotePurchaseMarketPid
        // 3. 저장된 promote marketPID가 있는지 확인한다.
        if (marketPid == null || marketPid.isBlank()) {
            listener.onIAPV4CheckPromotePurchase(
                ResultAPI(
                    ResultAPI.RESTORE_NOT_OWNED,
                    ResultAPI.Code.IAPV4PromoteMarketPidEmpty,
                    "[HIVEIAP] Promote purchase MarketPid is empty or null"
                ), null
            )
        } else {
            // 4. promote로 저장된 marketPID가 있그면 해당 마켓 pid를 결과로 전달, promote Market Pid 정보를 null화 시킴
            listener.onIAPV4CheckPromotePurchase(ResultAPI(), marketPid)
            promotePurchaseMarketPid = null
        }
    }

    /**
     * promote 구매로 전달된 마켓 상품 아이디를 저장한다.
     */
    fun setPromotePurchaseMarketPid(marketPID: String) {
        LoggerImpl.w("[HiveIAP] SetPromotePurchaseMarketpid : $marketPID")
        promotePurchaseMarketPid = marketPID
    }

    fun setUseGoogleAccountId(isOn: Boolean) {
    }

    /**
     * Returns null when no store is selected or when reading the receipt throws. Otherwise it
     * fills one revenue record for a single item. refId comes from a different field per store
     * type, and it stays unset for types without a branch below.
     */
    internal fun createAnalyticsRevenue(iapv4Receipt: IAPV4Receipt): AnalyticsImpl.AnalyticsRevenue? {
        /*
            선택된 market이 존재하는지 체크
         */
        if (selectedMarket == 0) {
            LoggerImpl.e("[HiveIAP] sendIapAnalyticsLog no selected market")
            return null
        }

        /**
         * Analytics를 위한 Revenue 데이터 생성
         */
        val analyticsRevenue = AnalyticsImpl.AnalyticsRevenue()
        // The price is scaled to micros and truncated by toLong. For example, 1.99 gives 1990000
        // and 1200.5 gives 1200500000.
        analyticsRevenue.amountMicros = (iapv4Receipt.product.price * 1000_000).toLong()
        analyticsRevenue.currency = iapv4Receipt.product.currency
        analyticsRevenue.description = iapv4Receipt.product.description
        // Uses the default locale's NumberFormat. For example, 1200.5 formats as "1,200.5" in an
        // English locale, giving formattedString "KRW 1,200.5".
        analyticsRevenue.price = NumberFormat.getInstance().format(iapv4Receipt.product.price)
        analyticsRevenue.formattedString =
            String.format("%s %s", analyticsRevenue.currency, analyticsRevenue.price)
        analyticsRevenue.itemCount = 1
        analyticsRevenue.pid = iapv4Receipt.product.marketPid
        analyticsRevenue.title = iapv4Receipt.product.title

        try {
            /* Market별 로그 로직들이 살짝씩 다름. 쉽게 말해서 어디에 그 값을 들고 있는지 */
            when (iapv4Receipt.type) {
                IAPV4.IAPV4Type.GOOGLE_PLAYSTORE -> {
                    if (iapv4Receipt is IAPV4.IAPV4ReceiptGoogle) {
                        // Uses the Google orderId, or the token when the orderId is null or blank.
                        // If both are blank, refId stays unset.
                        if (!iapv4Receipt.orderId.isNullOrBlank())
                            analyticsRevenue.refId = iapv4Receipt.orderId
                        else if (!iapv4Receipt.token.isNullOrBlank())
                            analyticsRevenue.refId = iapv4Receipt.token
                    }
                }
                IAPV4.IAPV4Type.ONESTORE -> {
                    if (iapv4Receipt is IAPV4.IAPV4ReceiptOneStoreV5) {
                        analyticsRevenue.refId = iapv4Receipt.orderId
                    }
                }
                IAPV4.IAPV4Type.HIVE_LEBI -> {
                    if (iapv4Receipt is IAPV4.IAPV4ReceiptLebi) {
                        analyticsRevenue.refId = iapv4Receipt.tradeno.toString()
                    }
                }
                else -> {
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        return analyticsRevenue
    }

    /**
     * Builds and sends one JSON per receipt. Any exception while building one receipt skips only
     * that receipt and moves on to the next, including the exception thrown for a store type
     * without a branch. original_price is added only when the product has a display original
     * price.
     */
    private fun sendPurchaseLog(
        isRestore: Boolean,
        requestNetworkApi: IAPV4Network.REQUEST_NETWORK_API,
        vararg receipt: IAPV4Receipt
    ) {
        LoggerImpl.v("[HiveIAP] sendPurchaseLog")
        for (r in receipt) {
            try {
                val data = JSONObject()
                data.put(HiveKeys.KEY_hiveiap_receipt, r.hiveiapReceipt)
                data.put(HiveKeys.KEY_price, r.product.price)
                if(r.product.displayOriginalPrice.isNotEmpty())
                    data.put(HiveKeys.KEY_original_price, r.product.originalPrice)
                data.put(HiveKeys.KEY_currency, r.product.currency)
                data.put(HiveKeys.KEY_request_time_ms, System.currentTimeMillis())

                if(r.type == IAPV4.IAPV4Type.ONESTORE){
                    data.put(
                        HiveKeys.KEY_receipt_level,
                        5
                    )
                }

                // Post-purchase requests carry no request_type. Every other request carries 2 for
                // a restore and 1 for a purchase.
                if (IAPV4Network.REQUEST_NETWORK_API.REQUEST_POST_PURCHASE != requestNetworkApi)
                    data.put(HiveKeys.KEY_request_type, if (isRestore) 2 else 1)

                // Adds store-specific fields. For Google receipts, gamePrice and gameCurrency
                // replace the price and currency taken from the product above. A failed put here
                // is logged, and the request is still sent.
                when (r.type) {
                    IAPV4.IAPV4Type.GOOGLE_PLAYSTORE -> {
                            if(r is IAPV4.IAPV4ReceiptGoogle) {
                                try {
                                    data.put(HiveKeys.KEY_price, r.gamePrice)
                                    data.put(HiveKeys.KEY_currency, r.gameCurrency)
                                    data.put(HiveKeys.KEY_purchase_vid, r.vid)
                                } catch (e: JSONException) {
                                    LoggerImpl.w("[HiveIAP] PlayStore HIVEIAP_PURCHASE error: $e")
                                }
                            }
                        }
                    IAPV4.IAPV4Type.HIVE_LEBI -> {
                            if(r is IAPV4.IAPV4ReceiptLebi) {
                                try {
                                    data.put(HiveKeys.KEY_purchase_vid, r.vid.toString())
                                } catch (e: Exception) {
                                    LoggerImpl.w("[HiveIAP] LebiStore HIVEIAP_PURCHASE error: $e")
                                }
                            }
                        }
                    IAPV4.IAPV4Type.ONESTORE -> {
                            if(r is IAPV4.IAPV4ReceiptOneStoreV5) {
                                try {
                                    data.put(HiveKeys.KEY_purchase_vid, r.purchaseVid)
                                } catch (e: Exception) {
                                    LoggerImpl.w("[HiveIAP] OneStore HIVEIAP_PURCHASE error: $e")
                                }
                            }
                        }
                    IAPV4.IAPV4Type.AMAZON_APPSTORE -> {
                            if(r is IAPV4.IAPV4ReceiptAmazon) {
                                try{
                                    data.put(HiveKeys.KEY_userId, r.userId)
                                    data.put(HiveKeys.KEY_receiptId, r.receiptId)
                                    data.put(HiveKeys.KEY_marketPlace, r.marketPlace)
                                    data.put(HiveKeys.KEY_sku, r.sku)
                                    data.put(HiveKeys.KEY_productType, r.productType)
                                    data.put(HiveKeys.KEY_purchaseDate, r.purchaseDate)
                                    data.put(HiveKeys.KEY_cancelDate, r.cancelDate)
                                } catch (e: Exception) {
                                    LoggerImpl.w("[HiveIAP] Amazon HIVEIAP_PURCHASE error: $e")
                                }
                            }
                        }
                    IAPV4.IAPV4Type.HUAWAI_APPGALLERY -> {
                            if(r is IAPV4.IAPV4ReceiptHuawei) {
                                try{
                                    data.put(HiveKeys.KEY_purchaseData, r.purchaseData)
                                    data.put(HiveKeys.KEY_signature, r.signature)
                                    data.put(HiveKeys.KEY_orderId, r.orderId)
                                    data.put(HiveKeys.KEY_productId, r.productId)
                                    data.put(HiveKeys.KEY_priceType, r.priceType)
                                } catch (e: Exception) {
                                    LoggerImpl.w("[HiveIAP] Huawei HIVEIAP_PURCHASE error: $e")
                                }
                            }
                        }
                    else -> {throw Exception("Invalid market : ${r.type}")}
                }
                // The receipt itself is passed along with the JSON.
                IAPV4Network.purchase(requestNetworkApi, data, r)
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] PlayStore HIVEIAP_PURCHASE error: $e")
            }
        }
    }

    /**
     * Called with a null receipt by this object's own checks, and with a receipt once a purchase
     * ends. Only a success that has a receipt is enriched and sent to the server, as a non-restore
     * REQUEST_PURCHASE. The game is always answered on the main thread, after the send call; a
     * null listener is skipped inside the task.
     */
    fun onPurchaseFinish(
        result: ResultAPI,
        iapv4Receipt: IAPV4Receipt?,
        listener: IAPV4PurchaseListener?
    ) {
        LoggerImpl.vL("[HiveIAP] onPurchaseFinish \nResultAPI: $result\nIAPV4Receipt: $iapv4Receipt")
        LoggerImpl.vR("[HiveIAP] onPurchaseFinish \nResultAPI: $result\nIAPV4Receipt: ")

        // 1. 상품 구매에 성공했다면, 영수증 정보를 전송한다.
        if (result.isSuccess && iapv4Receipt != null) {
            // Set before sending, so the receipt object passed to the network call and to the game
            // both carry the encoded context.
            iapv4Receipt.bypassInfo = getReceiptBypassInfo(iapv4Receipt)

            sendPurchaseLog(
                false,
                IAPV4Network.REQUEST_NETWORK_API.REQUEST_PURCHASE,
                iapv4Receipt
            )
        }

        // 2. 상품 구매 결과를 넘기기
        Handler(Looper.getMainLooper()).post(purchaseFinishTask(listener, result, iapv4Receipt))
    }

    /**
     * On success with a list, every receipt gets bypass info and all of them are sent in one
     * sendPurchaseLog call flagged as a restore (request_type 2). An empty list sends nothing. The
     * listener is always answered on the main thread.
     */
    fun onRestoreFinish(
        result: ResultAPI,
        iapv4ReceiptList: ArrayList<IAPV4Receipt>?,
        listener: IAPV4RestoreListener?
    ) {
        LoggerImpl.v("[HiveIAP] onRestoreFinish: $result")
        if(result.isSuccess && iapv4ReceiptList != null) {
            iapv4ReceiptList.forEach {
                it.bypassInfo = getReceiptBypassInfo(it)
            }
            sendPurchaseLog(
                true,
                IAPV4Network.REQUEST_NETWORK_API.REQUEST_PURCHASE,
                *iapv4ReceiptList.toTypedArray()
            )
        }

        Handler(Looper.getMainLooper()).post(restoreFinishTask(listener, result, iapv4ReceiptList))
    }

    /**
     * Sent as REQUEST_POST_PURCHASE, so the JSON has no request_type. No bypass info is attached
     * here, unlike purchase and restore.
     */
    fun onTransactionFinish(
        result: ResultAPI,
        marketPid: String,
        iapv4Receipt: IAPV4Receipt?,
        listener: IAPV4TransactionFinishListener?
    ) {
        LoggerImpl.v("[HiveIAP] onTransactionFinish : $result\nmarketPid : $marketPid\niapv4Receipt : $iapv4Receipt")
        // 1. transaction finish에 성공했다면, 영수증 정보를 전송한다.
        if (result.isSuccess && iapv4Receipt != null) {
            sendPurchaseLog(
                false,
                IAPV4Network.REQUEST_NETWORK_API.REQUEST_POST_PURCHASE,
                iapv4Receipt)
        }

        // 2. 결과를 넘기기
        Handler(Looper.getMainLooper()).post(transactionFinishTask(listener, result, marketPid))
    }

    /**
     * The three lists are read by index up to resultList's size. If the pid or receipt list is
     * shorter, that index throws, is logged, and the remaining indices are still handled. For
     * example, two results with one receipt: index 1 is logged and skipped. The game receives the
     * lists unchanged.
     */
    fun onTransactionMultiFinish(
        resultList: ArrayList<ResultAPI>,
        marketPidList: ArrayList<String>,
        iapv4ReceiptList: ArrayList<IAPV4Receipt?>,
        listener: IAPV4TransactionMultiFinishListener?
    ) {
        LoggerImpl.v("[HiveIAP] onTransactionMultiFinish")
        val len = resultList.size
        for (i in 0 until len) {
            try {
                val result = resultList[i]
                val pid = marketPidList[i]
                val iapv4Receipt = iapv4ReceiptList[i]
                LoggerImpl.vL("\n[HiveIAP] onTransactionMultiFinish [$i] : \nresult : $result\nmarketPid : $pid\niapv4Receipt : $iapv4Receipt")
                LoggerImpl.vR("\n[HiveIAP] onTransactionMultiFinish [$i] : \nresult : $result\nmarketPid : $pid\niapv4Receipt : ")

                if (result.isSuccess && iapv4Receipt != null)
                {
                    sendPurchaseLog(
                        false,
                        IAPV4Network.REQUEST_NETWORK_API.REQUEST_POST_PURCHASE,
                        iapv4Receipt)
                }
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] onTransactionMultiFinish exception : $e")
                e.printStackTrace()
            }
        }

        // The receipt list is not passed on; the game gets only results and pids.
        Handler(Looper.getMainLooper()).post(
            transactionMultiFinishResultTask(
                listener,
                resultList,
                marketPidList
            )
        )
    }

    /**
     * The log sender only works after a store connect has succeeded.
     */
    fun onStart(activity: Activity) {
        if (isInitialized) {
            IAPV4LogSender.doWork()
        }
    }

    /**
     * The base class runs first and the stores after it. onPause reverses this order, so stores
     * pause before the base and resume after it.
     */
    override fun onResume(activity: Activity) {
        super.onResume(activity)
        isPause = false
        if (isInitialized) {
            LoggerImpl.v("[HiveIAP] resume")
            for (i in 0 until markets.size()) {
                markets[markets.keyAt(i)]?.onResume(activity)
            }
        }
    }

    override fun onPause(activity: Activity) {
        isPause = true
        if (isInitialized) {
            LoggerImpl.v("[HiveIAP] pause")
            for (i in 0 until markets.size()) {
                markets[markets.keyAt(i)]?.onPause(activity)
            }
        }
        super.onPause(activity)
    }

    /**
     * Every store is torn down, then the selection and the connected state are cleared. After
     * this, any API call fails in checkParams until marketConnect succeeds again.
     */
    override fun onDestroy(activity: Activity) {
        LoggerImpl.v("[HiveIAP] destroy")
        for (i in 0 until markets.size()) {
            markets[markets.keyAt(i)]?.onDestroy(activity)
        }

        selectedMarket = 0
        isInitialized = false

        super.onDestroy(activity)
    }

    /**
     * Every store entry receives every activity result; this object does not filter by
     * requestCode.
     */
    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        LoggerImpl.v("[HiveIAP] onActivityResult")
        for (i in 0 until markets.size()) {
            markets[markets.keyAt(i)]?.onActivityResult(activity, requestCode, resultCode, data)
        }

        super.onActivityResult(activity, requestCode, resultCode, data)
    }

    /**
     * Describes one store as reported by the server, or built directly by the first constructor.
     * The JSON constructor requires market_id to map to a known type and market_pid_list to be
     * present; market_app_id becomes an empty string when absent. The subscription pid list and
     * licenseKey are not read from JSON and start empty.
     */
    class IAPV4Market {
        lateinit var iapType: IAPV4.IAPV4Type
        var marketPidList: ArrayList<String>
        var marketAppId: String
        var marketSubscriptionPidList: ArrayList<String> = ArrayList()
        var licenseKey: String = ""
        var originalJson: String

        constructor(
            iapType: IAPV4.IAPV4Type,
            marketAppId: String,
            marketPidList: ArrayList<String>,
            originalJson: String
        ) {
            this.iapType = iapType
            this.marketAppId = marketAppId
            this.marketPidList = marketPidList
            this.originalJson = originalJson
        }

        @Throws(JSONException::class)
        constructor(jsonMarketInfo: String) {
            // market 정보가 없을 경우
            if (jsonMarketInfo.isBlank()) {
                throw JSONException("jsonMarketInfo is null")
            }

            originalJson = jsonMarketInfo
            val jsonObject = JSONObject(originalJson)

            // For example, an unknown market_id makes findValue return null, and the constructor
            // then throws JSONException.
            iapType = IAPV4.IAPV4Type.findValue(jsonObject.getInt("market_id")) ?: throw JSONException("jsonMarketInfo - market_id is not IAPType")
            marketAppId = jsonObject.optString("market_app_id")
            marketPidList = createMarketPidList(jsonObject.optJSONArray("market_pid_list"))
        }

        @Throws(JSONException::class)
        internal fun createMarketPidList(array: JSONArray?): ArrayList<String> {
            if (array == null) {
                throw JSONException("Invalid market pid list")
            }
            val len = array.length()
            val pidList: ArrayList<String> = ArrayList(len)
            for (i in 0 until len) {
                val pid = array.getString(i)
                pidList.add(pid)
            }
            return pidList
        }

        /**
         * The output uses camelCase keys, unlike the snake_case input. The type is stored as the
         * enum value itself, not the numeric market_id. A JSONException stops the puts, and the
         * keys added so far are still returned.
         */
        fun toJson(): JSONObject {
            val jo = JSONObject()
            try {
                jo.put("marketId", iapType)
                jo.put("marketAppId", marketAppId)
                jo.put("marketPidList", marketPidList)
                jo.put("originalJson", originalJson)
            } catch (e: JSONException) {
            }
            return jo
        }

        override fun toString(): String {
            // Used for logging: the JSON form with a prefix and a trailing newline.
            return StringBuffer().append("IAPMarket ").append(toJson().toString()).append("\n")
                .toString()
        }
    }

    /**
     * The checks run in three stages: SDK readiness (skipped when standalone), store connect, then
     * the selected store's own readiness. With no store selected, the third stage is skipped and
     * SUCCESS is returned, so callers must still test selectedMarket themselves. For example,
     * after marketConnect with no selection, this returns SUCCESS and purchase then fails with
     * IAPV4NeedMarketConnect.
     */
    private fun checkParams(apiName: String, listener: Any?): ResultAPI {
        LoggerImpl.i("[HiveIAP] checkParams: " + apiName)

        if (!HiveLifecycle.isStandAlone && !HiveLifecycle.isInitialize && !HiveLifecycle.isSetup) {
            LoggerImpl.e("[HiveIAP] " + apiName + " need auth initialize")
            return ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.IAPV4NotInitialize,
                "[HiveIAP] " + apiName + " need auth initialize"
            )
        }

        // 2. 아직 market connect 가 되지 않았을 때
        if (!isInitialized) {
            LoggerImpl.e("[HiveIAP] " + apiName + " need market initialize")
            return ResultAPI(
                ResultAPI.RESPONSE_FAIL,
                ResultAPI.Code.IAPV4NeedMarketConnect,
                "[HiveIAP] " + apiName + " need market initialize"
            )
        }

        // 3. 마켓 별 체크
        if (selectedMarket != 0) {
            // The selected entry's own isInitialized flag must also be true. The global flag only
            // says that the connect step finished.
            if (markets[selectedMarket] == null || !markets[selectedMarket].isInitialized) {
                LoggerImpl.e("[HiveIAP] " + apiName + " need market initialize")
                return ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] " + apiName + " need market initialize"
                )
            }
        }

        return ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] success")
    }

    /**
     * Builds a JSON of store, app, device, account and product context, and returns it as Base64.
     * The store id comes from selectedMarket, not from the receipt's type. A null product is only
     * logged; org.json drops keys that are put with null values, so the product fields are then
     * left out. If any put throws, the keys added before it are still encoded.
     */
    private fun getReceiptBypassInfo(data: IAPV4Receipt?): String {
        val account = HiveLifecycle.getAccount()
        val prod = data?.product
        if (prod == null) {
            LoggerImpl.w("[HIVEIAP v4] HIVEIAPV4Product is null")
        }
        var base64Encoded = ""
        val bypass = org.json.JSONObject()
        try {
            bypass.put(HiveKeys.KEY_market_id, selectedMarket)
            bypass.put(HiveKeys.KEY_appid, Configuration.appId)
            bypass.put(HiveKeys.KEY_appversion, Android.appVersion)
            bypass.put(HiveKeys.KEY_did, account.did)
            bypass.put(HiveKeys.KEY_hive_country, Configuration.hiveCountry)
            bypass.put(HiveKeys.KEY_country, Android.country)
            bypass.put(HiveKeys.KEY_language, Android.language)
            bypass.put(HiveKeys.KEY_game_language, Configuration.gameLanguage)
            bypass.put(HiveKeys.KEY_vid, account.vid)
            bypass.put(HiveKeys.KEY_vid_type, account.vidType)
            bypass.put(HiveKeys.KEY_uid, account.uid)
            bypass.put(HiveKeys.KEY_server_id, Configuration.serverId)
            bypass.put(HiveKeys.KEY_device_model, Android.deviceModel)
            bypass.put(HiveKeys.KEY_os_version, Android.OSVersion)
            bypass.put(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
            bypass.put(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
            bypass.put(HiveKeys.KEY_price, prod?.price)
            bypass.put(HiveKeys.KEY_original_price, prod?.originalPrice)
            bypass.put(HiveKeys.KEY_currency, prod?.currency)
            bypass.put(HiveKeys.KEY_market_pid, prod?.marketPid)
            bypass.put(HiveKeys.KEY_hiveiap_receipt, data?.hiveiapReceipt)
            if(data?.type == IAPV4.IAPV4Type.ONESTORE){
                bypass.put(
                    HiveKeys.KEY_receipt_level,
                    5
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // NO_WRAP keeps the encoded text on a single line. The bytes are the UTF-8 encoding used
        // by Kotlin's toByteArray.
        base64Encoded = Base64.encodeToString(bypass.toString().toByteArray(), Base64.NO_WRAP)

        return base64Encoded
    }


    /**
     * The message says auth initialize, but the code is still IAPV4NeedMarketConnect.
     */
    private fun marketConnectNotReady(listener: IAPV4MarketInfoListener) = Runnable {
        listener.onIAPV4MarketInfo(
            ResultAPI(
                ResultAPI.RESPONSE_FAIL,
                ResultAPI.Code.IAPV4NeedMarketConnect,
                "[HiveIAP] initialize need auth initialize"
            ), null
        )
    }

    /**
     * Also reports IAPV4NeedMarketConnect; only the message tells this case apart from the
     * not-ready case.
     */
    private fun marketConnectAlready(listener: IAPV4MarketInfoListener) = Runnable {
        listener.onIAPV4MarketInfo(
            ResultAPI(
                ResultAPI.RESPONSE_FAIL,
                ResultAPI.Code.IAPV4NeedMarketConnect,
                "[HiveIAP] initialize already"
            ), null
        )
    }

    /**
     * MarketConnectCallback receives the main-thread handler as well, so it can post its answer
     * there.
     */
    private fun marketConnectResult(
        handler: Handler,
        listener: IAPV4MarketInfoListener
    ) = MarketConnectCallback(
        handler,
        listener
    )

    /**
     * The failure carries a null product list and 0.
     */
    private fun getProductInfoFailure(
        listener: IAPV4ProductInfoListener,
        result: ResultAPI
    ) = Runnable {
        listener.onIAPV4ProductInfo(result, null, 0)
    }

    /**
     * After the selection, the selected market's products are asked for; a failed or cancelled
     * selection reaches the game instead of showing the selection again.
     */
    private fun getProductInfoMarketSelection(
        handler: Handler,
        listener: IAPV4ProductInfoListener
    ) = ProductInfoMarketListener(handler, listener)

    /**
     * The same failure shape as for product info, used for the subscription request.
     */
    private fun getSubscriptionProductInfoFailure(
        listener: IAPV4ProductInfoListener,
        result: ResultAPI
    ) = Runnable {
        listener.onIAPV4ProductInfo(result, null, 0)
    }

    /**
     * Unlike getProductInfo, the continuation after the store pick asks for subscription products.
     */
    private fun getSubscriptionProductInfoMarketSelection(
        handler: Handler,
        listener: IAPV4ProductInfoListener
    ) = SubscriptionProductInfoMarketListener(handler, listener)

    /**
     * Once the product list the restore needs is loaded, the restore runs; if it cannot be loaded,
     * the game gets that failure.
     */
    private fun restoreProductInfoListener(listener: IAPV4RestoreListener) =
        IAPV4ProductInfoListener { result, _, _ ->
            if (result.isSuccess) markets[selectedMarket].restore(listener)
            else onRestoreFinish(result, null, listener)
        }

    /**
     * selectedMarket is read when the list finishes loading, not when the restore was requested.
     * The product list and the count are ignored.
     */
    private fun restoreSubscriptionProductInfoListener(listener: IAPV4RestoreListener) =
        IAPV4ProductInfoListener { result, _, _ ->
            if (result.isSuccess) markets[selectedMarket].restoreSubscription(listener)
            else onRestoreFinish(result, null, listener)
        }

    /**
     * Finishes the pids one after another on a worker thread; the results are handed to the game
     * on the main thread.
     */
    private fun transactionMultiFinishTask(
        marketPidList: ArrayList<String>,
        listener: IAPV4TransactionMultiFinishListener?
    ) = TransactionMultiFinishTask(marketPidList) { resultList, pidList ->
        Handler(Looper.getMainLooper()).post(transactionMultiFinishResultTask(listener, resultList, pidList))
    }

    /** The multi-finish took too long: one failure per pid. */
    private fun transactionMultiFinishCallback(
        marketPidList: ArrayList<String>,
        listener: IAPV4TransactionMultiFinishListener?
    ) = Runnable {
        // Exactly one failure per pid, so both lists have the same length. An empty pid list never
        // reaches this point, because transactionMultiFinish rejects it first.
        val resultList = ArrayList<ResultAPI>()
        marketPidList.forEach { _ ->
            resultList.add(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4ResponseError,
                    "[HiveIAP] transactionMultiFinish timeout"
                )
            )
        }
        listener?.onIAPV4TransactionMultiFinish(resultList, marketPidList)
    }

    /**
     * The screen runs on the main thread; url and data are the checked URL and the language JSON
     * string.
     */
    private fun showMarketSelectionTask(
        url: String,
        data: String,
        listener: IAPV4MarketInfoListener,
        handler: Handler
    ) = ShowMarketSelectionRunnable(url, data, listener, handler)

    /**
     * This and the three tasks below do nothing when the listener is null; otherwise they pass
     * their values on unchanged.
     */
    private fun purchaseFinishTask(
        listener: IAPV4PurchaseListener?,
        result: ResultAPI,
        iapv4Receipt: IAPV4Receipt?
    ) = Runnable {
        listener?.onIAPV4Purchase(result, iapv4Receipt)
    }

    private fun restoreFinishTask(
        listener: IAPV4RestoreListener?,
        result: ResultAPI,
        iapv4ReceiptList: ArrayList<IAPV4Receipt>?
    ) = Runnable {
        listener?.onIAPV4Restore(result, iapv4ReceiptList)
    }

    private fun transactionFinishTask(
        listener: IAPV4TransactionFinishListener?,
        result: ResultAPI,
        marketPid: String
    ) = Runnable {
        listener?.onIAPV4TransactionFinish(result, marketPid)
    }

    private fun transactionMultiFinishResultTask(
        listener: IAPV4TransactionMultiFinishListener?,
        resultList: ArrayList<ResultAPI>,
        marketPidList: ArrayList<String>
    ) = Runnable {
        listener?.onIAPV4TransactionMultiFinish(resultList, marketPidList)
    }

    /**
     * A persisted list of pending purchases, matched by store id and pid. It is loaded from the
     * property store when the class is first used. Every read and write reloads first when the
     * in-memory list is empty, so an empty list re-reads storage on each access. add and a
     * successful remove save straight away.
     */
    class TransactionInfo : DataModel() {
        companion object {
            /**
             * load() assigns transactions itself and returns it, so this initializer ends up
             * holding that same list.
             */
            internal var transactions: ArrayList<Transaction> = load()

            fun get(): ArrayList<Transaction> {
                if (transactions.isEmpty()) {
                    load()
                }
                return transactions
            }


            /**
             * Lets callers write TransactionInfo[marketId, pid]. It returns the stored instance,
             * which carries the extra fields, by matching only the store id and the pid.
             */
            operator fun get(marketId: Int, marketPid: String): Transaction? {
                val find = Transaction(marketId, marketPid)
                if (transactions.isEmpty()) {
                    load()
                }
                val index = transactions.indexOf(find)
                return if (index < 0) null else transactions[index]
            }


            /**
             * A duplicate store id and pid is added again, not replaced.
             */
            fun add(transaction: Transaction) {
                if (transactions.isEmpty()) load()
                transactions.add(transaction)
                save()
            }


            fun isContains(marketId: Int, marketPid: String): Boolean {
                val find = Transaction(marketId, marketPid)
                if (transactions.isEmpty()) {
                    load()
                }
                return transactions.contains(find)
            }


            fun remove(transaction: Transaction) {
                if (transactions.isEmpty()) load()
                // Saves only when an element was actually removed.
                if (transactions.remove(transaction)) {
                    save()
                }
            }


            fun remove(marketId: Int, marketPid: String) {
                val remove = Transaction(marketId, marketPid)
                if (transactions.isEmpty()) load()
                if (transactions.remove(remove)) {
                    save()
                }
            }


            /**
             * Replaces the list with a new empty one and saves through save, which only writes a
             * non-null, non-blank serialization.
             */
            fun reset() {
                transactions.clear()
                transactions = ArrayList()
                save()
            }


            /**
             * A null or blank serialization is not written, so the previously stored value stays.
             * The string is returned either way.
             */
            private fun save(): String? {
                val str: String? = Android.serialize(transactions)
                if (str != null && !str.isBlank()) {
                    Property.INSTANCE.setValue("iapv4.purchase_transaction_info", str)
                    Property.INSTANCE.writeProperties()
                }
                return str
            }

            /**
             * A missing or blank value gives an empty list. A deserialization failure is logged
             * and also gives an empty list. The cast does not check the element types.
             */
            private fun load(): ArrayList<Transaction> {
                val value = Property.INSTANCE.getValue("iapv4.purchase_transaction_info")
                if (value == null || value.isBlank()) {
                    transactions = ArrayList()
                } else {
                    val load: Any?
                    try {
                        load = Android.deserialize(value)
                        @Suppress("UNCHECKED_CAST")
                        transactions = load as ArrayList<Transaction>
                    } catch (e: Exception) {
                        LoggerImpl.w("[HiveIAP] Transaction load failed. $e")
                        transactions = ArrayList()
                    }
                }
                return transactions
            }
        }

        /**
         * A stored pending purchase. Only marketId and marketPid take part in equality, so two
         * records with different receipts or signatures count as the same transaction for
         * contains, indexOf and remove.
         */
        class Transaction : DataModel, Serializable {
            var marketId: Int = 0
            var marketPid: String
            var signature: String? = null
            var receipt: String? = null
            var serverId: String? = null
            var purchaseVid: String? = null
            var additionalInfo: String? = null

            constructor(marketId: Int, marketPid: String) {
                this.marketId = marketId
                this.marketPid = marketPid
            }

            /**
             * Any object that is not a Transaction compares unequal.
             */
            override fun equals(obj: Any?): Boolean {
                return (obj is Transaction && marketId == obj.marketId && marketPid == obj.marketPid)
            }

            companion object {
                /**
                 * The Java serialization identifier for this class.
                 */
                private const val serialVersionUID = 324897349L
            }
        }
    }
}
