/*
 * Turns network responses and other modules' results into listener answers, property writes or log
 * lines. Each response callback first maps transport and server failures to a failing ResultAPI,
 * and otherwise to success. It passes its data on only on success, and null on failure. Some
 * outcomes are persisted through Property with writeProperties: the offerwall state and the
 * companion-sent flag. Every engagement handler ends in endAndResume, which reports the end of the
 * current event and then lets PromotionImpl.handleEvents take the next queued one.
 */
package com.galvivo.promotion

import android.graphics.Bitmap
import android.view.View
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.IAPV4
import com.galvivo.Promotion
import com.galvivo.Promotion.EngagementEventType
import com.galvivo.Promotion.PromotionViewResultType
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.promotion.PromotionNetwork.WebViewInfo
import com.galvivo.userengagement.UserEngagementCoupon
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import com.prilerex.hiveprotocol.promotionv2.Banner
import com.prilerex.hiveprotocol.promotionv2.Cpi
import com.prilerex.hiveprotocol.promotionv2.Init
import com.prilerex.hiveprotocol.promotionv2.MoreGamesClick
import com.prilerex.hiveprotocol.promotionv2.ReviewClick
import com.prilerex.hiveprotocol.promotionv2.UaUser
import com.prilerex.hiveprotocol.promotionv2.VideoClose
import com.prilerex.hiveprotocol.promotionv2.VideoEnd
import org.json.JSONObject
import java.util.Calendar

/*
 * The callbacks PromotionImpl hands to PromotionNetwork and to the other areas' APIs, by the names
 * PromotionImpl calls them. The larger ones (showing views, review, exit) are the classes beside
 * this file.
 */

/** The failure every response callback reports first: transport, then the server's result_code. */
private fun Init.failure(): ResultAPI? = when {
    // A transport failure is checked first. The server's result message is passed on only when a
    // response was received.
    response.result.isFailure -> ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError)
    response.isFailure -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionServerResponseError, response.resultMessage)
    else -> null
}

/** Offerwall init at setup: keeps the offerwall's state for getOfferwallState. */
internal val initializeOfferwallCallback: (Init, Int, ArrayList<WebViewInfo>) -> Unit = { init, _, webViewInfos ->
    if (init.failure() == null && webViewInfos.isNotEmpty()) {
        // Only the first entry's state is stored, as a string. An empty list or a failure leaves
        // the previously stored state unchanged.
        Property.INSTANCE.setValue(PromotionKeys.OFFERWALL_STATE, webViewInfos[0].state.toString())
        Property.INSTANCE.writeProperties()
    } else {
        LoggerImpl.w(Promotion.TAG, "[initialize] offerwall state not received: ${init.response}")
    }
}

/**
 * This only logs the outcome; the started and cancelled events are ignored.
 */
internal fun preDownloadBannerImageCallback(): ImageLoadingListener = object : ImageLoadingListener {
    override fun onLoadingStarted(imageUri: String?, view: View?) {}

    override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
        LoggerImpl.w(Promotion.TAG, "[preDownloadBannerImage] failed : $imageUri")
    }

    override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
        LoggerImpl.d(Promotion.TAG, "[preDownloadBannerImage] done : $imageUri")
    }

    override fun onLoadingCancelled(imageUri: String?, view: View?) {}
}

/** showNativeReview has no caller listener: the outcome is only logged. */
internal fun showNativeReviewCallback(): Promotion.PromotionViewListener = object : Promotion.PromotionViewListener {
    override fun onPromotionView(result: ResultAPI, promotionEventType: PromotionViewResultType) {
        LoggerImpl.i(Promotion.TAG, "[showNativeReview] $promotionEventType : $result")
    }
}

/**
 * These fire-and-forget reports only log the server's answer; nobody else receives it.
 */
internal val logReviewCallback: (ReviewClick) -> Unit = { LoggerImpl.d(Promotion.TAG, "[reviewClick] ${it.response}") }
internal val logExitCallback: (MoreGamesClick) -> Unit = { LoggerImpl.d(Promotion.TAG, "[moreGamesClick] ${it.response}") }
internal val logVideoEndCallback: (VideoEnd) -> Unit = { LoggerImpl.d(Promotion.TAG, "[videoEnd] ${it.response}") }
internal val logVideoCloseCallback: (VideoClose) -> Unit = { LoggerImpl.d(Promotion.TAG, "[videoClose] ${it.response}") }

/** Each web view entry as a PromotionViewInfo, with the body the views POST to it. */
private fun toViewInfos(webViewInfos: List<WebViewInfo>): ArrayList<Promotion.PromotionViewInfo> {
    // One post body is built per call and shared by every entry.
    val postString = PromotionNetwork.putPromotionBasePostData(JSONObject()).toString()
    return ArrayList(webViewInfos.map { Promotion.PromotionViewInfo(it, postString) })
}

/**
 * The listener may be null, but the result is logged either way.
 */
