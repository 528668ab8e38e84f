/*
 * Gives the game static entry points for promotion features and delegates each one to
 * PromotionImpl. Before delegating, every entry point except showNativeReview, getAdditionalInfo
 * and processURI logs its arguments through LoggerImpl.apiCalledLog, and getOfferwallState and
 * setEngagementReady also log their return value. Three of the enums carry the string sent to or
 * read from the server. The data classes are read-only snapshots built from server data (a network
 * web view entry, banner JSON, a UaUser response), and they reach the game through the listener
 * interfaces. The engagement listener is stored on PromotionImpl instead of being passed per call.
 */
package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.promotion.PromotionImpl
import com.galvivo.promotion.PromotionNetwork
import com.prilerex.hiveprotocol.promotionv2.UaUser
import org.json.JSONObject

/**
 * The promotion API a game calls: news, notice and banner views, custom contents, offerwall,
 * review, exit, banner and badge info, invitation data, UA share and engagement (deep links).
 * Each call is a thin pass into PromotionImpl.
 */
object Promotion {

    /**
     * The simple class name, passed as the tag on every log call in this object.
     */
    val TAG = Promotion::class.java.simpleName

    /** The promotion views a game can open with [showPromotion]. */
    enum class PromotionViewType { NEWS, NOTICE, BANNER, BANNERLEGACY }

    /** Custom contents, opened by their content key with [showCustomContents]. */
    enum class PromotionCustomType { SPOT, VIEW, BOARD, DIRECT }

    /** The wire value sent as `type_webview` and read back from each web view entry. */
    enum class PromotionWebviewType(val value: String) {
        /**
         * The wire strings are lowercase, and get compares them exactly.
         */
        OFFERWALL("offerwall"),
        BANNER_DETAIL("banner_detail"),
        NEWS("news"),
        NOTICE("notice"),
        BANNER("banner"),
        SPOT("spot"),
        CUSTOM_VIEW("custom_view"),
        CUSTOM_BOARD("custom_board"),
        DIRECT("direct"),
        ALL("all"),
        COMPANION("companion");

        companion object {
            /**
             * A linear, case-sensitive scan: get("custom_view") gives CUSTOM_VIEW, while
             * get("CUSTOM_VIEW"), an unknown string or null gives null.
             */
            fun get(value: String?): PromotionWebviewType? = values().firstOrNull { it.value == value }
        }
    }

    enum class PromotionViewResultType { OPENED, CLOSED, GOBACK, START_PLAYBACK, FINISH_PLAYBACK, NEED_TO_EXIT }

    enum class PromotionBadgeTarget { NEWS, NOTICE, CUSTOMVIEW, CUSTOMBOARD }

    /**
     * getOfferwallState returns this synchronously, with UNKNOWN as a third state beside enabled
     * and disabled.
     */
    enum class OfferwallState { ENABLED, DISABLED, UNKNOWN }

    /** Sent as `type_camp` by [getBannerInfo]. */
    enum class PromotionCampaignType(val value: String) { EVENT("event"), NOTICE("notice"), CROSS("cross"), ALL("all") }

    /** Sent as `type_banner` by [getBannerInfo]. */
    enum class PromotionBannerType(val value: String) { GREAT("great"), SMALL("small"), ROLLING("rolling") }

    /**
     * Passed to EngagementListener together with an EngagementEventState and an optional JSON
     * parameter.
     */
    enum class EngagementEventType {
        EVENT_TYPE, EVENT, AUTH_LOGIN_VIEW, SOCIAL_CAFE_VIEW, SOCIAL_INQUIRY_VIEW, SOCIAL_INVITATION_VIEW,
        SOCIAL_MESSAGE, OFFERWALL_VIEW, PROMOTION_VIEW, COMPANION, COUPON, IAP_UPDATED, IAP_PROMOTE, IAP_PURCHASE
    }

    enum class EngagementEventState { BEGIN, START, END, FINISH }

    fun interface PromotionViewListener {
        fun onPromotionView(result: ResultAPI, promotionEventType: PromotionViewResultType)
    }

    fun interface PromotionViewInfoListener {
        fun onReceiveInfo(result: ResultAPI, promotionViewInfo: ArrayList<PromotionViewInfo>?)
    }

    fun interface PromotionBadgeInfoListener {
        fun onReceiveInfo(result: ResultAPI, badgeInfoList: ArrayList<PromotionBadgeInfo>?)
    }

