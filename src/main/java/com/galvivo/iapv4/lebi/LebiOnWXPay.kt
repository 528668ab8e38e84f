/*
 * Runs a WeChat Pay purchase from a URI query. purchaseLebiOnWechat stores the listener and order
 * fields, then builds and signs a PayReq and sends it through one cached IWXAPI. The result comes
 * back later as an intent passed to onActivityCreated or onActivityNewIntent, which hand it to
 * mIWXAPIPayHandler. The handler maps errCode 0 to success, -2 to cancel and every other code or
 * response type to failure, then clears the per-purchase fields. All of this state lives in one
 * singleton, so a second purchase started before the first result arrives overwrites the listener
 * and order id.
 */
package com.galvivo.iapv4.lebi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.analytics.logger.LoggerImpl as LOG
import com.galvivo.iapv4.wechat.WXPayConstants
import com.galvivo.iapv4.wechat.WXPayUtil
import com.galvivo.standalone.HiveLifecycle
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.util.TreeMap
import org.json.JSONException
import org.json.JSONObject

object LebiOnWXPay {
    var wechatAppId: String = ""
        get() {
            if (field.isBlank()) {
                HiveLifecycle.getHiveConfigProviders()?.let {
                    try {
                        for (key in it.keys()) {
                            if (key.equals("wechat", true))
                                field = it.getJSONObject(key).optString("@id", "") ?: ""
                        }
                    } catch (e: Exception) {
                    }
                }
            }

            return field
        }

    var wechatPaymentKey: String = ""
        get() {
            if (field.isBlank()) {
                HiveLifecycle.getHiveConfigProviders()?.let {
                    try {
                        for (key in it.keys()) {
                            if (key.equals("wechat", true))
                                field = it.getJSONObject(key).optString("@paymentKey", "") ?: ""
                        }
                    } catch (e: Exception) {
                    }
                }
            }

            return field
        }

    /**
     * Created by the first getIWXAPI call and never cleared, so later calls reuse it.
     */
    private var mIWXAPI: IWXAPI? = null
    /**
     * mOnWXPayListener, mOrderId and mSvc are set at purchase start and cleared by resetOrder
     * after any outcome is reported.
     */
    private var mOnWXPayListener: OnWXPayListener? = null
    private var mOrderId: String? = null
    private var mSvc: String? = null

    interface OnWXPayListener {
        fun onPurchaseSuccess(data: JSONObject?)
        fun onPurchaseCancel(data: JSONObject?)
        fun onPurchaseFail(data: JSONObject?)
    }

    private val mIWXAPIPayHandler = object : IWXAPIEventHandler {
        override fun onReq(baseReq: BaseReq) {
            LOG.i("WeChat", "mIXAPIPayHandler : onReq!")
        }

        // Any response that is not a PayResp is reported as a failure.
        override fun onResp(baseResp: BaseResp) {
            LOG.i("WeChat", "mIXAPIPayHandler : onResp!")
            if (baseResp is PayResp) {
                LOG.iL("WeChat", ":: errCode : ${baseResp.errCode}")
                LOG.iL("WeChat", ":: errStr : ${baseResp.errStr}")
                LOG.iL("WeChat", ":: transaction : ${baseResp.transaction}")
                LOG.iL("WeChat", ":: openId : ${baseResp.openId}")

                LOG.iR("WeChat", ":: errCode : ")
                LOG.iR("WeChat", ":: errStr : ")
                LOG.iR("WeChat", ":: transaction : ")
                LOG.iR("WeChat", ":: openId : ")

                when (baseResp.errCode) {
                    0 -> {
                        // If building the JSON throws, the listener still gets the callback, with
                        // null data.
                        var wechatInfo: JSONObject? = null
                        try {
                            wechatInfo = JSONObject().apply {
                                put("errCode", baseResp.errCode)
                                put("errStr", baseResp.errStr)
                                put("transcation", baseResp.transaction)
                                put("openId", baseResp.openId)
                                put("appId", wechatAppId)
                                put("orderId", mOrderId)
                                put("isSvc", mSvc)
                            }
                        } catch (e: Exception) {
                            LOG.i("WeChat", ":: generating jsonData exception : ")
                            e.printStackTrace()
                        }

                        // The listener is called before resetOrder because the JSON has already
                        // copied mOrderId and mSvc. A response that arrives later finds no
                        // listener.
                        mOnWXPayListener?.onPurchaseSuccess(wechatInfo)
                        resetOrder()
                    }

                    // 用户取消
                    -2 -> {
                        var wechatInfo: JSONObject? = null
                        try {
                            wechatInfo = JSONObject().apply {
                                put("errCode", baseResp.errCode)
                                put("errStr", baseResp.errStr)
                                put("transcation", baseResp.transaction)
                                put("openId", baseResp.openId)
                                put("appId", wechatAppId)
                                put("orderId", mOrderId)
                                put("isSvc", mSvc)
                            }
                        } catch (e: Exception) {
                            LOG.i("WeChat", ":: generating jsonData exception : ")
                            e.printStackTrace()
                        }

                        mOnWXPayListener?.onPurchaseCancel(wechatInfo)
                        resetOrder()
                    }

                    else -> {
                        // Codes other than 0 and -2 (for example -1) produce the generic failure
                        // payload instead of WeChat's errStr. callOnPurchaseFailBack also resets
                        // the order.
                        callOnPurchaseFailBack(mOnWXPayListener)
                    }
                }
            } else {
                callOnPurchaseFailBack(mOnWXPayListener)
            }
        }
    }