internal fun getViewInfoCallback(apiName: String, listener: Promotion.PromotionViewInfoListener?): (Init, Int, ArrayList<WebViewInfo>) -> Unit =
    { init, _, webViewInfos ->
        val failure = init.failure()
        val result = failure ?: ResultAPI()
        LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, result.toString())
        listener?.onReceiveInfo(result, if (failure == null) toViewInfos(webViewInfos) else null)
    }

/**
 * For an outside module that shows the views itself. Unless forced, entries the player turned off
 * for today ("not today", PromotionDialog.memorizeOffAutoParams) are left out, as the dialog does.
 */
internal fun getViewInfoForMercuryModuleCallback(listener: Promotion.PromotionViewInfoListener, isForced: Boolean): (Init, Int, ArrayList<WebViewInfo>) -> Unit =
    { init, _, webViewInfos ->
        val failure = init.failure()
        if (failure != null) {
            // A failure is passed on as it is, without the API log the other callbacks write.
            listener.onReceiveInfo(failure, null)
        } else {
            // Built as PromotionDialog builds the day it compares with the stored record.
            val now = Calendar.getInstance()
            // Calendar.MONTH is zero-based and no field is zero-padded. The key matches only one
            // built the same way, so both sides must keep this format.
            val today = "${now.get(Calendar.YEAR)}${now.get(Calendar.MONTH)}${now.get(Calendar.DAY_OF_MONTH)}"
            // When forced, every entry is returned, including those turned off for today.
            val shown = if (isForced) webViewInfos else webViewInfos.filter { PromotionDialog.getOffAutoParams(it.typeWebView, it.pid) != today }
            listener.onReceiveInfo(ResultAPI(), toViewInfos(shown))
        }
    }

/**
 * On success, only the badges whose views started after their last recorded opening and have not
 * expired are passed on.
 */
internal fun getBadgeInfoCallback(apiName: String, listener: Promotion.PromotionBadgeInfoListener?): (Init, Int, ArrayList<WebViewInfo>) -> Unit =
    { init, _, webViewInfos ->
        val failure = init.failure()
        val result = failure ?: ResultAPI()
        LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, result.toString())
        listener?.onReceiveInfo(result, if (failure == null) PromotionBadgeManager.filterBadges(webViewInfos) else null)
    }

/**
 * The parameter order here (listener first) differs from the sibling callbacks.
 */
internal fun getBannerInfoStringCallback(listener: Promotion.PromotionBannerInfoListener?, apiName: String): (Banner, ArrayList<Promotion.PromotionBanner>) -> Unit =
    { banner, banners ->
        val result = when {
            // Same mapping as Init.failure. The banner list goes out only when the result is a
            // success.
            banner.response.result.isFailure -> ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError)
            banner.response.isFailure -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionServerResponseError, banner.response.resultMessage)
            else -> ResultAPI()
        }
        LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, result.toString())
        listener?.onReceiveInfo(result, if (result.isSuccess) banners else null)
    }

internal fun getAppInvitationDataCallback(apiName: String, listener: Promotion.AppInvitationDataListener): (UaUser, Promotion.AppInvitationData) -> Unit =
    { uaUser, data ->
        val result = when {
            // Same failure mapping for the invitation data, which is passed on only on success.
            uaUser.response.result.isFailure -> ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError)
            uaUser.response.isFailure -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionServerResponseError, uaUser.response.resultMessage)
            else -> ResultAPI()
        }
        LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, result.toString())
        listener.onAppInvitationData(result, if (result.isSuccess) data else null)
    }

/** Shows the share dialog once, however often the post runs. */
internal fun showUAShareCallback(ui: PromotionUAShareDialog): Runnable = Runnable {
    // The flag is set before show, so a later run of the same post does nothing. It is not reset
    // here.
    if (!ui.isShareShowing) {
        ui.isShareShowing = true
        ui.show()
    }
}

/** The companion (acquisition) log goes out once: its success is stored under its own key. */
internal val setAcquisitionAchievedCallback: (Init, Int, ArrayList<WebViewInfo>) -> Unit = { init, _, _ ->
    if (init.failure() == null) {
        // The stored value is the key string itself. Writing it marks the acquisition log as sent.
        Property.INSTANCE.setValue(PromotionKeys.IS_COMPANION_SENDED, PromotionKeys.IS_COMPANION_SENDED)
        Property.INSTANCE.writeProperties()
    } else {
        LoggerImpl.w(Promotion.TAG, "[setAcquisitionAchieved] failed : ${init.response}")
    }
}

/**
 * Running this post resumes the engagement queue.
 */
internal val processURICallback: Runnable = Runnable { PromotionImpl.handleEvents() }

/** The download info is sent once per app version: Cpi answers result_code 0 on success. */
internal val requestDownloadInfoCallback: (Cpi) -> Unit = { cpi ->
    if (!cpi.response.result.isFailure && cpi.response.resultCode == 0) {
        PromotionImpl.saveDownloadInfoVersion()
    } else {
        LoggerImpl.w(Promotion.TAG, "[requestDownloadInfo] failed : ${cpi.response}")
    }
}

