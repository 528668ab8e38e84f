/*
 * Runs the promotion and user-engagement features as one process-wide object. Most show and info
 * calls first check that Auth or AuthV4 setup is done, then ask PromotionNetwork for content and
 * pass the reply to a callback object. DIRECT custom content is the exception: it opens a
 * PromotionDialog inside a HiveUiActivity with no request. Engagement links validated by
 * processURI are queued in userEngagementEvents and drained one at a time by handleEvents, which
 * routes hive links through handleInterwork to the auth, social, promotion, coupon and IAP
 * handlers and reports progress to engagementListener. Draining needs both setLoggedIn(true) and a
 * successful setEngagementReady(true), and video results return through onActivityResult.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCheck
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.Auth
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.Promotion
import com.galvivo.Promotion.AppInvitationDataListener
import com.galvivo.Promotion.EngagementEventState
import com.galvivo.Promotion.EngagementEventType
import com.galvivo.Promotion.EngagementListener
import com.galvivo.Promotion.PromotionBadgeInfoListener
import com.galvivo.Promotion.PromotionBadgeTarget
import com.galvivo.Promotion.PromotionBannerInfoListener
import com.galvivo.Promotion.PromotionBannerType
import com.galvivo.Promotion.PromotionCampaignType
import com.galvivo.Promotion.PromotionCustomType
import com.galvivo.Promotion.PromotionShareListener
import com.galvivo.Promotion.PromotionViewInfoListener
import com.galvivo.Promotion.PromotionViewListener
import com.galvivo.Promotion.PromotionViewResultType
import com.galvivo.Promotion.PromotionViewType
import com.galvivo.Promotion.PromotionWebviewType
import com.galvivo.Promotion.TAG
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.social.SocialHiveImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.userengagement.UserEngagementCoupon
import com.galvivo.userengagement.UserEngagementEvent
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import kotlin.jvm.JvmStatic
import kotlin.math.absoluteValue
import org.json.JSONException
import org.json.JSONObject

/**
 * All state lives in object fields, so every caller shares one event queue, one pair of dialog
 * slots and one set of flags.
 */
object PromotionImpl {
    /**
     * Set only by setLoggedIn. While it is false, setAcquisitionAchieved returns early,
     * setEngagementReady(true) fails with UserEngagementNotLogined and handleEvents dequeues
     * nothing.
     */
    private var isLoggedIn: Boolean = false
    /**
     * True between the BEGIN and FINISH notifications of one drain, so BEGIN is sent once per
     * batch rather than once per event, and FINISH is sent only when a BEGIN went out.
     */
    private var isRunningHandleEvent: Boolean = false
    /**
     * Set true only by setEngagementReady(true) once login and a listener are in place. It is
     * cleared by setEngagementReady(false), by logout through setLoggedIn(false), and by an IAP
     * purchase link without marketpid, which stops the queue until readiness is set again.
     */
    private var isReadyToProcess: Boolean = false
    /**
     * Pending engagement events. processURI puts priority schemes at index 0 and others at the
     * end, and handleEvents always takes index 0.
     */
    private val userEngagementEvents = ArrayList<UserEngagementEvent>()
    /**
     * Dialog of the current promotion view. The DIRECT path sets it in the hosting activity's
     * onCreate and nulls it on close, and onActivityResult reads the playback listener from it.
     */
    internal var mPromotionDialog: PromotionDialog? = null
    internal var mPromotionDialogOfferwall: PromotionDialog? = null
    /**
     * Listener of the current dialog. Non-null means the dialog has not yet reported closing,
     * which is how onDestroy and a PROMOTIONSHOW link tell that a dialog still needs closing.
     */
    internal var mPromotionDialogListener: PromotionDialog.PromotionDialogListener? = null
    internal var mPromotionDialogOfferwallListener: PromotionDialog.PromotionDialogListener? = null
    /**
     * Receives every engagement notification. When it is null, events are still dequeued and
     * handled but nothing is reported, and setEngagementReady(true) refuses to start.
     */
    var engagementListener: EngagementListener? = null
    /**
     * Guards the DIRECT path against a second launch: set before the activity starts and cleared
     * in either needDialogClosed.
     */
    internal var mShowing: Boolean = false
    internal var mShowingOfferwall: Boolean = false
    // Read on the request callback's thread, cleared on the main thread when the popup closes.
    @Volatile internal var mShowingReview: Boolean = false
    internal var mShowingExit: Boolean = false
    /**
     * Request code for the video activity. String.hashCode is fixed by the language, so the code
     * is the same on every run and onActivityResult can match it; absoluteValue turns a negative
     * hash positive.
     */
    val YOUTUBE_VIDEO_PLAY_REQUEST = "YOUTUBE_VIDEO_PLAY_REQUEST".hashCode().absoluteValue

    /**
     * Issues two forced requests back to back, one for the offerwall webview type and one for
     * banner detail, without either waiting on the other. The second reply goes to
     * PromotionInitializeHandler.
     */
    fun initialize() {
        LoggerImpl.getCallMethodName(2)
        PromotionNetwork.init(
            null,
            PromotionWebviewType.OFFERWALL,
            true,
            null,
            initializeOfferwallCallback
        )
        PromotionNetwork.init(
            null,
            PromotionWebviewType.BANNER_DETAIL,
            true,
            null,
            PromotionInitializeHandler
        )
    }

    /**
     * Loads the image through Universal Image Loader without a target view, so it lands in
     * whatever caches options enable and a later banner display can reuse it. An empty url is
     * skipped rather than passed to the loader.
     */
    internal fun preDownloadBannerImage(url: String, options: DisplayImageOptions) {
        if (!url.isEmpty()) {
            val imageLoader = ImageLoader.getInstance()
            imageLoader.loadImage(url, options, preDownloadBannerImageCallback())
        }
    }

    /**
     * Re-lays out whichever of the two dialogs is currently showing; a null or hidden dialog is
     * left alone.
     */
    fun resizePromotionView() {
        mPromotionDialog?.apply {
            if (this.isShowing) {
                this.resizeLayout()
            }
        }

        mPromotionDialogOfferwall?.apply {
            if (this.isShowing) {
                this.resizeLayout()
            }
        }
    }