    fun interface PromotionBannerInfoListener {
        fun onReceiveInfo(result: ResultAPI, bannerInfoList: ArrayList<PromotionBanner>?)
    }

    fun interface AppInvitationDataListener {
        fun onAppInvitationData(result: ResultAPI, appInvitationData: AppInvitationData?)
    }

    fun interface PromotionShareListener {
        fun onPromotionShare(result: ResultAPI)
    }

    fun interface EngagementListener {
        fun onEngagement(result: ResultAPI, engagementEventType: EngagementEventType, engagementState: EngagementEventState, param: JSONObject?)
    }

    /** What a web view would show: its address and the body to POST to it. */
    class PromotionViewInfo(
        val url: String,
        val postString: String,
        val typeWebView: String,
        val contentKey: String,
        val pid: Int
    ) {
        /**
         * Copies url, typeWebView, contentKey and pid from the network entry and pairs them with a
         * POST body built elsewhere. Because it is internal, only this module can build an
         * instance from PromotionNetwork types.
         */
        internal constructor(info: PromotionNetwork.WebViewInfo, postString: String) :
            this(info.url, postString, info.typeWebView, info.contentKey, info.pid)

        /**
         * Leaves postString out of the text.
         */
        override fun toString() = "PromotionViewInfo(url=$url, typeWebView=$typeWebView, contentKey=$contentKey, pid=$pid)"
    }

    /** A badge to show on the game's entry to a view: its target, content key and badge type. */
    class PromotionBadgeInfo(val target: PromotionBadgeTarget, val contentsKey: String, val badgeType: String) {
        override fun toString() = "PromotionBadgeInfo(target=$target, contentsKey=$contentsKey, badgeType=$badgeType)"
    }

    /** One banner of the server's `banner` list. */
    class PromotionBanner(json: JSONObject) {
        /**
         * Every field uses optInt or optString, so a missing key yields 0 or an empty string, and
         * construction does not throw for absent keys.
         */
        val pid: Int = json.optInt("pid")
        val imageUrl: String = json.optString("image")
        val linkUrl: String = json.optString("link")
        val typeLink: String = json.optString("type_link")
        /**
         * The dates stay as the server's strings and are not parsed or checked.
         */
        val displayStartDate: String = json.optString("start_date")
        val displayEndDate: String = json.optString("end_date")
        val typeBanner: String = json.optString("type_banner")
        val typeCamp: String = json.optString("type_camp")

        /**
         * Omits typeLink and the display dates.
         */
        override fun toString() = "PromotionBanner(pid=$pid, imageUrl=$imageUrl, linkUrl=$linkUrl, typeBanner=$typeBanner, typeCamp=$typeCamp)"
    }

    /** The player's invitation data, e.g. to pass on to [showUAShare]. */
    class AppInvitationData(uaUser: UaUser) {
        /**
         * All three strings are read from uaUser.response once, at construction.
         */
        val inviteMessage: String = uaUser.response.inviteMessage
        val inviteLink: String = uaUser.response.inviteLink
        val qrcode: String = uaUser.response.qrcode

        /**
         * Leaves qrcode out of the text.
         */
        override fun toString() = "AppInvitationData(inviteMessage=$inviteMessage, inviteLink=$inviteLink)"
    }

    /**
     * Logs the arguments before forwarding, as most entry points here do; a null listener is
     * passed on as it is.
     */
    @JvmStatic
    fun showPromotion(promotionViewType: PromotionViewType, isForced: Boolean, listener: PromotionViewListener?) {
        LoggerImpl.apiCalledLog(TAG, "promotionViewType = $promotionViewType, isForced = $isForced")
        PromotionImpl.showPromotion(promotionViewType, isForced, listener)
    }

    @JvmStatic
    fun showCustomContents(promotionCustomType: PromotionCustomType, contentsKey: String?, listener: PromotionViewListener?) {
        LoggerImpl.apiCalledLog(TAG, "promotionCustomType = $promotionCustomType, contentsKey = $contentsKey")
        PromotionImpl.showCustomContents(promotionCustomType, contentsKey, listener)
    }

    @JvmStatic
    fun showOfferwall(listener: PromotionViewListener?) {
        LoggerImpl.apiCalledLog(TAG, "")
        PromotionImpl.showOfferwall(listener)
    }

