/*
 * Wraps the in-app purchase server calls for market, shop, purchase and purchase check, each built
 * on a Protocol request that receives a shared parameter set. Every public call first writes the
 * common account, device and app fields through setBasePostBody, then adds the caller's JSON keys,
 * then sends the request. On success, it parses the response's content JSON into typed objects
 * such as markets, a shop, a product and a transaction id. The asynchronous variants deliver their
 * callback on the main looper through a Handler. The market call first runs checkGoogleService on
 * a worker thread, and sends the request only after that check reports a Boolean.
 */
package com.galvivo.iapv2

import android.annotation.TargetApi
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.iapv2.IapV2
import com.prilerex.hiveprotocol.iapv2.Market
import com.prilerex.hiveprotocol.iapv2.Purchase
import com.prilerex.hiveprotocol.iapv2.PurchaseCheck
import com.prilerex.hiveprotocol.iapv2.Shop
import com.galvivo.Configuration
import com.galvivo.IAP.IAPProduct
import com.galvivo.IAP.IAPShop
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import org.json.JSONObject
import unnamed.IAPV2Impl
import unnamed.IAPV2Impl.IAPV2Market
import java.util.ArrayList
import java.util.Random

/**
 * Holds no state of its own between calls; every request reads the current account, selected
 * market and device values at the moment it is built.
 */
internal object IAPV2Network {
    /**
     * value is written into the KEY_api parameter by setBasePostBody; purchase and purchaseSync
     * both send REQUEST_PURCHASE, so the server sees the same api name for both.
     */
    enum class REQUEST_NETWORK_API(
            val value: String
    ) {
        REQUEST_MARKET("market"),
        REQUEST_SHOP("shop"),
        REQUEST_SHOP_BADGE("shop_badge"),
        REQUEST_PURCHASE("purchase"),
        REQUEST_PURCHASE_CHECK("purchase_check")
    }