    /**
     * Maps the view type to a webview type and requests it, and PromotionImplShowPromotion
     * receives the reply. Only NEWS and NOTICE keep the caller's isForced in _isForced and record
     * a badge content request. BANNER and BANNERLEGACY give the callback false while the network
     * request still gets the caller's isForced: BANNERLEGACY with isForced true requests BANNER
     * forced but hands false to the callback.
     */
    @JvmStatic
    fun showPromotion(
        promotionViewType: PromotionViewType,
        isForced: Boolean,
        listener: PromotionViewListener?
    ) {
        // The public caller's method name, used to tag the callback logs.
        val apiName = LoggerImpl.getCallMethodName(2)

        when {
            // Either auth generation counts as set up. Without setup the listener gets
            // NEED_INITIALIZE with CLOSED and no request is made; the other entry points use the
            // same check.
            !(AuthImpl.isInitialize() || AuthV4Impl.isSetup) -> {
                listener?.onPromotionView(
                        ResultAPI(
                                ResultAPI.NEED_INITIALIZE,
                                ResultAPI.Code.PromotionNotInitialized,
                                ""
                        ), PromotionViewResultType.CLOSED)
                return
            }
        }

        // These starting values are overwritten by every branch of the when below.
        var type = PromotionWebviewType.BANNER_DETAIL
        var _isForced = false
        when (promotionViewType) {
            PromotionViewType.NEWS -> {
                type = PromotionWebviewType.NEWS
                _isForced = isForced
                PromotionBadgeManager.memorizeContentsRequest(PromotionBadgeTarget.NEWS, null)
            }
            PromotionViewType.NOTICE -> {
                type = PromotionWebviewType.NOTICE
                _isForced = isForced
                PromotionBadgeManager.memorizeContentsRequest(PromotionBadgeTarget.NOTICE, null)
            }
            PromotionViewType.BANNER -> {
                type = PromotionWebviewType.BANNER_DETAIL
                _isForced = false
            }
            PromotionViewType.BANNERLEGACY -> {
                type = PromotionWebviewType.BANNER
                _isForced = false
            }
        }

        PromotionNetwork.init(
                null,
                type,
                isForced,
                null,
                PromotionImplShowPromotion(
                        apiName,
                        listener,
                        promotionViewType,
                        _isForced,
                        type
                )
        )
        // Logged as soon as the request is issued, before any reply, so it is sent even if the
        // view later fails to open.
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.PROMOTION_BANNER)
    }

    /**
     * DIRECT builds a fullscreen dialog locally from a fixed endpoint url. SPOT, VIEW and BOARD go
     * to PromotionNetwork.init with the key, forced, and reach the listener through
     * PromotionCustomContentsCallback.
     */
    @JvmStatic
    fun showCustomContents(
            promotionCustomType: PromotionCustomType,
            content_key: String?,
            listener: PromotionViewListener?
    ) {
        val apiName = LoggerImpl.getCallMethodName(2)

        when {
            !(AuthImpl.isInitialize() || AuthV4Impl.isSetup) -> {
                listener?.onPromotionView(
                        ResultAPI(
                                ResultAPI.NEED_INITIALIZE,
                                ResultAPI.Code.PromotionNotInitialized,
                                ""
                        ), PromotionViewResultType.CLOSED)
                return
            }
        }

        // A null or blank key is only logged; the listener is not called, so the caller hears
        // nothing back.
        if (content_key.isNullOrBlank()) {
            LoggerImpl.w(TAG, "[Promotion::showCustomContents] request failed : content_key is empty")
            return
        }

        // VIEW and BOARD also record a badge content request for this key; SPOT and DIRECT do not.
        // type is read only on the non-DIRECT branch.
        var type: PromotionWebviewType? = null
        when (promotionCustomType) {
            PromotionCustomType.SPOT -> type = PromotionWebviewType.SPOT
            PromotionCustomType.VIEW -> {
                type = PromotionWebviewType.CUSTOM_VIEW
                PromotionBadgeManager.memorizeContentsRequest(
                    PromotionBadgeTarget.CUSTOMVIEW,
                    content_key
                )
            }
            PromotionCustomType.BOARD -> {
                type = PromotionWebviewType.CUSTOM_BOARD
                PromotionBadgeManager.memorizeContentsRequest(
                    PromotionBadgeTarget.CUSTOMBOARD,
                    content_key
                )
            }
            PromotionCustomType.DIRECT -> type = PromotionWebviewType.DIRECT
        }

        // Only DIRECT checks mShowing here; the other custom types are requested regardless.
        if (promotionCustomType == PromotionCustomType.DIRECT) {
            if (mShowing) {
                listener?.onPromotionView(
                    ResultAPI(
                        ResultAPI.IN_PROGRESS,
                        ResultAPI.Code.PromotionAlreadyShowing,
                        "API Call Duplicated : $apiName"
                    ), PromotionViewResultType.CLOSED)
                return
            }

            // The single WebViewInfo the dialog needs, built without a server round trip: the
            // direct endpoint url, the key and the fullscreen style.
            val obj = JSONObject().apply {
                put("url", UrlManager.PromotionV2.direct)
                put("type_webview", "direct")
                put("content_key", content_key)
                put("style", "fullscreen")
            }
            val webViewInfoList = arrayListOf(PromotionNetwork.WebViewInfo(obj))

            // Set before the launch so that a second DIRECT call arriving while the activity is
            // still starting is rejected with PromotionAlreadyShowing.
            mShowing = true
            val uiLaunchIntent = Intent().apply {
                putExtra(HiveUiActivity.IS_HIVE_UI_NOT_CLEAR_BACKGROUND, true)
            }

            // The dialog lives inside a HiveUiActivity started from the most recent activity. The
            // lifecycle object below creates the dialog in onCreate and tears it down in
            // onDestroy.
            HiveUiActivity.launch(HiveActivity.recentActivity,
                    uiLaunchIntent,
                    object : OnActivityLifecycle() {
                        // Kept so onDestroy can dismiss the dialog; onCreate assigns it
                        // unconditionally, before onDestroy runs.
                        lateinit var dialog: PromotionDialog
                        override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                            super.onCreate(activity, savedInstanceState)

                            PromotionDialog(activity).also {
                                mPromotionDialog = it
                                dialog = it
                            }.also {
                                // Both needDialogClosed variants clean up in the same order:
                                // dismiss, drop the listener, clear mShowing, report, then null
                                // the dialog and finish the activity. The listener must be dropped
                                // before finish because onDestroy calls needDialogClosed again
                                // whenever the listener is still set.
                                mPromotionDialogListener = object : PromotionDialog.PromotionDialogListener {
                                    // The scheme argument is not passed on. This variant reports
                                    // GOBACK and the other reports CLOSED.
                                    override fun needDialogClosed(result: ResultAPI, scheme: String) {
                                        // If mPromotionDialog is already null, no cleanup or
                                        // report happens here, but the activity is still finished.
                                        mPromotionDialog?.apply {
                                            this.dismissMercury()
                                            mPromotionDialogListener = null
                                            mShowing = false

                                            LoggerImpl.apiCallbackLog(TAG, apiName, result.toString())
                                            listener?.onPromotionView(result, PromotionViewResultType.GOBACK)
                                        }

                                        mPromotionDialog = null
                                        activity.finish()
                                    }

                                    override fun needDialogClosed(result: ResultAPI) {
                                        mPromotionDialog?.apply {
                                            this.dismissMercury()
                                            mPromotionDialogListener = null
                                            mShowing = false

                                            LoggerImpl.apiCallbackLog(TAG, apiName, result.toString())
                                            listener?.onPromotionView(result, PromotionViewResultType.CLOSED)
                                        }

                                        mPromotionDialog = null
                                        activity.finish()
                                    }

                                    // Reports OPENED with a default ResultAPI once the dialog
                                    // signals that it is shown.
                                    override fun onDialogShow() {
                                        val resultApi = ResultAPI()
                                        LoggerImpl.apiCallbackLog(TAG, apiName, resultApi.toString())
                                        listener?.onPromotionView(resultApi, PromotionViewResultType.OPENED)
                                    }

                                    override fun onPlaybackStart(result: ResultAPI) {
                                        listener?.onPromotionView(result, PromotionViewResultType.START_PLAYBACK)
                                    }

                                    // Also finishes the hosting activity without clearing the
                                    // listener, so onDestroy then reports CLOSED and clears
                                    // mShowing through needDialogClosed.
                                    override fun onPlaybackFinish(result: ResultAPI) {
                                        listener?.onPromotionView(result, PromotionViewResultType.FINISH_PLAYBACK)
                                        activity.finish()
                                    }
                                }
                            }.show(webViewInfoList, true, mPromotionDialogListener!!)
                        }

                        // Covers the activity going away while the dialog has not closed itself.
                        // The listener is still set in that case, so the caller gets CLOSED and
                        // mShowing is cleared. isCalledFinish decides whether the dialog still
                        // needs an explicit dismiss.
                        override fun onDestroy(activity: Activity) {
                            mPromotionDialogListener?.apply {
                                this.needDialogClosed(ResultAPI())
                            }

                            if (!isCalledFinish) {
                                dialog.dismiss()
                            }
                            super.onDestroy(activity)
                        }

                        // Video results arrive at the hosting activity and are forwarded to this
                        // object's onActivityResult.
                        override fun onActivityResult(
                                activity: Activity,
                                requestCode: Int,
                                resultCode: Int,
                                data: Intent?
                        ) {
                            this@PromotionImpl.onActivityResult(activity, requestCode, resultCode, data)
                        }
                    })

        } else {
            // Non-DIRECT types are always requested forced, with the content key attached.
            PromotionNetwork.init(
                content_key,
                type,
                true,
                null,
                PromotionCustomContentsCallback(apiName, listener)
            )
        }
    }

    /**
     * Makes a forced OFFERWALL request whose reply goes to PromotionImplShowOfferwall; no
     * duplicate check is made here.
     */
    @JvmStatic
    fun showOfferwall(listener: PromotionViewListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)

        when {
            !(AuthImpl.isInitialize() || AuthV4Impl.isSetup) -> {
                listener?.onPromotionView(
                        ResultAPI(
                                ResultAPI.NEED_INITIALIZE,
                                ResultAPI.Code.PromotionNotInitialized,
                                ""
                        ), PromotionViewResultType.CLOSED)
                return
            }
        }

        PromotionNetwork.init(
            null,
            PromotionWebviewType.OFFERWALL,
            true,
            null,
            PromotionImplShowOfferwall(apiName, listener)
        )
    }

    /**
     * After the setup check, requests review data; ShowReviewCallback handles the reply and the
     * listener.
     */
    @JvmStatic
    fun showReview(listener: PromotionViewListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)

        when {
            !(AuthImpl.isInitialize() || AuthV4Impl.isSetup) -> {
                listener?.onPromotionView(
                        ResultAPI(
                                ResultAPI.NEED_INITIALIZE,
                                ResultAPI.Code.PromotionNotInitialized,
                                ""
                        ), PromotionViewResultType.CLOSED)
                return
            }
        }

        PromotionNetwork.review(ShowReviewCallback(apiName, listener))
    }


    /**
     * Runs showReview with an internally built callback, so there is no caller listener and a
     * setup failure reaches only that callback.
     */
    fun showNativeReview() {
        LoggerImpl.apiCalledLog(TAG, "")

        showReview(
            showNativeReviewCallback()
        )

    }

    /**
     * Sends the user's choice from the review popup; the reply goes to logReviewCallback.
     */
    internal fun logReview(userSelected: String) {
        PromotionNetwork.reviewClick(userSelected, logReviewCallback)
    }

    /**
     * Requests the more-games data for the exit popup. Unlike the other show calls, it makes no
     * setup check first.
     */
    @JvmStatic
    fun showExit(listener: PromotionViewListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)

        PromotionNetwork.moreGames(PromotionExitCallback(apiName, listener))
    }

    internal fun logExit(userSelected: String) {
        PromotionNetwork.moreGamesClick(userSelected, logExitCallback)
    }

    /**
     * Reports a fully played video for pid; called from onActivityResult.
     */
    private fun logVideoEnd(pid: Int) {
        PromotionNetwork.videoEnd(pid, logVideoEndCallback)
    }

    /**
     * Reports an interrupted video with how it ended ("button" or "forced"), an error text and the
     * seconds played.
     */
    private fun logVideoClose(pid: Int, type: String, errorMessage: String, runtime: Int) {
        PromotionNetwork.videoClose(pid, type, errorMessage, runtime, logVideoCloseCallback)
    }

    /**
     * Read fresh from Property on each access. "1" gives ENABLED, "0" gives DISABLED, and any
     * other value, including a missing one, gives UNKNOWN.
     */
    val offerwallState: Promotion.OfferwallState
        get() {
            var state = Property.INSTANCE.getValue(PromotionKeys.OFFERWALL_STATE) ?: ""
            return when (state) {
                "1" -> Promotion.OfferwallState.ENABLED
                "0" -> Promotion.OfferwallState.DISABLED
                else -> Promotion.OfferwallState.UNKNOWN
            }
        }

    /**
     * Uses the same type mapping as showCustomContents but only fetches info. There is no dialog,
     * no DIRECT special case and no badge request, and the key is not checked for blank here.
     */
    fun getViewInfo(
            promotionCustomType: PromotionCustomType,
            content_key: String,
            listener: PromotionViewInfoListener?
    ) {
        val apiName = LoggerImpl.getCallMethodName(2)

        if (!(AuthImpl.isInitialize() || AuthV4Impl.isSetup)) {
            if (listener != null) {
                listener.onReceiveInfo(
                        ResultAPI(
                                ResultAPI.NEED_INITIALIZE,
                                ResultAPI.Code.PromotionNotInitialized,
                                ""
                        ), null)
            }
            return
        }

        var type: PromotionWebviewType? = null
        when (promotionCustomType) {
            PromotionCustomType.SPOT -> type = PromotionWebviewType.SPOT
            PromotionCustomType.VIEW -> type = PromotionWebviewType.CUSTOM_VIEW
            PromotionCustomType.BOARD -> type = PromotionWebviewType.CUSTOM_BOARD
            PromotionCustomType.DIRECT -> type = PromotionWebviewType.DIRECT
        }
        PromotionNetwork.init(
            content_key,
            type,
            true,
            null,
            getViewInfoCallback(apiName, listener)
        )
    }

    /**
     * Info-only counterpart of showPromotion, with the same type mapping and badge requests for
     * NEWS and NOTICE. isForced goes unchanged to both the request and the callback for every
     * type, and no funnel log is sent.
     */
    fun getViewInfoForMercuryModule(
            promotionViewType: PromotionViewType,
            isForced: Boolean,
            listener: PromotionViewInfoListener
    ) {
        if (!(AuthImpl.isInitialize() || AuthV4Impl.isSetup)) {
            listener.onReceiveInfo(
                    ResultAPI(
                            ResultAPI.NEED_INITIALIZE,
                            ResultAPI.Code.PromotionNotInitialized,
                            ""
                    ), null)
            return
        }

        var type: PromotionWebviewType? = null
        when (promotionViewType) {
            PromotionViewType.NEWS -> {
                type = PromotionWebviewType.NEWS
                PromotionBadgeManager.memorizeContentsRequest(PromotionBadgeTarget.NEWS, null)
            }
            PromotionViewType.NOTICE -> {
                type = PromotionWebviewType.NOTICE
                PromotionBadgeManager.memorizeContentsRequest(PromotionBadgeTarget.NOTICE, null)
            }
            PromotionViewType.BANNER -> type = PromotionWebviewType.BANNER_DETAIL
            PromotionViewType.BANNERLEGACY -> type = PromotionWebviewType.BANNER
        }
        PromotionNetwork.init(
                null,
                type,
                isForced,
                null,
                getViewInfoForMercuryModuleCallback(listener, isForced)
        )
    }

    /**
     * Requests the ALL webview type, forced, and leaves the reply to getBadgeInfoCallback.
     */
    fun getBadgeInfo(listener: PromotionBadgeInfoListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)

        when {
            !(AuthImpl.isInitialize() || AuthV4Impl.isSetup) -> {
                listener?.onReceiveInfo(
                        ResultAPI(
                                ResultAPI.NEED_INITIALIZE,
                                ResultAPI.Code.PromotionNotInitialized,
                                ""
                        ), null)
                return
            }
        }

        PromotionNetwork.init(
                null,
                PromotionWebviewType.ALL,
                true,
                null,
                getBadgeInfoCallback(apiName, listener)
        )
    }

    /**
     * Passes the enums' value strings on, so both entry points share one path.
     */
    fun getBannerInfo(
            campaignType: PromotionCampaignType,
            bannerType: PromotionBannerType,
            listener: PromotionBannerInfoListener?
    ) {
        getBannerInfoString(campaignType.value, bannerType.value, listener)
    }

    /**
     * String form for callers that hold raw campaign and banner type values; they are not
     * validated here.
     */
    fun getBannerInfoString(
            campaignType: String,
            bannerType: String,
            listener: PromotionBannerInfoListener?
    ) {
        val apiName = LoggerImpl.getCallMethodName(2)

        if (!(AuthImpl.isInitialize() || AuthV4Impl.isSetup)) {
            listener?.onReceiveInfo(
                    ResultAPI(
                            ResultAPI.NEED_INITIALIZE,
                            ResultAPI.Code.PromotionNotInitialized,
                            ""
                    ), null)
            return
        }

        PromotionNetwork.banner(
                campaignType,
                bannerType,
                getBannerInfoStringCallback(listener, apiName)
        )
    }

    /**
     * With a null listener nothing is requested and only a warning is logged. The return inside
     * let leaves the whole function, so a setup failure also skips the request.
     */
    fun getAppInvitationData(listener: AppInvitationDataListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)

        listener?.let {
            if (!(AuthImpl.isInitialize() || AuthV4Impl.isSetup)) {
                listener.onAppInvitationData(
                        ResultAPI(
                                ResultAPI.NEED_INITIALIZE,
                                ResultAPI.Code.PromotionNotInitialized,
                                ""
                        ), null)
                return
            }

            PromotionNetwork.uaUser(getAppInvitationDataCallback(apiName, listener))
        }
                ?: LoggerImpl.w(TAG, "getAppInvitationData listener is null")
    }

    /**
     * Builds the share dialog on the calling thread from the most recent activity, then posts
     * showUAShareCallback to the main looper.
     */
    fun showUAShare(inviteMessage: String, inviteLink: String, listener: PromotionShareListener) {
        val ui = PromotionUAShareDialog(
                HiveActivity.recentActivity,
                inviteMessage,
                inviteLink,
                listener
        )

        Handler(Looper.getMainLooper()).post(showUAShareCallback(ui))
    }

    /**
     * Reads through to PromotionNetwork, so the value set here is what handleIAP passes to
     * IAPV4.purchase.
     */
    @JvmStatic
    val additionalInfo: String
        get() = PromotionNetwork.additionalInfo

    fun setAdditionalInfo(additionalInfo: String) {
        PromotionNetwork.additionalInfo = additionalInfo
    }

    /**
     * Skipped before login, and skipped when the stored IS_COMPANION_SENDED value is a String
     * equal to the key's own text, which serves as the sent marker. A missing or different value
     * lets the forced COMPANION request go out; the marker is not written here.
     */
    fun setAcquisitionAchieved() {
        LoggerImpl.getCallMethodName(2)
        if (!isLoggedIn) {
            return
        }
        val isCompanionSended = Property.INSTANCE.getValue(PromotionKeys.IS_COMPANION_SENDED)
        if (isCompanionSended is String && isCompanionSended == PromotionKeys.IS_COMPANION_SENDED) {
            LoggerImpl.i(TAG, "sendCompanion log exist : skip sending..")
            return
        }

        PromotionNetwork.init(
                null,
                PromotionWebviewType.COMPANION,
                true,
                null,
                setAcquisitionAchievedCallback
        )
    }

    /**
     * Logging in resumes draining any queued events, which does nothing unless readiness was
     * already set. Logging out drops readiness, so setEngagementReady(true) is needed again after
     * the next login.
     */
    fun setLoggedIn(bLoggedIn: Boolean) {
        this.isLoggedIn = bLoggedIn
        if (bLoggedIn) {
            handleEvents()
        } else {
            setEngagementReady(false)
        }
    }

    /**
     * Enabling checks in order: already ready, logged in, listener registered. Each failure
     * returns its own code and leaves readiness unchanged. setAcquisitionAchieved runs as soon as
     * login is confirmed, even if the listener check then fails. Disabling always succeeds and
     * sends no FINISH itself; a later handleEvents call sends it if a batch was running.
     */
    fun setEngagementReady(bEnabled: Boolean): ResultAPI {
        if (bEnabled) {
            LoggerImpl.w(TAG, "Try to enable")
            if (isReadyToProcess) {
                LoggerImpl.w(TAG, "Already set enabled")
                return ResultAPI(
                        ResultAPI.Code.UserEngagementAlreadySetReady,
                        "Already set enabled"
                )
            }

            if (isLoggedIn) {
                LoggerImpl.d(TAG, "Logged in OK.")
                setAcquisitionAchieved()
                if (engagementListener != null) {
                    LoggerImpl.d(TAG, "listener registered OK")
                    isReadyToProcess = true
                    // Drains whatever processURI queued while engagement was not ready.
                    handleEvents()
                    LoggerImpl.w(TAG, "set true")
                    return ResultAPI(ResultAPI.Code.Success, "set true")
                } else {
                    LoggerImpl.d(TAG, "listener NOT registered")
                    return ResultAPI(
                            ResultAPI.Code.UserEngagementListenerNotRegistered,
                            "listener NOT registered"
                    )
                }
            } else {
                LoggerImpl.w(TAG, "NOT logged in.")
                return ResultAPI(ResultAPI.Code.UserEngagementNotLogined, "NOT logged in")
            }
        } else {
            LoggerImpl.w(TAG, "Try to disable")
            isReadyToProcess = false
            LoggerImpl.w(TAG, "set false")
            return ResultAPI(ResultAPI.Code.Success, "set false")
        }
    }

    /**
     * Only a link that validates OK is queued. The drain is scheduled on the main thread rather
     * than run here, so the caller gets true before any handling. Any exception while parsing is
     * swallowed and yields false.
     */
    fun processURI(uri: String): Boolean {
        var ret = false
        LoggerImpl.apiCalledLog(TAG, uri)
        try {
            val event = UserEngagementEvent(uri)
            LoggerImpl.w(TAG, event.toJson().toString())

            if (event.validationResult == UserEngagementEvent.ValidationResult.OK) {
                // These schemes jump the queue. With [A, B] queued, an interwork link C gives [C,
                // A, B], while any other scheme gives [A, B, C].
                if (event.scheme == "interwork" ||
                    event.scheme == "httpsrwork" ||
                    event.scheme == "intent"
                ) {
                    userEngagementEvents.add(0, event)
                } else {
                    userEngagementEvents.add(event)
                }
                Android.runOnMainThread(processURICallback)

                ret = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        LoggerImpl.apiReturnLog(TAG, ret.toString())
        return ret
    }

    fun consumeCoupon(couponCode: String, listener: UserEngagementCoupon.CouponListener) {
        UserEngagementCoupon(couponCode, listener).consume()
    }

    /**
     * Sends download info only when isUpdatedDownloadInfo finds a version change;
     * saveDownloadInfoVersion records the version that suppresses later sends.
     */
    fun requestDownloadInfo(authType: String) {
        if (isUpdatedDownloadInfo()) {
            PromotionNetwork.cpi(authType, requestDownloadInfoCallback)
        }
    }

    /**
     * A missing stored value means nothing was recorded, so the result is true. Stored "41" with
     * appVersionCode 42 compares unequal as strings and gives true; stored "42" gives false. An
     * exception during the comparison also ends in true.
     */
    private fun isUpdatedDownloadInfo(): Boolean {
        val downloadInfoVersion =
                Property.INSTANCE.getValue(PromotionKeys.DOWNLOAD_INFO_VERSION) ?: return true
        try {
            return !(downloadInfoVersion == Android.appVersionCode.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return true
    }

    /**
     * Stores the current version code as text, so isUpdatedDownloadInfo returns false until the
     * app version changes. Properties are written out even if reading the version failed.
     */
    internal fun saveDownloadInfoVersion() {
        try {
            val version = Android.appVersionCode
            val value = version.toString()
            Property.INSTANCE.setValue(PromotionKeys.DOWNLOAD_INFO_VERSION, value)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        Property.INSTANCE.writeProperties()
    }

    /**
     * Handles one event per call and recurses after each event that completes synchronously. When
     * a hive link's handler returns true, draining stops here and resumes only when something
     * calls handleEvents again. Each recursion adds a stack frame, so a long run of synchronous
     * events deepens the stack.
     */
    internal fun handleEvents() {
        // Nothing is dequeued unless the queue is ready and the user is logged in. If readiness
        // was withdrawn mid-batch while still logged in, FINISH closes the open batch so the
        // listener sees BEGIN matched by FINISH.
        if (!(isReadyToProcess && isLoggedIn)) {
            if (!isReadyToProcess && isLoggedIn && isRunningHandleEvent) {
                engagementListener?.onEngagement(
                    ResultAPI(),
                    EngagementEventType.EVENT_TYPE,
                    EngagementEventState.FINISH,
                    null
                )
                isRunningHandleEvent = false
            }
            return
        }

        if (0 != userEngagementEvents.size) {

            // BEGIN goes out once, on the first event of a batch.
            if (!isRunningHandleEvent) {
                engagementListener?.onEngagement(
                    ResultAPI(),
                    EngagementEventType.EVENT_TYPE,
                    EngagementEventState.BEGIN,
                    null
                )
                isRunningHandleEvent = true
            }

            LoggerImpl.w(TAG, "[UserEngagementImpl::handleEvents]")
            val event = userEngagementEvents[0]
            // Removed before handling, so an event that fails or is refused is never retried.
            userEngagementEvents.removeAt(0)
            LoggerImpl.w(TAG, "[UserEngagementImpl::handleEvents] Event : " + event.toJson())
            // Host "hive" is an interwork link routed by its path, and host "game" is handed to
            // the game as api plus raw query. Any other host is dropped and draining continues.
            when (event.host) {
                "hive" -> {
                    val path = event.path
                    val hashMapQuery = event.hashMapQuery
                    val strEvent = event.toEventsString()

                    // A null path or an api that its handler refuses falls through to the next
                    // event.
                    if (null != path && handleInterwork(path, hashMapQuery, strEvent)) {
                        return
                    }

                    handleEvents()
                }
                "game" -> {
                    val api = event.path
                    val param = event.query
                    val item = JSONObject()

                    // The game gets the path as api and the query as param in one item, reported
                    // as START and then END at once, with no work in between.
                    put(item, HiveKeys.KEY_api, api)
                    putCheck(item, "param", param)

                    engagementListener?.onEngagement(
                        ResultAPI(),
                        EngagementEventType.EVENT,
                        EngagementEventState.START,
                        item
                    )
                    engagementListener?.onEngagement(
                        ResultAPI(),
                        EngagementEventType.EVENT,
                        EngagementEventState.END,
                        item
                    )

                    handleEvents()
                }
                else -> {
                    LoggerImpl.w(TAG, "[UserEngagementImpl::handleEvents] Unknown host..")
                    handleEvents()
                }
            }

        } else {
            // With the queue empty, FINISH closes the batch if BEGIN was sent.
            if (isRunningHandleEvent) {
                engagementListener?.onEngagement(
                    ResultAPI(),
                    EngagementEventType.EVENT_TYPE,
                    EngagementEventState.FINISH,
                    null
                )
                isRunningHandleEvent = false
            }
        }
    }

    /**
     * Groups interwork apis by the module that handles them; handleInterwork switches on this
     * target.
     */
    enum class InterworkTarget constructor(val value: String) {
        AUTH("/auth"),
        SOCIAL("/social"),
        PROMOTION("/promotion"),
        USERENGAGEMENT("/userengagement"),
        GAME("/game"),
        IAP("/iap");
    }

    /**
     * Each api path paired with the target that handles it. PROMOTIONCOMPANION is the only path
     * with an inner slash.
     */
    enum class InterworkApi constructor(val value: String, val interworkTarget: InterworkTarget) {
        AUTHLOGIN("/authlogin", InterworkTarget.AUTH),
        SOCIALCAFE("/socialcafe", InterworkTarget.SOCIAL),
        SOCIALINQUIRY("/socialinquiry", InterworkTarget.SOCIAL),
        SOCIALINQUERY("/socialinquery", InterworkTarget.SOCIAL), // misspelled variant of SOCIALINQUIRY
        SOCIALMESSAGE("/socialmessage", InterworkTarget.SOCIAL),
        SOCIALINVITATION("/socialinvitation", InterworkTarget.SOCIAL),
        PROMOTIONSHOW("/promotionshow", InterworkTarget.PROMOTION),
        OFFERWALLSHOW("/offerwallshow", InterworkTarget.PROMOTION),
        PROMOTIONOFFERWALL("/promotionofferwall", InterworkTarget.PROMOTION),
        PROMOTIONCOUPON("/promotioncoupon", InterworkTarget.USERENGAGEMENT),
        IAPUPDATED("/iapupdated", InterworkTarget.IAP),
        IAPPURCHASE("/iappurchase", InterworkTarget.IAP),
        IAPPROMOTE("/iappromote", InterworkTarget.IAP),
        PROMOTIONCOMPANION("/promotion/companion", InterworkTarget.PROMOTION);

        companion object {
            /**
             * One map holds two kinds of key, path strings and targets. For targets, later values
             * overwrite earlier ones, so each target maps to its last declared api, such as SOCIAL
             * to SOCIALINVITATION and PROMOTION to PROMOTIONCOMPANION; GAME has no entry.
             */
            private val map = HashMap<Any, InterworkApi>()
            init {
                for (v in values()) {
                    // String and InterworkApi
                    map[v.value] = v
                    // InterworkTarget and InterworkApi
                    map[v.interworkTarget] = v
                }
            }

            /**
             * A key with a leading slash is normalized by deleting every slash and adding one in
             * front, so "/authlogin/" finds AUTHLOGIN. For "/promotion/companion" the normalized
             * "/promotioncompanion" misses, and the key as given is tried next, which matches. A
             * key without a leading slash is looked up as given.
             */
            fun getInterworkApi(key: String): InterworkApi? {
                var k = key
                if (k.startsWith("/")) {
                    k = k.replace("/".toRegex(), "")
                    k = "/$k"
                    val interworkApi = map[k]
                    if (null != interworkApi) {
                        return interworkApi
                    }
                }

                return map[key]
            }

            /**
             * Returns the last declared api of that target, or null for GAME.
             */
            fun getInterworkApi(target: InterworkTarget): InterworkApi? {
                return map[target]
            }
        }
    }

    /**
     * Returns whether the event was taken over; false makes handleEvents move on to the next
     * event. An unknown path returns false at once.
     */
    private fun handleInterwork(api: String, parameter: HashMap<String, String>, event: String): Boolean {
        var handled = false

        var interworkApi = InterworkApi.getInterworkApi(api) ?: return handled
        when (interworkApi.interworkTarget) {
            InterworkTarget.AUTH -> handled = handleAuth(interworkApi, parameter, event)
            InterworkTarget.SOCIAL -> handled = handleSocial(interworkApi, parameter, event)
            InterworkTarget.PROMOTION -> handled = handlePromotion(interworkApi, parameter, event)
            InterworkTarget.USERENGAGEMENT -> handled =
                    handleUserEngagement(interworkApi, parameter, event)
            InterworkTarget.IAP -> handled = handleIAP(interworkApi, parameter, event)
            // No interwork api targets GAME (game links use the host "game" instead).
            InterworkTarget.GAME -> {}
        }

        return handled
    }

    /**
     * Always returns true, so handleEvents stops after it. The UPDATED and PROMOTE branches and a
     * purchase without marketpid call handleEvents themselves, while a started purchase calls
     * nothing further here.
     */
    private fun handleIAP(api: InterworkApi, parameter: HashMap<String, String>, event: String): Boolean {
        // The whole event string becomes the START payload; if it is not valid JSON, an empty
        // object is sent instead. The other handlers build their payload the same way.
        var json = JSONObject()
        try {
            json = JSONObject(event)
        } catch (e: Exception) {
            e.printStackTrace()
        }


        when (api) {
            InterworkApi.IAPUPDATED -> {
                // START carries no payload here, unlike the other IAP events, and END follows
                // immediately.
                onEngagementStart(EngagementEventType.IAP_UPDATED)
                engagementListener?.apply {
                    onEngagementEnd(ResultAPI(), EngagementEventType.IAP_UPDATED, null)
                }
                handleEvents()
            }
            InterworkApi.IAPPROMOTE -> {
                val marketPid = parameter["marketpid"]

                onEngagementStart(EngagementEventType.IAP_PROMOTE, json)
                if (marketPid == null) {
                    onEngagementEnd(
                            ResultAPI(
                                    ResultAPI.Code.UserEngagementEmptyMarketPid,
                                    "marketpid is null"
                            ), EngagementEventType.IAP_PROMOTE, null
                    )
                } else {
                    // Only hands the pid to IAPV4 for a promoted purchase; END is reported
                    // immediately.
                    IAPV4.setPromotePurchaseMarketPid(marketPid)
                    onEngagementEnd(ResultAPI(), EngagementEventType.IAP_PROMOTE, null)
                }
                handleEvents()
            }
            InterworkApi.IAPPURCHASE -> {
                val marketPid = parameter["marketpid"]
                val additionalInfo = this.additionalInfo

                onEngagementStart(EngagementEventType.IAP_PURCHASE, json)
                // A missing marketpid reports END with INVALID_PARAM, then withdraws readiness
                // before calling handleEvents. That call therefore sends FINISH, and the rest of
                // the queue waits for setEngagementReady(true).
                if (marketPid == null) {
                    val json = JSONObject()
                    try {
                        json.put("iapV4Receipt", null)
                    } catch (e1: JSONException) {
                        e1.printStackTrace()
                    }

                    onEngagementEnd(
                            ResultAPI(
                                    ResultAPI.INVALID_PARAM,
                                    ResultAPI.Code.UserEngagementEmptyMarketPid,
                                    "marketpid is null"
                            ), EngagementEventType.IAP_PURCHASE, json
                    )
                    isReadyToProcess = false
                    handleEvents()
                } else {
                    // additionalInfo was read before START, so the value current at that point
                    // goes with the purchase.
                    IAPV4.purchase(marketPid, additionalInfo, handleIAPCallback())
                }
            }
            else -> {}
        }

        return true
    }

    /**
     * Only AUTHLOGIN is handled, and only for a v1 account; if the user is logged in with a
     * non-blank uid, the link is refused. v4 and unknown vid types are refused too. On acceptance,
     * the link's query is saved through setQueryParameters before Auth.login starts.
     */
    private fun handleAuth(api: InterworkApi, parameter: HashMap<String, String>, event: String): Boolean {
        val account = AuthV4Impl.getAccountV4()

        var json = JSONObject()
        try {
            json = JSONObject(event)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        when (api) {
            InterworkApi.AUTHLOGIN -> {
                LoggerImpl.d(TAG, "[UserEngagementImpl::handleAuth] AUTHLOGIN")
                if (TextUtils.equals("v1", account.vidType)) {
                    if (isLoggedIn && !account.uid.isNullOrBlank()) {
                        LoggerImpl.d(TAG, "[UserEngagementImpl::handleAuth] AUTHLOGIN : Only guest user is acceptable.")
                        return false
                    }

                    onEngagementStart(EngagementEventType.AUTH_LOGIN_VIEW, json)

                    UserEngagementEvent.setQueryParameters(parameter)
                    Auth.login(Auth.LoginType.ACCOUNT, handleAuthCallback())
                } else if (TextUtils.equals("v4", account.vidType)) {
                    LoggerImpl.d(TAG, "[UserEngagementImpl::handleAuth] AUTHLOGIN : Not Supprot On AuthV4")
                    return false
                } else {
                    LoggerImpl.d(TAG, "[UserEngagementImpl::handleAuth] AUTHLOGIN : vidType type is unknown : " + account.vidType)
                    return false
                }
            }
            else -> {
                LoggerImpl.d(TAG, "[UserEngagementImpl::handleAuth] default")
                return false
            }
        }

        return true
    }

    /**
     * Clears saved query parameters first; each accepted branch then saves this link's parameters
     * just before starting its dialog or send. v1 accounts need a non-blank vid. v4 accounts are
     * accepted only for cafe and inquiry.
     */
    private fun handleSocial(api: InterworkApi, parameter: HashMap<String, String>, event: String): Boolean {
        val account = AuthV4Impl.getAccountV4()

        UserEngagementEvent.clearQueryParameters()

        var json = JSONObject()
        try {
            json = JSONObject(event)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        when (api) {
            InterworkApi.SOCIALCAFE -> {
                LoggerImpl.d(TAG, "[UserEngagementImpl::handleSocial] SOCIALCAFE")
                if (TextUtils.equals("v1", account.vidType)) {
                    val vid = account.vid ?: return false
                    if (vid.isBlank()) {
                        return false
                    }
                    onEngagementStart(EngagementEventType.SOCIAL_CAFE_VIEW, json)
                    UserEngagementEvent.setQueryParameters(parameter)
                    SocialHiveImpl.showHiveDialog(SocialHive.HiveDialogType.CAFE, vid, null, handleSocialCafeCallback())
                } else if (TextUtils.equals("v4", account.vidType)) {
                    // v4 accounts need no vid; AuthV4Impl opens the cafe with its own callback.
                    onEngagementStart(EngagementEventType.SOCIAL_CAFE_VIEW, json)
                    UserEngagementEvent.setQueryParameters(parameter)
                    AuthV4Impl.showCafe(handleSocialCafeV4Callback())
                } else {
                    return false
                }
            }
            InterworkApi.SOCIALINQUIRY, InterworkApi.SOCIALINQUERY -> {
                LoggerImpl.d(TAG, "[UserEngagementImpl::handleSocial] SOCIALINQUERY")

                if (TextUtils.equals("v1", account.vidType)) {
                    val vid = account.vid ?: return false
                    if (vid.isBlank()) {
                        return false
                    }

                    onEngagementStart(EngagementEventType.SOCIAL_INQUIRY_VIEW, json)
                    UserEngagementEvent.setQueryParameters(parameter)
                    SocialHiveImpl.showHiveDialog(SocialHive.HiveDialogType.INQUIRY, vid, null, handleSocialInquiryCallback())
                } else if (TextUtils.equals("v4", account.vidType)) {
                    onEngagementStart(EngagementEventType.SOCIAL_INQUIRY_VIEW, json)
                    UserEngagementEvent.setQueryParameters(parameter)
                    AuthV4Impl.showInquiry(handleSocialInquiryV4Callback())
                } else {
                    return false
                }
            }
            InterworkApi.SOCIALINVITATION -> {
                LoggerImpl.d(TAG, "[UserEngagementImpl::handleSocial] SOCIALINVIATATION")

                if (TextUtils.equals("v1", account.vidType)) {
                    // Invitation and message need a non-blank uid parameter as the recipient;
                    // otherwise the link is refused and draining moves on.
                    val toUid = parameter["uid"]
                    val vid = account.vid ?: return false

                    if (vid.isBlank() || toUid.isNullOrBlank()) {
                        return false
                    }

                    // Invitation content carries only the recipient uid. Message content below
                    // adds the text parameter, or an empty string when it is missing.
                    val content = SocialHive.MessageContent("", toUid, "", "", "", false)

                    onEngagementStart(EngagementEventType.SOCIAL_INVITATION_VIEW, json)
                    UserEngagementEvent.setQueryParameters(parameter)

                    SocialHiveImpl.sendInvitationMessage(content, handleSocialInvitationCallback())
                } else if (TextUtils.equals("v4", account.vidType)) {
                    return false
                } else {
                    return false
                }
            }

            InterworkApi.SOCIALMESSAGE -> {
                LoggerImpl.d(TAG, "[UserEngagementImpl::handleSocial] SOCIALMESSAGE")

                if (TextUtils.equals("v1", account.vidType)) {
                    val toUid = parameter["uid"]
                    var msg: String = parameter["text"] ?: ""
                    val vid = account.vid ?: return false

                    if (vid.isBlank() || toUid.isNullOrBlank()) {
                        return false
                    }

                    val content = SocialHive.MessageContent("", toUid, msg, "", "", false)

                    onEngagementStart(EngagementEventType.SOCIAL_MESSAGE, json)
                    UserEngagementEvent.setQueryParameters(parameter)

                    SocialHiveImpl.sendMessage(content, handleSocialMessageCallback())
                } else if (TextUtils.equals("v4", account.vidType)) {
                    return false
                } else {
                    return false
                }
            }
            else -> {
                LoggerImpl.d(Auth.TAG, "[Auth::handleSocial] default")
                return false
            }
        }

        return true
    }

    /**
     * Both offerwall paths open the offerwall. PROMOTIONSHOW uses its type parameter as the VIEW
     * content key. PROMOTIONCOMPANION sends cid and tid with a forced COMPANION request. Each
     * reports START before its request.
     */
    private fun handlePromotion(
        api: InterworkApi,
        parameter: HashMap<String, String>,
        event: String
    ): Boolean {
        var json = JSONObject()
        try {
            json = JSONObject(event)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        when (api) {
            InterworkApi.OFFERWALLSHOW, InterworkApi.PROMOTIONOFFERWALL -> {
                LoggerImpl.d(TAG, "[UserEngagementImpl::handlePromotion] OFFERWALLSHOW")

                onEngagementStart(EngagementEventType.OFFERWALL_VIEW, json)
                UserEngagementEvent.setQueryParameters(parameter)
                showOfferwall(handlePromotionOfferwallCallback())
            }
            InterworkApi.PROMOTIONSHOW -> {
                LoggerImpl.d(TAG, "[UserEngagementImpl::handlePromotion] PROMOTIONSHOW")
                // A link without type is refused, and handleEvents moves on.
                val type = parameter["type"] ?: return false

                // Closes any promotion dialog still open before the new view is requested; the
                // earlier dialog's caller receives CLOSED.
                mPromotionDialogListener?.apply {
                    needDialogClosed(ResultAPI())
                }

                onEngagementStart(EngagementEventType.PROMOTION_VIEW, json)
                UserEngagementEvent.setQueryParameters(parameter)
                showCustomContents(
                        PromotionCustomType.VIEW,
                        type,
                        handlePromotionViewCallback()
                )
            }
            InterworkApi.PROMOTIONCOMPANION -> {
                val cid = parameter["cid"]
                val tid = parameter["tid"]

                val item = JSONObject()
                // Blank or missing ids become empty strings, so both keys get a string value.
                putCheck(item, "cid", if (cid.isNullOrBlank()) "" else cid)
                putCheck(item, "tid", if (tid.isNullOrBlank()) "" else tid)

                onEngagementStart(EngagementEventType.COMPANION, json)

                // cid and tid go to the server as the companion's deeplink.
                PromotionNetwork.init(
                        null,
                        PromotionWebviewType.COMPANION,
                        true,
                        item,
                        handlePromotionCompanionCallback
                )
            }
            else -> {
                LoggerImpl.d(TAG, "[UserEngagementImpl::handlePromotion] default")
                return false
            }
        }

        return true
    }

    /**
     * A missing couponid still reports START, then END with INVALID_PARAM, and returns false so
     * handleEvents moves on. With an id, the link's parameters are saved before the coupon is
     * consumed.
     */
    private fun handleUserEngagement(
        api: InterworkApi,
        parameter: HashMap<String, String>,
        event: String
    ): Boolean {
        var json = JSONObject()
        try {
            json = JSONObject(event)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        when (api) {
            InterworkApi.PROMOTIONCOUPON -> {
                LoggerImpl.d(TAG, "[UserEngagementImpl::handleUserEngagement] PROMOTIONCOUPON")
                val couponId = parameter["couponid"]

                onEngagementStart(EngagementEventType.COUPON, json)
                if (couponId == null) {
                    onEngagementEnd(
                        ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.UserEngagementEmptyCouponId, "couponid is null"),
                        EngagementEventType.COUPON,
                        null
                    )
                    return false
                }

                UserEngagementEvent.setQueryParameters(parameter)
                consumeCoupon(
                        couponId,
                        handleUserEngagementCouponCallback()
                )
            }
            else -> {
                LoggerImpl.d(TAG, "[UserEngagementImpl::handleUserEngagement] default")
                return false
            }
        }

        return true
    }

    /**
     * Both overloads report START with a default ResultAPI; this one sends no payload. A null
     * listener drops the report.
     */
    private fun onEngagementStart(engagementEventType: EngagementEventType) {
        engagementListener?.apply {
            onEngagement(
                    ResultAPI(),
                    engagementEventType,
                    EngagementEventState.START,
                    null
            )
        }
    }

    private fun onEngagementStart(engagementEventType: EngagementEventType, param: JSONObject?) {
        engagementListener?.apply {
            onEngagement(
                    ResultAPI(),
                    engagementEventType,
                    EngagementEventState.START,
                    param
            )
        }
    }

    /**
     * Internal, so code outside this object in the module can report END. A null listener drops
     * the report.
     */
    internal fun onEngagementEnd(
        result: ResultAPI,
        engagementEventType: EngagementEventType,
        resultJsonObject: JSONObject?
    ) {
        engagementListener?.apply {
            onEngagement(
                    result,
                    engagementEventType,
                    EngagementEventState.END,
                    resultJsonObject
            )
        }
    }

    /**
     * Acts only on the video request code; other results are logged and ignored. runtime is the
     * whole seconds since the stored start time: a start 12,500 ms before now gives 12. With no
     * stored start, now is used and runtime is 0; a negative value, such as after the clock moves
     * back, is clamped to 0.
     */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        LoggerImpl.d(TAG, "onActivityResult :: requestCode :  " + requestCode +
                ", resultCode : " + resultCode)

        var resultAPI: ResultAPI
        // Taken from the current dialog, so with no dialog open the result is logged to the server
        // but reported to no listener.
        var promotionDialogListener = mPromotionDialog?.promotionViewRequirementListener

        // The pid stored when the video started (PromotionView) stands in for a result without one.
        val storedPid = Property.INSTANCE.getValue(PromotionKeys.VIDEO_PROMOTION_PID)?.toIntOrNull()
        val videoStartAt = Property.INSTANCE.getValue(PromotionKeys.VIDEO_PROMOTION_START_AT, System.currentTimeMillis().toString()).toLong()
        var runtime = ((System.currentTimeMillis() - videoStartAt) / 1000).toInt()
        if (runtime < 0) runtime = 0

        // RESULT_OK carries the video activity's outcome in the result extra. Finished logs
        // videoEnd, canceled logs a "button" close, and unable to play or any other value logs a
        // "forced" close. A missing extra counts as UNDEFINED_RESULT and takes the last branch.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == YOUTUBE_VIDEO_PLAY_REQUEST) {
                val resultValue =
                    data?.getIntExtra("result", PromotionVideoActivity.UNDEFINED_RESULT)
                        ?: PromotionVideoActivity.UNDEFINED_RESULT
                val errorMessage = data?.getStringExtra("errorMessage") ?: ""
                // A missing pid extra is logged as the stored pid, or 0.
                val pid = data?.getStringExtra("pid")?.toInt() ?: storedPid ?: 0

                if (resultValue == PromotionVideoActivity.VIDEO_PLAY_FINISHED) {
                    resultAPI = ResultAPI(
                        ResultAPI.SUCCESS,
                        ResultAPI.Code.PromotionFinishPlayback,
                        ""
                    )
                    logVideoEnd(pid)
                } else if (resultValue == PromotionVideoActivity.VIDEO_PLAY_CANCELED) {
                    resultAPI =
                            ResultAPI(
                                    ResultAPI.SUCCESS,
                                    ResultAPI.Code.PromotionCancelPlayback,
                                    ""
                            )
                    logVideoClose(pid, "button", "", runtime)
                } else if (resultValue == PromotionVideoActivity.UNABLE_TO_PLAY) {
                    resultAPI =
                            ResultAPI(
                                    ResultAPI.UNKNOWN,
                                    ResultAPI.Code.PromotionYTPlayerError,
                                    "unable to play"
                            )
                    logVideoClose(pid, "forced", errorMessage, runtime)
                } else {
                    resultAPI =
                            ResultAPI(ResultAPI.Code.PromotionYTPlayerError, "unknown error")
                    logVideoClose(pid, "forced", "undefined", runtime)
                }

                promotionDialogListener?.apply {
                    promotionDialogListener.onPlaybackFinish(resultAPI)
                }

            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // RESULT_CANCELED always reports a player error to the dialog. A close is logged only
            // when the result carries a non-blank pid and a pid is also stored.
            if (requestCode == YOUTUBE_VIDEO_PLAY_REQUEST) {
                val resultValue =
                    ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.PromotionYTPlayerError, "unknown error")
                val pid = data?.getStringExtra("pid")
                if (!pid.isNullOrBlank()) {
                    val pidValue = pid.toInt()
                    val videoPid = Property.INSTANCE.getValue(PromotionKeys.VIDEO_PROMOTION_PID)
                    if (!videoPid.isNullOrBlank()) {
                        logVideoClose(pidValue, "forced", "unknown", runtime)
                    }
                }
                promotionDialogListener?.apply {
                    promotionDialogListener.onPlaybackFinish(resultValue)
                }
            }
        }
    }

    fun onResume(activity: Activity) {
    }


}