    /**
     * Reads PromotionImpl.offerwallState and logs the value with apiReturnLog before returning it.
     */
    @JvmStatic
    fun getOfferwallState(): OfferwallState {
        LoggerImpl.apiCalledLog(TAG, "")
        return PromotionImpl.offerwallState.also { LoggerImpl.apiReturnLog(TAG, it.toString()) }
    }

    @JvmStatic
    fun showReview(listener: PromotionViewListener?) {
        LoggerImpl.apiCalledLog(TAG, "")
        PromotionImpl.showReview(listener)
    }

    /**
     * Forwards without logging, like getAdditionalInfo and processURI.
     */
    @JvmStatic
    fun showNativeReview() = PromotionImpl.showNativeReview()

    @JvmStatic
    fun showExit(listener: PromotionViewListener?) {
        LoggerImpl.apiCalledLog(TAG, "")
        PromotionImpl.showExit(listener)
    }

    /**
     * Unlike showCustomContents, this call requires a non-null contentsKey.
     */
    @JvmStatic
    fun getViewInfo(promotionCustomType: PromotionCustomType, contentsKey: String, listener: PromotionViewInfoListener?) {
        LoggerImpl.apiCalledLog(TAG, "promotionCustomType = $promotionCustomType, contentsKey = $contentsKey")
        PromotionImpl.getViewInfo(promotionCustomType, contentsKey, listener)
    }

    @JvmStatic
    fun getBadgeInfo(listener: PromotionBadgeInfoListener?) {
        LoggerImpl.apiCalledLog(TAG, "")
        PromotionImpl.getBadgeInfo(listener)
    }

    @JvmStatic
    fun getBannerInfo(campaignType: PromotionCampaignType, bannerType: PromotionBannerType, listener: PromotionBannerInfoListener?) {
        LoggerImpl.apiCalledLog(TAG, "campaignType = $campaignType, bannerType = $bannerType")
        PromotionImpl.getBannerInfo(campaignType, bannerType, listener)
    }

    /**
     * A string overload that routes to getBannerInfoString, for callers that pass raw values such
     * as "event" and "great" instead of the enums. This method does not check the strings against
     * the enum values.
     */
    @JvmStatic
    fun getBannerInfo(campaignType: String, bannerType: String, listener: PromotionBannerInfoListener?) {
        LoggerImpl.apiCalledLog(TAG, "campaignType = $campaignType, bannerType = $bannerType")
        PromotionImpl.getBannerInfoString(campaignType, bannerType, listener)
    }

    @JvmStatic
    fun getAppInvitationData(listener: AppInvitationDataListener?) {
        LoggerImpl.apiCalledLog(TAG, "")
        PromotionImpl.getAppInvitationData(listener)
    }

    /**
     * The listener is non-null here, unlike in the other promotion calls.
     */
    @JvmStatic
    fun showUAShare(inviteMessage: String, inviteLink: String, listener: PromotionShareListener) {
        LoggerImpl.apiCalledLog(TAG, "inviteMessage = $inviteMessage, inviteLink = $inviteLink")
        PromotionImpl.showUAShare(inviteMessage, inviteLink, listener)
    }

    /**
     * The whole additionalInfo string is written to the log as the message.
     */
    @JvmStatic
    fun setAdditionalInfo(additionalInfo: String) {
        LoggerImpl.apiCalledLog(TAG, additionalInfo)
        PromotionImpl.setAdditionalInfo(additionalInfo)
    }

    @JvmStatic
    fun getAdditionalInfo(): String = PromotionImpl.additionalInfo

    /**
     * Assigns the listener straight to PromotionImpl; passing null replaces any previous listener
     * with none.
     */
    @JvmStatic
    fun setEngagementListener(listener: EngagementListener?) {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")
        PromotionImpl.engagementListener = listener
    }

    /**
     * Returns its ResultAPI directly instead of through a listener, and logs it before returning.
     */
    @JvmStatic
    fun setEngagementReady(isReady: Boolean): ResultAPI {
        LoggerImpl.apiCalledLog(TAG, "isReady = $isReady")
        return PromotionImpl.setEngagementReady(isReady).also { LoggerImpl.apiReturnLog(TAG, it.toString()) }
    }

    /** Queues a deep link (interwork or game URI); true when it was valid and queued. */
    @JvmStatic
    fun processURI(uri: String): Boolean = PromotionImpl.processURI(uri)
}