    /**
     * IapV2Response -> ResultAPI 매핑
     */
    fun IapV2.IapV2Response.toResultAPI(): ResultAPI {
        // Maps the numeric iapV2Result to a ResultAPI by exact match. 0 becomes SUCCESS, -1
        // becomes NETWORK with the message taken from result.message instead of iapV2ResultMsg,
        // and the listed codes map to their named codes. Any other value, such as 42, falls to
        // RESPONSE_FAIL with IAPServerDefaultError.
        return when (iapV2Result) {
            0 -> ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, iapV2ResultMsg)
            -1 -> ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPNetworkError, result.message)
            1000008 -> ResultAPI(ResultAPI.BLACKLIST, ResultAPI.Code.IAPBlockedUser, iapV2ResultMsg)
            1000513 -> ResultAPI(ResultAPI.DEVELOPER_ERROR, ResultAPI.Code.IAPPromoCodeMatchMultiMarketPID, iapV2ResultMsg)
            1000514 -> ResultAPI(ResultAPI.DEVELOPER_ERROR, ResultAPI.Code.IAPPromoCodeNotMatchMarketPID, iapV2ResultMsg)
            1000515 -> ResultAPI(ResultAPI.DUPLICATED_PROMOTION_CODE, ResultAPI.Code.IAPPromoCodeAlreadyUsed, iapV2ResultMsg)
            1000516 -> ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPAppleReceiptNotConnected, iapV2ResultMsg)
            else -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPServerDefaultError, iapV2ResultMsg)
        }
    }

    /**
     * market API
     * @param callback: api, market응답, market목록, market_select_url
     */
    fun market(callback: (api: ResultAPI,
                          rMarket: Market,
                          marketList: ArrayList<IAPV2Market>?,
                          marketSelectUrl: String?) -> Unit) {
        // The factory lambda fixes the response type, so the request callback below receives a
        // Market.
        Protocol { Market::class.java.newInstance() }.let { protocol ->

            val handler = Handler(Looper.getMainLooper())

            val context = Configuration.context
            // taskId only tags the log line below, so two requests can draw the same number.
            val taskId = Random().nextInt(99999)

            // The request is built and sent inside this callback. It runs on the worker thread or
            // on whatever thread delivers the ServiceConnection callbacks, which is why the reply
            // is posted to the main looper below.
            checkGoogleService(context) { googleServiceAvailable ->
                LoggerImpl.i("[HiveIAPNetwork] [$taskId] internalRequestNetwork")
                // Base parameters are set before the extra flags, so the market-specific values
                // are applied last.
                setBasePostBody(protocol, REQUEST_NETWORK_API.REQUEST_MARKET)
                protocol.apply {
                    setParam(HiveKeys.KEY_google_service_available, googleServiceAvailable)
                    setParam(HiveKeys.KEY_ios_service_available, false)  // false로 고정 입력
                }.request { rMarket: Market ->
                    var result: ResultAPI? = null
                    var marketList: ArrayList<IAPV2Market>? = null
                    var marketSelectUrl: String? = null
                    // Content is parsed only for a successful response. Otherwise result stays
                    // null and the mapped response code is reported, with a null list and URL.
                    if (rMarket.response.isSuccess) {
                        try {
                            // If market_list is missing or not an array, optJSONArray yields null,
                            // marketList stays null, and the call fails with IAPV4EmptyMarketList
                            // even though the transport succeeded.
                            rMarket.response.contentJSONObject.optJSONArray("market_list")?.let { mList ->
                                marketList = ArrayList<IAPV2Market>().apply {
                                    val len = mList.length()
                                    for (i in 0 until len) {
                                        // Each element is serialized back to a string and parsed
                                        // again by IAPV2Market. If one element throws, marketList
                                        // is never assigned, because the list is only stored once
                                        // apply finishes.
                                        add(IAPV2Market(mList.getJSONObject(i).toString()))
                                    }
                                }
                            } ?: run {
                                result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4EmptyMarketList, "market list is empty")
                            }

                            // This is read even when the market list was missing, so a URL can
                            // accompany an empty-list failure.
                            marketSelectUrl = rMarket.response.contentJSONObject.optString("market_select_url")
                        } catch (e: Exception) {
                            LoggerImpl.w("create ResponseMarket Exception: $e, \noriginal: ${rMarket.response}")

                            // A parse failure overrides the server result with NETWORK and
                            // IAPV4ResponseError, and the raw response is embedded in the message.
                            result = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4ResponseError, "create ResponseMarket Exception: $e, \noriginal: ${rMarket.response}")
                        }
                    }

                    // The callback is posted so the caller always receives it on the main thread,
                    // whatever thread request() calls back on.
                    handler.post(object : Runnable {
                        override fun run() {
                            // A locally built failure takes precedence. Only when result is still
                            // null is the server's iapV2Result mapped. For example, a success with
                            // a valid list reports SUCCESS.
                            callback(result ?: rMarket.response.toResultAPI(), rMarket, marketList, marketSelectUrl)
                        }
                    })
                }
            }
        }
    }

    /**
     * shop API
     * @param jsonObj JSONObject: 게임서버 전달 파라미터 (없으면 null)
     * @param callback: api, shop응답, shop정보
     */
    fun shop(jsonObj: JSONObject?, callback: (api: ResultAPI, rShop: Shop, iapShop: IAPShop?) -> Unit) {
        // Unlike market, shop sends immediately and skips the service check, so no
        // google_service_available flag is set.
        Protocol { Shop::class.java.newInstance() }.let { protocol ->
            val handler = Handler(Looper.getMainLooper())
            val taskId = Random().nextInt(99999)

            LoggerImpl.i("[HiveIAPNetwork] [$taskId] internalRequestNetwork")
            setBasePostBody(protocol, REQUEST_NETWORK_API.REQUEST_SHOP)
            // The caller's keys are applied after the base parameters, so for any shared key the
            // caller's setParam call comes last.
            val postParam = protocol.apply {
                jsonObj?.let { jsonLocalPack ->
                    for (key: String in jsonLocalPack.keys()) {
                        // opt passes the raw value through, so nested objects, arrays and
                        // JSONObject.NULL reach setParam unchanged.
                        setParam(key, jsonLocalPack.opt(key))
                    }
                }
            }

            postParam.request { rShop: Shop ->
                var result: ResultAPI? = null
                var iapShop: IAPShop? = null
                if (rShop.response.isSuccess) {
                    try {
                        // A missing or non-object shop field is reported as RESPONSE_FAIL with the
                        // IAPNetworkError code. This is a different code from the market call's
                        // empty-list case.
                        rShop.response.contentJSONObject.optJSONObject("shop")?.let { shJsonObj ->
                            iapShop = IAPShop(shJsonObj.toString())
                        } ?: run {
                            result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPNetworkError, "shop info is empty")
                        }
                    } catch (e: Exception) {
                        LoggerImpl.w("create ResponseShop Exception: $e, \noriginal: ${rShop.response}")

                        result = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4ResponseError, "create ResponseShop Exception: $e, \noriginal: ${rShop.response}")
                    }
                }

                handler.post(object : Runnable {
                    override fun run() {
                        // iapShop is non-null only when the shop object was present and parsed
                        // without throwing.
                        callback(result ?: rShop.response.toResultAPI(), rShop, iapShop)
                    }
                })
            }
        }
    }

    /**
     * purchase API
     * @param jsonObj JSONObject: 게임서버 전달 파라미터 (없으면 null)
     * @param callback fun (api: ResultAPI, rPurchase: Purchase, iapProduct: IAPProduct?, iapTransactionId: String?, isTransactionFinish: Boolean) -> Unit
     */
    fun purchase(jsonObj: JSONObject?, callback: (api: ResultAPI, rPurchase: Purchase, iapProduct: IAPProduct?, iapTransactionId: String?, isTransactionFinish: Boolean) -> Unit) {
        // The same request flow as shop, with a Purchase response that carries a product,
        // transaction id and restore flag.
        Protocol { Purchase::class.java.newInstance() }.let { protocol ->
            val handler = Handler(Looper.getMainLooper())
            val taskId = Random().nextInt(99999)

            LoggerImpl.i("[HiveIAPNetwork] [$taskId] internalRequestNetwork")
            setBasePostBody(protocol, REQUEST_NETWORK_API.REQUEST_PURCHASE)
            val postParam = protocol.apply {
                jsonObj?.let { jsonLocalPack ->
                    for (key: String in jsonLocalPack.keys()) {
                        setParam(key, jsonLocalPack.opt(key))
                    }
                }
            }

            postParam.request { rPurchase: Purchase ->
                var result: ResultAPI? = null
                var iapProduct: IAPProduct? = null
                var iapTransactionId: String? = null
                // This stays false unless the success branch computes it. For example, is_restore
                // "Y" with iapV2Result 1000008 gives false, and is_restore "Y" with 0 gives true.
                var isTransactionFinish = false
                if (rPurchase.response.isSuccess) {
                    try {
                        // A missing product is not an error here. iapProduct just stays null while
                        // the result still comes from the server code.
                        rPurchase.response.contentJSONObject.optJSONObject("product")?.let { productJsObject ->
                            iapProduct = IAPProduct(productJsObject.toString())
                        }
                        // optString never yields null, so on success iapTransactionId is always a
                        // non-null String.
                        iapTransactionId = rPurchase.response.contentJSONObject.optString("hiveiap_transaction_id")

                        // 신규 구매(is_restore가 N)이거나 결과 코드가 성공이면 트랜잭션 완료로 처리
                        isTransactionFinish = rPurchase.response.contentJSONObject.optString("is_restore") == "N" || rPurchase.response.iapV2Result == 0
                    } catch (e: Exception) {
                        LoggerImpl.w("create ResponsePurchase Exception: $e, \noriginal: ${rPurchase.response}")

                        result = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4ResponseError, "create ResponsePurchase Exception: $e, \noriginal: ${rPurchase.response}")
                    }
                }

                handler.post(object : Runnable {
                    override fun run() {
                        callback(result ?: rPurchase.response.toResultAPI(), rPurchase, iapProduct, iapTransactionId, isTransactionFinish)
                    }
                })
            }
        }
    }

    /**
     * purchaseSync API
     * @param jsonObj JSONObject: 게임서버 전달 파라미터 (없으면 null)
     * @param callback fun (api: ResultAPI, rPurchase: Purchase, iapProduct: IAPProduct?, iapTransactionId: String?, isTransactionFinish: Boolean) -> Unit
     */
    fun purchaseSync(jsonObj: JSONObject?, callback: (api: ResultAPI, rPurchase: Purchase, iapProduct: IAPProduct?, iapTransactionId: String?, isTransactionFinish: Boolean) -> Unit) {
        // Sends the same purchase request as purchase but waits for the reply. The handler created
        // below is never posted to.
        Protocol { Purchase::class.java.newInstance() }.let { protocol ->
            val handler = Handler(Looper.getMainLooper())
            val taskId = Random().nextInt(99999)

            LoggerImpl.i("[HiveIAPNetwork] [$taskId] internalRequestNetwork")
            setBasePostBody(protocol, REQUEST_NETWORK_API.REQUEST_PURCHASE)
            val postParam = protocol.apply {
                jsonObj?.let { jsonLocalPack ->
                    for (key: String in jsonLocalPack.keys()) {
                        setParam(key, jsonLocalPack.opt(key))
                    }
                }
            }

            // request() returns the response directly, so this call blocks the calling thread
            // until the reply is available.
            val rPurchase = postParam.request() as Purchase

            var result: ResultAPI? = null
            var iapProduct: IAPProduct? = null
            var iapTransactionId: String? = null
            var isTransactionFinish = false
            if (rPurchase.response.isSuccess) {
                // The product and transaction id are parsed in the first step and the finish flag
                // in the second. If the first step fails, the second is skipped, so
                // isTransactionFinish stays false.
                var purchaseResponseError: Exception? = null
                try {
                    rPurchase.response.contentJSONObject.optJSONObject("product")?.let { productJsObject ->
                        iapProduct = IAPProduct(productJsObject.toString())
                    }
                    iapTransactionId = rPurchase.response.contentJSONObject.optString("hiveiap_transaction_id")
                } catch (e: Exception) {
                    purchaseResponseError = e
                }

                // The finish flag is computed only when product parsing succeeded. Otherwise it
                // keeps its false default.
                if (purchaseResponseError == null) {
                    try {
                        isTransactionFinish = rPurchase.response.contentJSONObject.optString("is_restore") == "N"
                                || rPurchase.response.iapV2Result == 0
                    } catch (e: Exception) {
                        purchaseResponseError = e
                    }
                }

                // Either step's exception produces the same NETWORK and IAPV4ResponseError result
                // as the asynchronous purchase.
                if (purchaseResponseError != null) {
                    LoggerImpl.w("create ResponsePurchase Exception: $purchaseResponseError, \noriginal: ${rPurchase.response}")
                    result = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4ResponseError, "create ResponsePurchase Exception: $purchaseResponseError, \noriginal: ${rPurchase.response}")
                }
            }

            // The callback is invoked directly on the calling thread, not posted to the main
            // looper.
            callback(result ?: rPurchase.response.toResultAPI(), rPurchase, iapProduct, iapTransactionId, isTransactionFinish)
        }
    }

    /**
     * purchaseCheck API
     * @param jsonObj JSONObject: 게임서버 전달 파라미터 (없으면 null)
     * @param callback: api, purchaseCheck응답
     */
    fun purchaseCheck(jsonObj: JSONObject?, callback: (api: ResultAPI, rPurchaseCheck: PurchaseCheck) -> Unit) {
        // Sends the purchase_check api with the caller's keys and parses no content.
        Protocol { PurchaseCheck::class.java.newInstance() }.let { protocol ->
            val handler = Handler(Looper.getMainLooper())
            val taskId = Random().nextInt(99999)

            LoggerImpl.i("[HiveIAPNetwork] [$taskId] internalRequestNetwork")
            setBasePostBody(protocol, REQUEST_NETWORK_API.REQUEST_PURCHASE_CHECK)
            val postParam = protocol.apply {
                jsonObj?.let { jsonLocalPack ->
                    for (key: String in jsonLocalPack.keys()) {
                        setParam(key, jsonLocalPack.opt(key))
                    }
                }
            }

            // The caller receives only the mapped server code and the raw PurchaseCheck to read
            // fields from.
            postParam.request { rPurchaseCheck: PurchaseCheck ->
                handler.post(object : Runnable {
                    override fun run() {
                        callback(rPurchaseCheck.response.toResultAPI(), rPurchaseCheck)
                    }
                })
            }
        }
    }

    /**
     * basePostBody 공통 파라미터 설정
     */
    private fun setBasePostBody(protocol: Protocol<*>, requestCmd: REQUEST_NETWORK_API): Protocol<*> {
        // Writes the parameters shared by every request. Callers must invoke it before adding
        // their own keys.
        LoggerImpl.i("[HiveIAPNetwork] basePostBody")

        // Add Hive Internal Parameters
        val mDid = Property.INSTANCE.getValue(AuthKeys.DID)
        // These account values are read at call time. A session that changes between requests is
        // reflected only in later requests.
        val accountV4 = AuthV4Impl.getAccountV4()

        protocol.setParam(HiveKeys.KEY_api, requestCmd.value)

        // A selectedMarket of 0 is sent as JSON null instead of the number 0. Any other id is sent
        // as is.
        protocol.setParam(HiveKeys.KEY_market_id, if (IAPV2Impl.selectedMarket == 0) JSONObject.NULL else IAPV2Impl.selectedMarket)
        protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
        protocol.setParam(HiveKeys.KEY_appversion, Android.appVersion)
        protocol.setParam(HiveKeys.KEY_did, mDid)
        protocol.setParam(HiveKeys.KEY_country, Android.country)
        protocol.setParam(HiveKeys.KEY_mcc, Android.mobileCountryCode)
        protocol.setParam(HiveKeys.KEY_mnc, Android.mobileNetworkCode)
        protocol.setParam(HiveKeys.KEY_vid_type, accountV4.vidType)
        protocol.setParam(HiveKeys.KEY_vid, accountV4.vid)
        protocol.setParam(HiveKeys.KEY_uid, accountV4.uid)
        protocol.setParam(HiveKeys.KEY_vid_sessionkey, accountV4.accessToken)
        protocol.setParam(HiveKeys.KEY_uid_sessionkey, accountV4.uidSession)
        protocol.setParam(HiveKeys.KEY_device_model, Android.deviceModel)
        protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
        protocol.setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)

        // for IAPv2 API Version
        protocol.setParam(HiveKeys.KEY_api_ver, 1)

        // Returns the same protocol it received; the callers here ignore the return value.
        return protocol
    }

    /**
     * 구글서비스체크 로직
     */
    private fun checkGoogleService(context: Context, callback: (Boolean) -> Unit) {
        // The result is delivered only through the callback, possibly from a background or
        // binder-callback thread.
        LoggerImpl.i("[HiveIAPNetwork] checkGoogleService")
        // Package and service queries and the bind request run on a new thread, not the caller's.
        object : Thread() {
            override fun run() {
                val pm = context.packageManager
                try {
                    // This only probes whether the com.android.vending package is installed. A
                    // NameNotFoundException ends the check with false before any bind is
                    // attempted.
                    pm.getPackageInfo("com.android.vending", 0)
                } catch (e: PackageManager.NameNotFoundException) {
                    LoggerImpl.w("[HiveIAPNetwork] CheckGoogleService, Device does not have package com.android.vending")
                    callback(false)
                    return
                }

                // Each outcome of the bind reports a Boolean. Only onServiceConnected reports
                // true, and each branch that reports a result unbinds, except
                // onServiceDisconnected.
                val mConn = object : ServiceConnection {
                    // A failing unbindService is logged and ignored.
                    fun unbind() {
                        try {
                            context.unbindService(this)
                        } catch (e: Exception) {
                            LoggerImpl.i("[HiveIAPNetwork] CheckGoogleService, unbindService exception: $e")
                        }
                    }

                    // onNullBinding exists from API 28 and fires when the service returns a null
                    // binder. That is treated as unavailable.
                    @TargetApi(28)
                    override fun onNullBinding(componentName: ComponentName) {
                        LoggerImpl.w(null, "[HiveIAPNetwork] CheckGoogleService, onNullBinding")
                        callback(false)
                        unbind()
                    }

                    // onBindingDied exists from API 26. The connection is treated as lost, and the
                    // binding is released.
                    @TargetApi(26)
                    override fun onBindingDied(name: ComponentName) {
                        LoggerImpl.w(null, "[HiveIAPNetwork] CheckGoogleService, onBindingDied")
                        callback(false)
                        unbind()
                    }

                    override fun onServiceDisconnected(name: ComponentName) {
                        LoggerImpl.w("[HiveIAPNetwork] CheckGoogleService, onServiceDisconnected")
                        callback(false)
                    }

                    // The service is unbound right after reporting success, because only its
                    // availability is needed.
                    override fun onServiceConnected(name: ComponentName, service: IBinder) {
                        LoggerImpl.i("[HiveIAPNetwork] CheckGoogleService, onServiceConnected")
                        callback(true)
                        unbind()
                    }
                }

                try {
                    // An explicit package is set so the intent resolves only against the
                    // com.android.vending package.
                    val intent = Intent("com.android.vending.billing.InAppBillingService.BIND")
                    intent.`package` = "com.android.vending"
                    // Querying first means bindService is called only when some service matches.
                    // An empty list reports false without binding.
                    if (context.packageManager.queryIntentServices(intent, 0).isNotEmpty()) {
                        // A true return only means a bind was requested. The answer arrives later
                        // through one of the ServiceConnection callbacks.
                        val isSuccess = context.bindService(intent, mConn, Context.BIND_AUTO_CREATE)
                        if (isSuccess) {
                            LoggerImpl.i("[HiveIAPNetwork] CheckGoogleService, request bindService. waiting for ServiceConnection")
                        } else {
                            LoggerImpl.w("[HiveIAPNetwork] CheckGoogleService, bindService failed. Connection is not made.")
                            callback(false)
                        }
                    } else {
                        LoggerImpl.w("[HiveIAPNetwork] CheckGoogleService, No matching google services")
                        callback(false)
                    }
                } catch (e: Exception) {
                    LoggerImpl.w("[HiveIAPNetwork] CheckGoogleService, query google services exception")
                    // Any exception thrown while querying or binding is reported as unavailable,
                    // so the market request still proceeds with false.
                    callback(false)
                }
            }
        }.start()
    }
}
