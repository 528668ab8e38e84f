package com.galvivo.promotion

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.prilerex.hivecore.HiveWebView
import com.prilerex.hivecore.HiveWebViewClient
import com.prilerex.hivecore.Scheme
import org.json.JSONObject

/**
 * One promotion page inside PromotionDialog: a web view (or, for image banners, an image) that
 * PromotionDialog queues and shows one after the other. Subclasses inflate their layout in
 * onCreateView and hand their web view over in onCreateWebView; this class loads the page, drives
 * the spinner and progress bars, and acts on the page's links (close, close all, open in the
 * browser or in a new full-screen view, "not today", deep links, video).
 */
abstract class PromotionView : FrameLayout {

    enum class FillType { FULLSCREEN, BANNER }

    /** What a view asks of the dialog that holds it (PromotionDialog.initialize). */
    interface PromotionViewRequirementListener {
        fun shouldViewClosed(v: PromotionView?)
        fun shouldViewClosed(v: PromotionView?, scheme: String?)
        fun needToShowNewFullScreen(v: PromotionView, url: String)
        fun shouldViewLoadNext(v: PromotionView)
        fun shouldAllViewClosed()
        fun onPlaybackStart(resultAPI: ResultAPI)
        fun onPlaybackFinish(resultAPI: ResultAPI)
    }

    /** Views with back and forward buttons update them after each page load. */
    interface PromotionWebViewHistoryListener {
        fun checkHistoryAndUpdateButtons()
    }

    internal val mActivity: Activity
    internal lateinit var mRoot: PromotionView
    internal val mWebViewInfo: PromotionNetwork.WebViewInfo
    internal var mRequirementListener: PromotionViewRequirementListener?
    internal var mWebViewHistoryListener: PromotionWebViewHistoryListener? = null
    internal lateinit var mWebView: HiveWebView
    internal var mUrl: String?
    internal val useCutout: Boolean
    /** "on" when shown although seen today (forced), else "off". */
    internal val showAlways: String

    internal var promotion_view_spinner: ProgressBar? = null
    internal var promotion_view_full_loadingbar: ProgressBar? = null
    internal var promotion_customview_loading_progress: ProgressBar? = null

    /** Steps for WebView.goBackOrForward to the previous and next page; 0 when there is none. */
    internal var backUrlIndex: Int = 0
    internal var forwardUrlIndex: Int = 0

    /** Set once show() started loading, so the dialog preloads each queued view only once. */
    internal var isRequest: Boolean = false

    private var isLoaded = false
    private val handler = Handler(Looper.getMainLooper())

    /** The page's web view once created (the dialog's back key walks its history). */
    internal val webView: WebView?
        get() = if (::mWebView.isInitialized) mWebView else null

    constructor(activity: Activity, url: String, listener: PromotionViewRequirementListener?) :
        this(activity, url, false, listener)

    constructor(activity: Activity, url: String, useCutout: Boolean, listener: PromotionViewRequirementListener?) : super(activity) {
        mActivity = activity
        mUrl = url
        // A view opened from a link has no server entry: one with just the url stands in.
        mWebViewInfo = PromotionNetwork.WebViewInfo(JSONObject().put("url", url).put("style", "fullscreen"))
        mRequirementListener = listener
        this.useCutout = useCutout
        showAlways = "off"
    }

    constructor(activity: Activity, webViewInfo: PromotionNetwork.WebViewInfo, showAlways: String, listener: PromotionViewRequirementListener?) : super(activity) {
        mActivity = activity
        mWebViewInfo = webViewInfo
        mUrl = webViewInfo.url
        mRequirementListener = listener
        useCutout = true
        this.showAlways = showAlways
    }

    internal abstract fun onCreateView(url: String, param: JSONObject?)

    internal abstract fun onCreateWebView(): HiveWebView

    /** The root's layout size (layout params, so MATCH_PARENT or WRAP_CONTENT are possible). */
    internal abstract fun getRootViewSize(): Point

    /**
     * Builds the view and starts loading its page with the promotion post data (and this entry's
     * content key, pid and type). With a [timeout] (ms) above 0, a page not loaded by then closes
     * the view, so the dialog moves on.
     */
    internal open fun show(timeout: Long) {
        isRequest = true
        isLoaded = false
        val param = PromotionNetwork.putPromotionBasePostData(JSONObject())
        param.put("promotion", JSONObject()
            .put("content_key", mWebViewInfo.contentKey)
            .put("pid", mWebViewInfo.pid)
            .put("type_webview", mWebViewInfo.typeWebView)
            .put("forced", showAlways))
        onCreateView(mUrl ?: mWebViewInfo.url, param)
        if (timeout > 0) {
            handler.postDelayed({
                if (!isLoaded && isAttachedToWindow) {
                    LoggerImpl.w(Promotion.TAG, "[PromotionView] page not loaded in $timeout ms : $mUrl")
                    mRequirementListener?.shouldViewClosed(this)
                }
            }, timeout)
        }
    }

