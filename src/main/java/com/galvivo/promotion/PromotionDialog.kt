/*
 * Shows promotion views one at a time inside a translucent dialog that the back key cannot cancel.
 * show turns each WebViewInfo into a PromotionView subclass chosen from appearance.type or style,
 * and it skips entries already marked as seen today unless showing is forced. The first view goes
 * into mMainLayout and the rest wait in queuePromotionView. Views report back through the object
 * that initialize builds, which swaps in the next queued view and tells the
 * PromotionDialogListener once the layout is empty. The companion stores and reads per-type "seen
 * today" strings through Property.
 */
package com.galvivo.promotion

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.galvivo.Configuration
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.base.Resource
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.promotion.PromotionNetwork.WebViewInfo
import com.galvivo.ui.view.TextFitTextView
import java.util.ArrayList
import java.util.Calendar
import java.util.LinkedList

internal class PromotionDialog(val activity: Activity) :
    Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    public override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
    }

    public override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Registers the system UI visibility listener on the decor view again each time the
            // dialog regains focus, as well as once in init.
            Android.setOnSystemUiVisibilityChangeListener(window?.decorView)
        }
    }

    /**
     * Recreates each PromotionViewBanner child and every queued PromotionViewBanner. Queued
     * banners are touched only while at least one banner child is on screen, and they are
     * recreated once for each such child.
     */
    fun resizeLayout() {
        val layoutCount = mMainLayout.childCount
        if (layoutCount > 0) {
            for (i in 0 until layoutCount) {
                val v: View = mMainLayout.getChildAt(i)
                if (v is PromotionViewBanner) {
                    v.reCreateView()
                    if (queuePromotionView != null && !queuePromotionView!!.isEmpty()) {
                        for (view in queuePromotionView!!) {
                            if (view is PromotionViewBanner) {
                                view.reCreateView()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Root container. Its child count is the dialog's state: zero means no view is showing, and
     * the last child is the one on top for back handling.
     */
    var mMainLayout: FrameLayout
    var promotionViewRequirementListener: PromotionView.PromotionViewRequirementListener? = null
        private set
    /**
     * Views waiting their turn, first in first out. shouldViewClosed polls the head, and
     * shouldViewLoadNext preloads queued views without removing them.
     */
    var queuePromotionView: LinkedList<PromotionView>? = LinkedList()
    /**
     * Holds the size of the input list, including entries that are later skipped or rejected.
     */
    var countWebView: Int = 0
    private var timeout: Long = 0
    var DebugView: TextFitTextView? = null

    init {
        setCancelable(false)
        setContentView(Resource.getLayoutId(context, "promotion_dialog"))
        mMainLayout = findViewById<View>(Resource.getViewId(Configuration.context, "promotion_dialog")) as FrameLayout
        window?.decorView?.let { Android.setOnSystemUiVisibilityChangeListener(it) }
        // httpReadTimeout is multiplied by 1000, so a value of 10 gives 10000, which is passed to
        // every PromotionView.show call.
        timeout = ConfigurationImpl.httpReadTimeout * 1000L
    }

    /**
     * Must run before any PromotionView is built, because show passes
     * promotionViewRequirementListener into each view's constructor.
     */
    fun initialize(listener: PromotionDialogListener?) {
        promotionViewRequirementListener = object : PromotionView.PromotionViewRequirementListener {
            override fun shouldViewClosed(v: PromotionView?) {
                shouldViewClosed(v, "")
            }

            override fun shouldViewClosed(v: PromotionView?, scheme: String?) {
                // A null v comes from onBackPressed after the last child was already removed, so
                // only queue promotion and the close check run.
                if (v is PromotionView) {
                    mMainLayout.removeView(v)
                }
                if ((queuePromotionView != null) && !queuePromotionView!!.isEmpty()) {
                    // Removes the queue head and displays it in place of the closed view, so at
                    // most one queued view is promoted per close.
                    val webView: PromotionView = queuePromotionView!!.poll()
                    webView.show(timeout)
                    mMainLayout.addView(webView)
                }
                /**
                 * If all webViews are closed, PromotionDialog should be closed..
                 */
                if (mMainLayout.childCount == 0) {
                    // shouldViewClosed(v) passes an empty scheme, which selects the one-argument
                    // callback. A non-empty scheme is forwarded through the two-argument one.
                    if (scheme == null || scheme.isEmpty()) {
                        listener?.needDialogClosed(ResultAPI())
                    } else {
                        listener?.needDialogClosed(ResultAPI(), scheme)
                    }
                }
            }

            override fun needToShowNewFullScreen(v: PromotionView, url: String) {
                mMainLayout.removeView(v)
                // The replacement is built from a bare url with this same listener and added
                // directly, bypassing the queue.
                val webView: PromotionView = PromotionViewFullscreen(activity, url, false, this)
                webView.show(timeout)
                mMainLayout.addView(webView)
            }

            override fun shouldViewLoadNext(v: PromotionView) {
                if ((queuePromotionView != null) && !queuePromotionView!!.isEmpty()) {
                    /** load the first queued webView that has not been requested yet.  */
                    for (webView in queuePromotionView!!) {
                        // Starts loading the first queued view whose request has not begun, with a
                        // zero timeout. The view stays queued until a close promotes it.
                        if (!webView.isRequest) {
                            webView.show(0L)
                            break
                        }
                    }
                }
            }

            override fun shouldAllViewClosed() {
                mMainLayout.removeAllViews()
                // removeAllViews leaves zero children, so this branch always runs. Queued views
                // remain in queuePromotionView.
                if (mMainLayout.childCount == 0) {
                    listener?.needDialogClosed(ResultAPI())
                }
            }

            override fun onPlaybackStart(resultAPI: ResultAPI) {
                listener?.onPlaybackStart(resultAPI)
            }

            override fun onPlaybackFinish(resultAPI: ResultAPI) {
                listener?.onPlaybackFinish(resultAPI)
            }
        }
    }

    fun show(listWebViewInfos: ArrayList<WebViewInfo>, listener: PromotionDialogListener?) {
        show(listWebViewInfos, false, listener)
    }

    fun show(
        listWebViewInfos: ArrayList<WebViewInfo>, bShowAlways: Boolean,
        listener: PromotionDialogListener?
    ) {
        // Captures the calling method's name for the callback log written when a response is
        // rejected.
        val functionName = LoggerImpl.getCallMethodName(2)
        initialize(listener)
        // Concatenates year, zero-based month and day without padding, so month index 2 and day 5
        // append "25". It must match the format in memorizeOffAutoParams for the comparison below.
        val today = Integer.toString(Calendar.getInstance().get(Calendar.YEAR)) +
                Integer.toString(Calendar.getInstance().get(Calendar.MONTH)) +
                Integer.toString(Calendar.getInstance().get(Calendar.DAY_OF_MONTH))

        countWebView = listWebViewInfos.size

        for (i in 0 until countWebView) {
            val info = listWebViewInfos[i]

            /** [Mercury::show] Check Invalid Response  */
            val appearance = info.appearance
            val type = appearance?.type
            // An entry is rejected when its url is blank or when both style and appearance type
            // are blank. The method returns before super.show, so views added in earlier
            // iterations are never displayed.
            if (info.url.isBlank() || ((info.style.isBlank()) && (type.isNullOrBlank()))) {
                LoggerImpl.w(Promotion.TAG, "[Mercury::show] responseInit error : $info")
                val result = ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.PromotionInvalidResponseData, info.toString()
                )
                LoggerImpl.apiCallbackLog(Promotion.TAG, functionName, result.toString())
                listener?.needDialogClosed(result)
                return
            }
            // Returns the stored "seen" date for this type and pid, or an empty string, which
            // never equals today.
            val offAutoParams: String = getOffAutoParams(info.typeWebView, info.pid)
            if (today == offAutoParams) {
                /* Don't show webview. */
                LoggerImpl.i(Promotion.TAG, "getOffAutoParams says you have already seen this webview.")
                // An entry seen today is skipped unless bShowAlways is set. "spot" entries are
                // skipped even then.
                if (!bShowAlways || info.typeWebView == "spot") {
                    continue
                }
            }

            val webView: PromotionView
            // A present appearance selects the class by type (classic, fullscreen, frame).
            // Otherwise style decides (fullscreen, banner). Any other value skips the entry.
            if (info.appearance != null) { /* Decide PromotionView Type. */
                val appearanceOff: String = if (bShowAlways) "on" else "off"
                if ("classic" == type) {
                    webView = PromotionViewFullscreen(activity, info, appearanceOff, promotionViewRequirementListener)
                } else if ("fullscreen" == type) {
                    webView = PromotionCustomViewFullscreen(activity, info, appearanceOff, promotionViewRequirementListener)
                } else if ("frame" == type) {
                    webView = PromotionCustomViewBanner(activity, info, appearanceOff, promotionViewRequirementListener)
                } else {
                    continue
                }
            } else { /* Decide PromotionView Type. */
                val showAlways: String = if (bShowAlways) "on" else "off"
                if ("fullscreen" == info.style) {
                    webView = PromotionViewFullscreen(activity, info, showAlways, promotionViewRequirementListener)
                } else if ("banner" == info.style) {
                    // A web banner (use == 1), or a banner without bannerDetail, uses the
                    // web-based banner. Otherwise the image banner is used.
                    val isWebBanner: Boolean = ((info.webBanner != null) && (info.webBanner?.use == 1))
                    webView = if (isWebBanner || (info.bannerDetail == null)) {
                        PromotionViewBanner(activity, info, showAlways, promotionViewRequirementListener)
                    } else {
                        PromotionViewImageBanner(activity, info, showAlways, promotionViewRequirementListener)
                    }
                } else {
                    continue
                }
            }

            /* Register Queue system */
            if (mMainLayout.childCount > 0) {
                // Once one view occupies the layout, each later view waits in the queue instead of
                // being shown.
                queuePromotionView?.add(webView)
            } else {
                // The image banner is not shown here; it adds itself below, hides the layout, then
                // shows.
                if ((info.bannerDetail == null) || (webView !is PromotionViewImageBanner)) {
                    webView.show(timeout)
                }
                mMainLayout.addView(webView)

                // The image banner inserts itself and the layout is hidden before show. Making the
                // layout visible again is left to the banner.
                if ((webView is PromotionViewImageBanner) && (info.bannerDetail != null)) {
                    webView.addViewSelf(mMainLayout)
                    mMainLayout.visibility = View.GONE
                    webView.show(timeout)
                }
            }
        }
        // If every entry was skipped, the dialog is never shown and the listener gets a default
        // ResultAPI.
        if (mMainLayout.childCount == 0) {
            listener?.needDialogClosed(ResultAPI())
        } else {
            super.show()
            listener?.onDialogShow()
        }
    }

    /**
     * Both dismiss methods close only the dialog window; they remove no views and leave the queue
     * untouched.
     */
    fun dismissMercury() {
        super.dismiss()

    }

    fun dismissOfferwall() {
        super.dismiss()
    }

    override fun onBackPressed() {
        if (mMainLayout.childCount > 0) {
            val frameLayout = mMainLayout
            // The last child is the top view. Its WebView history is consumed before the view
            // itself is removed.
            val view = frameLayout.getChildAt(frameLayout.childCount - 1)
            if (view != null) {
                // Assumes every child of mMainLayout is a PromotionView; any other child type
                // would throw here.
                val webView = (view as PromotionView).webView
                if (webView != null) {
                    if (webView.canGoBack()) {
                        LoggerImpl.d(Promotion.TAG, "webview can go back")
                        webView.goBack()
                    } else {
                        LoggerImpl.d(Promotion.TAG, "webview can not go back")
                        mMainLayout.removeViewAt(mMainLayout.childCount - 1)
                    }
                } else {
                    mMainLayout.removeViewAt(mMainLayout.childCount - 1)
                }
            }
            if (mMainLayout.childCount == 0) {
                val basePromotionView = promotionViewRequirementListener
                // With a null view, shouldViewClosed promotes the next queued view, or reports
                // closing when the queue is empty.
                basePromotionView?.shouldViewClosed(null)
            }
        }
        // The dialog was made non-cancelable in init, so this call does not dismiss it.
        super.onBackPressed()
    }

    /**
     * Reads the host activity's decor view flags, not this dialog's.
     */
    val systemUiVisibility: Int
        get() {
            val window = activity.window
            return window.decorView.systemUiVisibility
        }

    interface PromotionDialogListener {
        /* exit dialog */
        fun needDialogClosed(result: ResultAPI)

        /* exit dialog with scheme */
        fun needDialogClosed(result: ResultAPI, scheme: String)
        fun onDialogShow()
        fun onPlaybackStart(resultAPI: ResultAPI)
        fun onPlaybackFinish(resultAPI: ResultAPI)
    }

    companion object {
        /**
         * Stores today's string under "offauto" + type + pid. For "news" the pid is forced to 0,
         * so all news share one key. Other types store nothing, but the log and writeProperties
         * still run.
         */
        fun memorizeOffAutoParams(typeWebView: String, pid: Int) {
            var pid = pid
            val today = Integer.toString(Calendar.getInstance().get(Calendar.YEAR)) +
                    Integer.toString(Calendar.getInstance().get(Calendar.MONTH)) +
                    Integer.toString(Calendar.getInstance().get(Calendar.DAY_OF_MONTH))

            when (typeWebView) {
                "spot", "news", "banner" -> {
                    if (typeWebView == "news") {
                        pid = 0
                    }
                    Property.INSTANCE.setValue("offauto$typeWebView$pid", today)
                }
            }
            LoggerImpl.i(
                Promotion.TAG, "memorizeOffAutoParams. typeWebView : " + typeWebView +
                        ", pid : " + pid + ", today : " + today
            )

            Property.INSTANCE.writeProperties()
        }

        /**
         * Mirrors the keys of memorizeOffAutoParams. Unknown types or missing keys yield an empty
         * string.
         */
        fun getOffAutoParams(typeWebView: String, pid: Int): String {
            var curOffAuto = ""
            when (typeWebView) {
                "spot", "banner" -> curOffAuto = Property.INSTANCE.getValue("offauto$typeWebView$pid") ?: ""
                "news" -> {
                    curOffAuto = Property.INSTANCE.getValue("offauto" + typeWebView + "0") ?: ""
                }
            }
            return curOffAuto
        }
    }
}
