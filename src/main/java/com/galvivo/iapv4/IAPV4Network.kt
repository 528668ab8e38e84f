/*
 * Builds and sends in-app purchase server requests for market lookup, product lookup and purchase
 * stages, and turns the replies into ResultAPI values. Every request starts in setBasePostBody,
 * which fills the shared app, device and account parameters from HiveLifecycle, Configuration,
 * Android and IAPV4Impl.selectedMarket; each caller then adds its own parameters. market first
 * checks, on a new thread, whether the store billing service can be bound, and sends that flag;
 * product and purchase send at once. market and product parse list arrays from the reply and post
 * their callback to the main looper, while purchase hands its reply to
 * IAPV4NetworkPurchaseCallback.
 */
package com.galvivo.iapv4

import android.annotation.TargetApi
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.HiveKeys.KEY_api
import com.prilerex.hivecore.HiveKeys.KEY_api_ver
import com.prilerex.hivecore.HiveKeys.KEY_appid
import com.prilerex.hivecore.HiveKeys.KEY_appversion
import com.prilerex.hivecore.HiveKeys.KEY_country
import com.prilerex.hivecore.HiveKeys.KEY_device_model
import com.prilerex.hivecore.HiveKeys.KEY_did
import com.prilerex.hivecore.HiveKeys.KEY_google_service_available
import com.prilerex.hivecore.HiveKeys.KEY_ios_service_available
import com.prilerex.hivecore.HiveKeys.KEY_market_id
import com.prilerex.hivecore.HiveKeys.KEY_market_pid_type
import com.prilerex.hivecore.HiveKeys.KEY_mcc
import com.prilerex.hivecore.HiveKeys.KEY_mnc
import com.prilerex.hivecore.HiveKeys.KEY_os_api_level
import com.prilerex.hivecore.HiveKeys.KEY_os_version
import com.prilerex.hivecore.HiveKeys.KEY_uid
import com.prilerex.hivecore.HiveKeys.KEY_uid_sessionkey
import com.prilerex.hivecore.HiveKeys.KEY_vid
import com.prilerex.hivecore.HiveKeys.KEY_vid_sessionkey
import com.prilerex.hivecore.HiveKeys.KEY_vid_type
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.iapv4.IapV4
import com.prilerex.hiveprotocol.iapv4.Market
import com.prilerex.hiveprotocol.iapv4.Product
import com.prilerex.hiveprotocol.iapv4.Purchase
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.ResultAPI.Companion.NETWORK
import com.galvivo.ResultAPI.Companion.RESPONSE_FAIL
import com.galvivo.ResultAPI.Companion.SUCCESS
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.AnalyticsImpl.AnalyticsRevenue
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.iapv4.IAPV4Impl.IAPV4Market
import com.galvivo.iapv4.IAPV4Network.REQUEST_NETWORK_API.*
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject
import java.util.Random

object IAPV4Network {

    /**
     * Each constant's value is sent as the KEY_api parameter; purchase accepts any constant as
     * requestCmd.
     */
    enum class REQUEST_NETWORK_API(val value: String) {
        REQUEST_MARKET("market"),
        REQUEST_PRODUCT("product"),
        REQUEST_PRE_PURCHASE("pre-purchase"),
        REQUEST_PURCHASE("purchase"),
        REQUEST_POST_PURCHASE("post-purchase")
    }

    /**
     * -1 gives a NETWORK result carrying the transport message from result.message; 0 gives
     * SUCCESS with the server message; any other value, positive or negative, gives RESPONSE_FAIL
     * with IAPV4ServerResponseError and the server message.
     */
    fun IapV4.IapV4Response.toResultAPI(): ResultAPI {
        val res = if (this.iapV4Result == -1) { //네트워크 에러
            ResultAPI(NETWORK, Code.IAPV4NetworkError, this.result.message)

        } else if (this.iapV4Result == 0) { //인증 성공
            ResultAPI(SUCCESS, Code.Success, this.iapV4ResultMsg)

        } else {    //인증 실패
            ResultAPI(RESPONSE_FAIL, Code.IAPV4ServerResponseError, this.iapV4ResultMsg )
        }
        return res
    }