/** Ends one engagement event and moves the queue on. */
private fun endAndResume(result: ResultAPI, type: EngagementEventType, param: JSONObject? = null) {
    // The end of the event is reported before the queue moves on, so the next event starts after
    // it.
    PromotionImpl.onEngagementEnd(result, type, param)
    PromotionImpl.handleEvents()
}

/**
 * The companion event ends with the server failure, if any, or with success.
 */
internal val handlePromotionCompanionCallback: (Init, Int, ArrayList<WebViewInfo>) -> Unit = { init, _, _ ->
    endAndResume(init.failure() ?: ResultAPI(), EngagementEventType.COMPANION)
}

internal fun handleIAPCallback(): IAPV4.IAPV4PurchaseListener = IAPV4.IAPV4PurchaseListener { result, receipt ->
    val receiptJson = receipt?.let {
        // Only the receipt's type, product id, Hive receipt and bypass info are forwarded.
        JSONObject().put("type", it.type.toString()).put("marketPid", it.product.marketPid)
            .put("hiveiapReceipt", it.hiveiapReceipt).put("bypassInfo", it.bypassInfo)
    }
    // A null receipt is sent as JSON null under "iapV4Receipt", so the key is always present.
    endAndResume(result, EngagementEventType.IAP_PURCHASE, JSONObject().put("iapV4Receipt", receiptJson ?: JSONObject.NULL))
}

internal fun handleSocialCafeCallback(): SocialHive.ShowHiveDialogListener = object : SocialHive.ShowHiveDialogListener {
    // Cafe and inquiry views report under the same event types whether they come from SocialHive
    // or from AuthV4.
    override fun onShowHiveDialog(result: ResultAPI) = endAndResume(result, EngagementEventType.SOCIAL_CAFE_VIEW)
}

internal fun handleSocialInquiryCallback(): SocialHive.ShowHiveDialogListener = object : SocialHive.ShowHiveDialogListener {
    override fun onShowHiveDialog(result: ResultAPI) = endAndResume(result, EngagementEventType.SOCIAL_INQUIRY_VIEW)
}

internal fun handleSocialCafeV4Callback(): AuthV4.AuthV4ShowCafeListener = object : AuthV4.AuthV4ShowCafeListener {
    override fun onAuthV4ShowCafe(result: ResultAPI) = endAndResume(result, EngagementEventType.SOCIAL_CAFE_VIEW)
}

internal fun handleSocialInquiryV4Callback(): AuthV4.AuthV4ShowInquiryListener = object : AuthV4.AuthV4ShowInquiryListener {
    override fun onAuthV4ShowInquiry(result: ResultAPI) = endAndResume(result, EngagementEventType.SOCIAL_INQUIRY_VIEW)
}

/**
 * Invitation and message sends both end through SocialHive's send listener, but under different
 * event types.
 */
internal fun handleSocialInvitationCallback(): SocialHive.SendMessageListener = object : SocialHive.SendMessageListener {
    override fun onSendMessage(result: ResultAPI) = endAndResume(result, EngagementEventType.SOCIAL_INVITATION_VIEW)
}

internal fun handleSocialMessageCallback(): SocialHive.SendMessageListener = object : SocialHive.SendMessageListener {
    override fun onSendMessage(result: ResultAPI) = endAndResume(result, EngagementEventType.SOCIAL_MESSAGE)
}

/** The view an engagement opened ends when it is closed (or the player goes back). */
private fun endOnClose(type: EngagementEventType): Promotion.PromotionViewListener = object : Promotion.PromotionViewListener {
    override fun onPromotionView(result: ResultAPI, promotionEventType: PromotionViewResultType) {
        // Other view events are ignored, so the queue waits until the view is closed or left with
        // back.
        if (promotionEventType == PromotionViewResultType.CLOSED || promotionEventType == PromotionViewResultType.GOBACK) {
            endAndResume(result, type)
        }
    }
}

internal fun handlePromotionOfferwallCallback(): Promotion.PromotionViewListener = endOnClose(EngagementEventType.OFFERWALL_VIEW)

internal fun handlePromotionViewCallback(): Promotion.PromotionViewListener = endOnClose(EngagementEventType.PROMOTION_VIEW)

/**
 * Only the login result is used; the other callback values are ignored.
 */
internal fun handleAuthCallback(): Auth.AuthLoginListener = Auth.AuthLoginListener { result, _, _ ->
    endAndResume(result, EngagementEventType.AUTH_LOGIN_VIEW)
}

internal fun handleUserEngagementCouponCallback(): UserEngagementCoupon.CouponListener = object : UserEngagementCoupon.CouponListener {
    // The coupon's result data is passed on as the event's parameter and may be null.
    override fun onCouponConsume(result: ResultAPI, resultData: JSONObject?) = endAndResume(result, EngagementEventType.COUPON, resultData)
}