    /**
     * Clears only the per-purchase state. The cached IWXAPI is kept for the next purchase and for
     * intent handling.
     */
    private fun resetOrder() {
        mOnWXPayListener = null
        mOrderId = null
        mSvc = null
    }

    /**
     * Passing null means the cached API is used or, on first use, the init context is used to
     * create it. handleIntent routes a WeChat result in the intent to mIWXAPIPayHandler.
     */
    fun onActivityNewIntent(intent: Intent) {
        LOG.i("WeChat", "WeChatImpl : onActivityNewIntent")

        val iwxapi = getIWXAPI(null)
        LOG.i("WeChat", "mIWXAPI.handleIntent : ${iwxapi.handleIntent(intent, mIWXAPIPayHandler)}")
    }

    fun onActivityCreated(activity: Activity) {
        LOG.i("WeChat", "WeChatImpl : onActivityCreated")

        val iwxapi = getIWXAPI(activity)
        val intent = activity.intent

        LOG.i("WeChat", "mIWXAPI.handleIntent : ${iwxapi.handleIntent(intent, mIWXAPIPayHandler)}")
    }

    /**
     * Sends errCode as the string "-1" along with the current appId, order id and svc. resetOrder
     * runs even when the listener is null, so any failure path clears the stored order.
     */
    internal fun callOnPurchaseFailBack(onWXPayListener: OnWXPayListener?) {
        if (onWXPayListener != null) {
            var jsonData: JSONObject? = null
            try {
                jsonData = JSONObject().apply {
                    put("errCode", "-1")
                    put("appId", wechatAppId)
                    put("orderId", mOrderId)
                    put("isSvc", mSvc)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            onWXPayListener.onPurchaseFail(jsonData)
        }
        resetOrder()
    }

    fun getIWXAPI(activity: Activity?): IWXAPI {
        return getIWXAPI(activity, null)
    }

    /**
     * Returns the cached instance whenever one exists, so context and appId only matter on the
     * first call. A null context falls back to HiveCoreInitProvider.initContext, and a null appId
     * is replaced by wechatAppId only for registerApp.
     */
    fun getIWXAPI(context: Context?, appId: String?): IWXAPI {
        return mIWXAPI ?: kotlin.run {
            WXAPIFactory.createWXAPI((context ?: HiveCoreInitProvider.initContext), appId).apply {
                registerApp(appId ?: wechatAppId)

                mIWXAPI = this
            }
        }
    }

    fun isWechatAppInstalled(context: Context): Boolean {
        return getIWXAPI(context, wechatAppId).isWXAppInstalled
    }

    /**
     * The listener is stored first so that every failure path below can report through
     * callOnPurchaseFailBack.
     */
    fun purchaseLebiOnWechat(activity: Activity, uri: Uri, listener: OnWXPayListener) {
        mOnWXPayListener = listener

        var partnerId: String?
        var prepayId: String?
        var packageValue: String?
        var nonceStr: String?
        var timeStamp: String?
        var cash: Int = 0
        var money: Int = 0
        var orderId: String?
        var signature: String?
        var svc: String?

        with(uri) {
            partnerId = getQueryParameter("partnerid")
            prepayId = getQueryParameter("prepay_id")
            packageValue = getQueryParameter("package")

            // A missing "cash" or "money" counts as "0". A non-numeric value makes Integer.valueOf
            // throw NumberFormatException out of this method, after the listener has already been
            // stored.
            val cashStr = getQueryParameter("cash") ?: "0"
            cash = Integer.valueOf(cashStr).toInt()

            val moneyStr = getQueryParameter("money") ?: "0"
            money = Integer.valueOf(moneyStr).toInt()

            orderId = getQueryParameter("orderid")
            timeStamp = getQueryParameter("timestamp")
            signature = getQueryParameter("sign")
            nonceStr = getQueryParameter("nonce_str")
            svc = getQueryParameter("svc")
        }

        // Copied into shared state so the asynchronous result handler can include them in its
        // callback.
        mOrderId = orderId
        mSvc = svc

        val iwxapi = getIWXAPI(activity, wechatAppId)
        var support = false

        // If WeChat is not installed, support stays false and the failure is reported at the end.
        if (iwxapi.isWXAppInstalled) {
            PayReq().let { request ->
                request.appId = wechatAppId
                // The nonce is generated fresh here. The package then gets a "Sign=" prefix unless
                // it already has one: "WXPay" becomes "Sign=WXPay", while "Sign=WXPay" stays
                // unchanged.
                request.nonceStr = WXPayUtil.generateNonceStr()
                request.packageValue =
                    (if (packageValue?.startsWith("Sign=") == true) "" else "Sign=") + packageValue
                request.partnerId = partnerId
                request.prepayId = prepayId

                val now: Long = WXPayUtil.getCurrentTimestamp()
                request.timeStamp = "${(now + (8 * 60 * 60))}".substring(0, 10)

                val later: Long = WXPayUtil.getCurrentTimestamp()
                var overdue = "${(later + (8 * 60 * 60 * 1000))}"
                overdue = "${(later + (8 * 60 * 60))}"

                // TreeMap sorts the keys alphabetically, which gives a fixed parameter order for
                // the signature. The values are the same ones set on the request, so the signature
                // covers exactly what is sent.
                val signParams = TreeMap<String, String>().apply {
                    put("appid", request.appId)
                    put("noncestr", request.nonceStr)
                    put("package", request.packageValue)
                    put("partnerid", request.partnerId)
                    put("prepayid", request.prepayId)
                    put("timestamp", request.timeStamp)
                }

                // On a signing error the failure is reported and the method returns at once. This
                // skips the final check, so failure is reported only once.
                try {
                    request.sign = WXPayUtil.generateSignature(
                        signParams,
                        wechatPaymentKey,
                        WXPayConstants.SignType.HMACSHA256
                    )


                } catch (e: Exception) {
                    e.printStackTrace()
                    callOnPurchaseFailBack(mOnWXPayListener)

                    return
                }

                // checkArgs is only logged and does not stop the request.
                LOG.d("request.checkArgs() : ${request.checkArgs()}")
                // Paying requires the installed WeChat to support at least PAY_SUPPORTED_SDK_INT.
                // Otherwise the request is not sent and failure is reported.
                if (iwxapi.wxAppSupportAPI >= Build.PAY_SUPPORTED_SDK_INT) {
                    // The order id is passed to WXPayEntryActivity only when the URI carried one,
                    // before the request is sent.
                    orderId?.let { WXPayEntryActivity.setOrderId(it) }

                    // A true result only means the request was dispatched. The payment outcome
                    // arrives later through mIWXAPIPayHandler.
                    if (iwxapi.sendReq(request)) {
                        support = true
                    }
                }
            }
        }

        // Covers three cases: WeChat is not installed, its API level is too low, or sendReq
        // returned false.
        if (!support) callOnPurchaseFailBack(mOnWXPayListener)
    }
}