    /**
     * The callback gets the result, the raw Market protocol object, the parsed markets (null when
     * the reply failed or had no market_list array) and market_select_url.
     */
    fun market(pidType: String, callback: (ResultAPI, Market, ArrayList<IAPV4Market>?, String?)->Unit) {
        // The factory creates the reply object by reflection through newInstance, so Market needs
        // an accessible no-argument constructor.
        val protocol = Protocol { Market::class.java.newInstance() }
        // Callbacks are posted through this main-looper handler, so the caller's callback runs on
        // the main thread whichever thread the request finishes on.
        val handler = Handler(Looper.getMainLooper())
        val context = HiveCoreInitProvider.getInitContext()
        // A random tag used only in the log line below.
        val num = Random().nextInt(99999)

        // The request waits for the availability check, so it is started from whichever thread
        // calls that check's callback: the worker thread on early failures, or the thread that
        // delivers ServiceConnection events.
        checkGoogleService(context) { googleService ->
            LoggerImpl.i("[HiveIAPNetwork] [$num] internalRequestNetwork")
            setBasePostBody(protocol, REQUEST_MARKET).apply {
                setParam(KEY_market_pid_type, pidType)
                setParam(KEY_google_service_available, googleService)
                // This client always reports the iOS service flag as false.
                setParam(KEY_ios_service_available, false)
            }.request() {
                var result: ResultAPI? = null
                var marketList: ArrayList<IAPV4Market>? = null
                var marketSelectUrl: String? = null

                // When the reply is not a success, result and both lists stay null, so the
                // callback falls back to toResultAPI on the reply.
                if (it.response.isSuccess) {
                    try {
                        val json_market_list = it.response.contentJSONObject.optJSONArray("market_list")

                        if (json_market_list != null) {
                            val json_market_list_length = json_market_list.length()
                            marketList = ArrayList<IAPV4Market>()
                            // Each element is serialised back to a string and parsed by
                            // IAPV4Market; ONESTORE entries also get the top-level
                            // onestore_license_key from optString.
                            for (i in 0 until json_market_list_length) {
                                val strMarket = json_market_list.getJSONObject(i).toString()
                                IAPV4Market(strMarket).apply {
                                    marketList!!.add(this)
                                    if( iapType == IAPV4Type.ONESTORE) {
                                        licenseKey = it.response.contentJSONObject.optString(
                                            "onestore_license_key"
                                        )
                                    }
                                }
                            }
                        }
                        else {
                            // Only a missing array is an error; an empty array yields an empty
                            // list with result still null. market_select_url is read below in both
                            // cases.
                            result = ResultAPI(RESPONSE_FAIL, Code.IAPV4EmptyMarketList,"market list is empty")
                        }
                        marketSelectUrl = it.response.contentJSONObject.optString("market_select_url")
                    }
                    catch (e: Exception) {
                        val errMsg = "create ResponseMarket Exception: $e, \noriginal: ${it.response}"
                        LoggerImpl.w(errMsg)
                        result = ResultAPI(NETWORK, Code.IAPV4ResponseError, errMsg)
                    }
                }

                handler.post {
                    // A result set by parsing takes priority; otherwise the server code decides,
                    // so a parsed list can arrive together with a RESPONSE_FAIL result when
                    // iapV4Result is not 0.
                    callback(result ?: it.response.toResultAPI(), it, marketList, marketSelectUrl)
                }
            }
        }
    }

    /**
     * Unlike market, no service check is made and the request starts on the calling thread.
     */
    fun product(pidType: String, jsonObj: JSONObject?, callback: (ResultAPI, Product, ArrayList<IAPV4Product>?)->Unit) {
        val protocol = Protocol { Product::class.java.newInstance() }
        val handler = Handler(Looper.getMainLooper())
        val num = Random().nextInt(99999)
        LoggerImpl.i("[HiveIAPNetwork] [$num] internalRequestNetwork")
        setBasePostBody(protocol, REQUEST_PRODUCT).apply {
            setParam(KEY_market_pid_type, pidType)
            // jsonObj is optional; when null only the base parameters and pid type are sent,
            // otherwise each of its keys is added in the order keys() yields them.
            jsonObj?.also { params: JSONObject ->
                params.keys().forEach {
                    setParam(it, params.opt(it))
                }
            }
        }.request() {
            var result: ResultAPI? = null
            var productList: ArrayList<IAPV4Product>? = null
            if (it.response.isSuccess) {
                try {
                    val json_product_list = it.response.contentJSONObject.optJSONArray("product_list")
                    if(json_product_list != null) {
                        val json_product_list_length = json_product_list.length()
                        productList = ArrayList<IAPV4Product>()
                        for(i in 0 until json_product_list_length) {
                            // An exception on any element ends the loop, leaving the products
                            // added so far in productList.
                            productList!!.add(IAPV4Product(json_product_list.getJSONObject(i).toString()))
                        }
                    } else {
                        // A missing product_list is an error; an empty array gives an empty list
                        // and no error.
                        result = ResultAPI(RESPONSE_FAIL, Code.IAPV4EmptyProductList,"product info is empty")
                    }
                } catch (e: Exception) {
                    val errMsg = "create ResponseProduct Exception: $e, \noriginal: ${it.response}"
                    LoggerImpl.w(errMsg)
                    result = ResultAPI(NETWORK, Code.IAPV4ResponseError, errMsg)
                }
            }

            handler.post {
                // Same priority as in market: a parse result overrides the server code.
                callback(result ?: it.response.toResultAPI(), it, productList)
            }
        }
    }