    /** Loads [url] into the subclass's web view, POSTing [postData] when there is some. */
    @SuppressLint("SetJavaScriptEnabled")
    internal open fun showWebView(fillType: FillType, url: String, postData: String?) {
        mUrl = url
        mWebView = onCreateWebView()
        mWebView.settings.javaScriptEnabled = true
        mWebView.settings.domStorageEnabled = true
        if (fillType == FillType.BANNER) {
            mWebView.setBackgroundColor(Color.TRANSPARENT)
        }
        mWebView.webViewClient = object : HiveWebViewClient() {
            override fun schemeEvent(view: WebView, scheme: Scheme): Boolean = processPromotionScheme(scheme)

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                promotion_view_spinner?.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                isLoaded = true
                promotion_view_spinner?.visibility = View.GONE
                promotion_view_full_loadingbar?.visibility = View.GONE
                promotion_customview_loading_progress?.visibility = View.GONE
                backUrlIndex = if (view.canGoBack()) -1 else 0
                forwardUrlIndex = if (view.canGoForward()) 1 else 0
                mWebViewHistoryListener?.checkHistoryAndUpdateButtons()
                mRequirementListener?.shouldViewLoadNext(this@PromotionView)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                // Only the page itself failing closes the view; a missing image does not.
                if (request.isForMainFrame) {
                    LoggerImpl.w(Promotion.TAG, "[PromotionView] page error ${error.errorCode} : ${request.url}")
                    promotion_view_spinner?.visibility = View.GONE
                    mRequirementListener?.shouldViewClosed(this@PromotionView)
                }
            }
        }
        mWebView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                promotion_view_full_loadingbar?.progress = newProgress
                promotion_customview_loading_progress?.progress = newProgress
            }
        }
        if (postData != null) {
            mWebView.postUrlCI(url, postData.toByteArray())
        } else {
            mWebView.loadUrlCI(url)
        }
    }

    /** Loads the current page again (after the view was rebuilt for a new size). */
    internal fun forceReload() {
        if (::mWebView.isInitialized) {
            isLoaded = false
            mWebView.reload()
        }
    }

    /**
     * Acts on a link of the page; true when handled here, false to let the web view load it.
     * Links of scheme "hive" (host = action): close, closeall, nottoday, browser?url=,
     * fullscreen?url=, video?videoId=&... ; engagement links (scheme interwork, or host "hive" or
     * "game" under any other scheme but http/https) go to Promotion.processURI and close the
     * dialog with the link, so the caller hears GOBACK.
     */
    internal fun processPromotionScheme(scheme: Scheme): Boolean {
        LoggerImpl.d(Promotion.TAG, "[PromotionView] scheme : $scheme")
        val params = scheme.parameter
        when {
            scheme.scheme == "hive" -> when (scheme.host) {
                "close" -> mRequirementListener?.shouldViewClosed(this)
                "closeall" -> mRequirementListener?.shouldAllViewClosed()
                "nottoday" -> {
                    PromotionDialog.memorizeOffAutoParams(mWebViewInfo.typeWebView, mWebViewInfo.pid)
                    mRequirementListener?.shouldViewClosed(this)
                }
                "browser" -> params["url"]?.let { openBrowser(it) }
                "fullscreen" -> params["url"]?.let { mRequirementListener?.needToShowNewFullScreen(this, it) }
                "video" -> playVideo(params)
                else -> return false
            }
            scheme.scheme == "http" || scheme.scheme == "https" -> return false
            scheme.host == "hive" || scheme.host == "game" || scheme.scheme == "interwork" -> {
                PromotionImpl.processURI(scheme.url)
                mRequirementListener?.shouldViewClosed(this, scheme.url)
            }
            else -> openBrowser(scheme.url)
        }
        return true
    }

    private fun openBrowser(url: String) {
        try {
            mActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            LoggerImpl.w(Promotion.TAG, "[PromotionView] no app for $url : $e")
        }
    }

    /**
     * Starts the video activity for result (PromotionImpl.onActivityResult logs its end or close):
     * the web player when `player=web`, else the YouTube app player. The pid and start time are
     * kept for the runtime that a close reports.
     */
    private fun playVideo(params: Map<String, String?>) {
        val pid = mWebViewInfo.pid.toString()
        Property.INSTANCE.setValue(PromotionKeys.VIDEO_PROMOTION_PID, pid)
        Property.INSTANCE.setValue(PromotionKeys.VIDEO_PROMOTION_START_AT, System.currentTimeMillis().toString())
        Property.INSTANCE.writeProperties()
        val web = params["player"] == "web"
        val intent = Intent(mActivity, if (web) PromotionWebVideoActivity::class.java else PromotionVideoActivity::class.java).apply {
            putExtra("videoId", params["videoId"])
            putExtra("showAfter", params["showAfter"])
            putExtra("hideAfter", params["hideAfter"])
            putExtra("pid", pid)
            if (web) {
                putExtra("queryParameter", params["queryParameter"])
                putExtra("autoplay", params["autoplay"] ?: "1")
                putExtra("enableUserInteraction", params["enableUserInteraction"] ?: "1")
                putExtra("loop", params["loop"] ?: "0")
                putExtra("uiFlags", params["uiFlags"]?.toIntOrNull() ?: 0)
            } else {
                putExtra("developerId", params["developerId"])
            }
        }
        mRequirementListener?.onPlaybackStart(ResultAPI())
        mActivity.startActivityForResult(intent, PromotionImpl.YOUTUBE_VIDEO_PLAY_REQUEST)
    }
}