    /**
     * Returns nothing; the outcome goes to IAPV4NetworkPurchaseCallback together with the receipt,
     * which defaults to null, and the request stage.
     */
    fun purchase(requestCmd: REQUEST_NETWORK_API, jsonObj: JSONObject?, iapV4Receipt: IAPV4Receipt? = null) {
        val protocol = Protocol { Purchase::class.java.newInstance() }
        setBasePostBody(protocol, requestCmd).apply {
            jsonObj?.also { params ->
                params.keys().forEach {
                    setParam(it, params.opt(it))
                }
            }
        }.request(IAPV4NetworkPurchaseCallback(iapV4Receipt, requestCmd))
    }

    /**
     * 결과코드가 0이면 Analytics Revenue 이벤트를 전송한다.
     *
     * @param iapV4Result   iapV4 response result 코드값
     * @param analyticsRevenue analytics event 페이로드 데이터
     * @return 결과코드가 0, 1000503, 1000512이면 true
     */
    internal fun sendAnalyticsRevenue(iapV4Result: Int, analyticsRevenue: AnalyticsRevenue?): Boolean {
        LoggerImpl.iL("[HiveIAPNetwork] sendAnalyticsRevenue - iapV4Result: $iapV4Result, analyticsRevenue: $analyticsRevenue")
        // The second log call repeats the line without the payload.
        LoggerImpl.iR("[HiveIAPNetwork] sendAnalyticsRevenue - iapV4Result: $iapV4Result, analyticsRevenue: ")

        // Revenue is sent only for 0, and only when analyticsRevenue is non-null; a null payload
        // still returns true. For example 1000512 returns true without sending, and 500 returns
        // false.
        val result = when (iapV4Result) {
            0 -> {
                analyticsRevenue?.run {
                    AnalyticsImpl.sendRevenueEvent(this)
                }
                true
            }
            1000503, 1000512 -> {
                true
            }
            else -> {
                false
            }
        }
        return result
    }

    /**
     * Reports through callback whether the Play Store package is installed and its billing service
     * can be bound; the checks run on a new thread so the package queries do not block the caller.
     */
    private fun checkGoogleService(context: Context, callback: (Boolean)->Unit) {
        LoggerImpl.i("[HiveIAPNetwork] checkGoogleService")
        Thread(Runnable {
            val packageManager = context.packageManager
            val pkg = "com.android.vending"
            try {
                packageManager.getPackageInfo(pkg, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                LoggerImpl.w("[HiveIAPNetwork] CheckGoogleService, Device does not have package $pkg")
                // Without the store package the check ends here with false and no bind is tried.
                callback(false)
                return@Runnable
            }

            val googleServiceConnection: ServiceConnection = object : ServiceConnection {
                // A failing unbindService is logged and ignored.
                fun unbind() {
                    try {
                        context.unbindService(this)
                    } catch (e: java.lang.Exception) {
                        LoggerImpl.i("[HiveIAPNetwork] CheckGoogleService, unbindService exception: $e")
                    }
                }

                override fun onServiceDisconnected(name: ComponentName) {
                    LoggerImpl.w("[HiveIAPNetwork] CheckGoogleService, onServiceDisconnected")
                    callback(false)
                }

                // Success is reported first, and the connection is then released, since it is held
                // only to prove the bind works.
                override fun onServiceConnected(name: ComponentName, service: IBinder) {
                    LoggerImpl.i("[HiveIAPNetwork] CheckGoogleService, onServiceConnected")
                    callback(true)

                    unbind()

                    return
                }

                // onBindingDied exists from API 26 and onNullBinding from API 28; older platforms
                // never call them.
                @TargetApi(26)
                override fun onBindingDied(name: ComponentName) {
                    LoggerImpl.w(null, "[HiveIAPNetwork] CheckGoogleService, onBindingDied")
                    callback(false)
                    unbind()
                }

                @TargetApi(28)
                override fun onNullBinding(name: ComponentName) {
                    LoggerImpl.w(null, "[HiveIAPNetwork] CheckGoogleService, onNullBinding")
                    callback(false)
                    unbind()
                }
            }

            try {
                val serviceIntent = Intent("com.android.vending.billing.InAppBillingService.BIND")
                serviceIntent.setPackage(pkg)
                // Querying first means bindService is tried only when some installed service
                // resolves the intent; a null or empty list gives false.
                val intentServices = context.packageManager.queryIntentServices(serviceIntent, 0)
                if (!intentServices.isNullOrEmpty()) {
                    // True only means the bind was started; the answer arrives later through
                    // googleServiceConnection, so this branch does not call callback.
                    if (context.bindService(serviceIntent, googleServiceConnection, Context.BIND_AUTO_CREATE)) {
                        LoggerImpl.i("[HiveIAPNetwork] CheckGoogleService, request bindService. waiting for ServiceConnection")
                    } else {
                        LoggerImpl.w("[HiveIAPNetwork] CheckGoogleService, bindService failed. Connection is not made.")
                        callback(false)
                    }

                } else {
                    LoggerImpl.w("[HiveIAPNetwork] CheckGoogleService, No matching google services")
                    callback(false)
                }
            } catch (e: java.lang.Exception) {
                LoggerImpl.w("[HiveIAPNetwork] CheckGoogleService, query google services exception")
                callback(false)
            }
        }).start()
    }

    //return protocol
    private fun <T : ProtocolRequest> setBasePostBody(protocol: Protocol<T>, requestCmd: REQUEST_NETWORK_API): Protocol<T> {
        // Mutates and returns the same protocol so callers can chain apply and request; the
        // account is read from HiveLifecycle on every call.
        LoggerImpl.i("[HiveIAPNetwork] basePostBody")

        val did = HiveLifecycle.getAccount().did
        val account = HiveLifecycle.getAccount()

        protocol.setParam(KEY_api, requestCmd.value)
        // A selectedMarket of 0 is sent as JSON null; any other id is sent unchanged, so 3 sends
        // 3.
        protocol.setParam(KEY_market_id, if(IAPV4Impl.selectedMarket == 0) JSONObject.NULL else IAPV4Impl.selectedMarket)
        protocol.setParam(KEY_appid, Configuration.appId)
        protocol.setParam(KEY_appversion, Android.appVersion)
        protocol.setParam(KEY_did, did)

        protocol.setParam(KEY_country, Android.country)
        protocol.setParam(KEY_mcc, Android.mobileCountryCode)
        protocol.setParam(KEY_mnc, Android.mobileNetworkCode)

        protocol.setParam(KEY_vid_type, account.vidType)
        protocol.setParam(KEY_vid, account.vid)

        // When vid is null or empty and uid is set, for example uid "u1", a second KEY_vid
        // parameter carrying "u1" is set after the vid above.
        if (account.vid.isNullOrEmpty() && !account.uid.isNullOrEmpty()) {
            protocol.setParam(KEY_vid, account.uid)
        }
        protocol.setParam(KEY_uid, account.uid)

        // Only when both vid and uid are null or empty and the initSDK property equals "v1" are
        // both keys set to the fixed literal below.
        if (account.vid.isNullOrEmpty() && account.uid.isNullOrEmpty()) {
            if (Property.INSTANCE.getValue("initSDK").isNullOrEmpty() == false && Property.INSTANCE.getValue("initSDK").equals("v1")) {
                protocol.setParam(KEY_vid,"12345678")
                protocol.setParam(KEY_uid, "12345678")
            }
        }

        // Session keys are passed as the account holds them, with no empty check.
        protocol.setParam(KEY_vid_sessionkey, account.accessToken)
        protocol.setParam(KEY_uid_sessionkey, account.uidSession)

        protocol.setParam(KEY_device_model, Android.deviceModel)
        protocol.setParam(KEY_os_version, Android.OSVersion)
        protocol.setParam(KEY_os_api_level, Android.OSVersionCode)

        // Every request sends api_ver 2.
        protocol.setParam(KEY_api_ver, 2)
        return protocol
    }
}
