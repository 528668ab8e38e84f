/*
 * Shows a promotion page full screen: it inflates its layout into itself, loads the URL in a web
 * view with JSON post data, and wires a bottom bar of previous, next, refresh and close buttons.
 * onCreateView drives the sequence: inflate, show the web view, then set up the buttons. A history
 * listener stored in the inherited mWebViewHistoryListener enables or disables the buttons from
 * the web view's back/forward list and the inherited backUrlIndex and forwardUrlIndex. When
 * mWebViewInfo.appearance is present, it colors the bar and buttons.
 */
package com.galvivo.promotion

import android.app.Activity
import android.graphics.Color
import android.graphics.Point
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.prilerex.hivecore.HiveWebView
import com.galvivo.base.Resource
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.userengagement.UserEngagementEvent

import org.json.JSONObject

class PromotionCustomViewFullscreen : PromotionView {
    /**
     * The buttons are lateinit and assigned only in initButtons, so reading them before
     * onCreateView runs throws UninitializedPropertyAccessException.
     */
    internal lateinit var btnClose: ImageView
    internal lateinit var btnNext: ImageView
    internal lateinit var btnPrev: ImageView
    internal lateinit var btnRefresh: ImageView

    /**
     * Bound in onCreateWebView; the click handlers and history listener read it later.
     */
    private lateinit var myWebView: HiveWebView

    /**
     * Reads the layout params rather than the measured size, so a dimension can come back as
     * MATCH_PARENT (-1) or WRAP_CONTENT (-2) instead of pixels.
     */
    internal override fun getRootViewSize(): Point {
        val rootView = findViewById<FrameLayout>(Resource.getViewId(mActivity, "promotion_customview_v2_root"))
        val params = rootView.layoutParams as FrameLayout.LayoutParams
        return Point(params.width, params.height)
    }

    internal constructor(activity: Activity, url: String, listener: PromotionViewRequirementListener?) : super(activity, url, listener)
    internal constructor(
        activity: Activity,
        webViewInfo: PromotionNetwork.WebViewInfo,
        showAlways: String,
        listener: PromotionViewRequirementListener?
    ) : super(activity, webViewInfo, showAlways, listener)

    override fun onCreateView(url: String, postParam: JSONObject?): Unit {
        // Inflating with this as the root attaches the layout's views to this view, and the
        // returned root is this view itself.
        mRoot = View.inflate(mActivity, Resource.getLayoutId(mActivity, "promotion_customview_v2_full"), this)
            as PromotionView

        // If appendQueryParameters yields null, a fresh JSONObject filled by
        // putPromotionBasePostData is used instead, so postData is always a JSON string.
        val postData = UserEngagementEvent.appendQueryParameters(postParam)
            ?.toString()
            ?: run {
                PromotionNetwork
                    .putPromotionBasePostData(JSONObject())
                    .toString()
            }

        showWebView(FillType.FULLSCREEN, url, postData)

        // Runs after inflation so findViewById can locate the bar and buttons.
        initButtons(mRequirementListener)
    }

    override
    fun onCreateWebView(): HiveWebView {
        myWebView = findViewById(Resource.getViewId(mActivity, "promotion_customview_v2_webview"))
        promotion_view_spinner = findViewById(Resource.getViewId(mActivity, "promotion_view_spinner"))
        promotion_customview_loading_progress = findViewById(Resource.getViewId(mActivity, "promotion_customview_v2_loadingbar"))
        return myWebView
    }

    /**
     * Without an appearance, the buttons still get their icons and the history listener, but no
     * color filters and no touch handlers.
     */
    private fun initButtons(listener:PromotionViewRequirementListener?) {
        val bottomBar = findViewById<LinearLayout>(Resource.getViewId(mActivity, "promotion_customview_v2_bottom"))

        btnPrev = findViewById(Resource.getViewId(mActivity, "promotion_customview_v2_btn_prev"))
        btnNext = findViewById(Resource.getViewId(mActivity, "promotion_customview_v2_btn_next"))
        btnRefresh = findViewById(Resource.getViewId(mActivity, "promotion_customview_v2_btn_refresh"))
        btnClose = findViewById(Resource.getViewId(mActivity, "promotion_customview_v2_btn_close"))

        val appearance = mWebViewInfo.appearance
        if (appearance != null) {
            // Color.parseColor throws IllegalArgumentException if a color string is malformed.
            bottomBar.setBackgroundColor(Color.parseColor(appearance.navbarColor))
            btnPrev.setColorFilter(Color.parseColor(appearance.frameColor))
            btnNext.setColorFilter(Color.parseColor(appearance.frameColor))
            btnRefresh.setColorFilter(Color.parseColor(appearance.frameColor))
            btnClose.setColorFilter(Color.parseColor(appearance.frameColor))
            btnPrev.setTouchEffect(bgColor = Color.parseColor(appearance.frameColor)) {

                // goBackOrForward takes a relative step, and a step of 0 is skipped.
                if (backUrlIndex != 0) {
                    myWebView.goBackOrForward(backUrlIndex)
                }

            }
            btnNext.setTouchEffect(bgColor = Color.parseColor(appearance.frameColor)) {
                if (forwardUrlIndex != 0) {
                    myWebView.goBackOrForward(forwardUrlIndex)
                }
            }
            btnRefresh.setTouchEffect(bgColor = Color.parseColor(appearance.frameColor)) {
                myWebView.reload()
            }
            btnClose.setTouchEffect(bgColor = Color.parseColor(appearance.frameColor)) {
                // Drops the history listener before reporting the close, so it no longer updates
                // this view's buttons.
                if (mWebViewHistoryListener != null) mWebViewHistoryListener = null
                listener?.shouldViewClosed(mRoot)
            }

        }
        btnPrev.setImageResource(Resource.getDrawableId(mActivity, "promotion_customview_btn_prev_vector"))
        btnNext.setImageResource(Resource.getDrawableId(mActivity, "promotion_customview_btn_next_vector"))
        btnRefresh.setImageResource(Resource.getDrawableId(mActivity, "promotion_customview_btn_refresh_vector"))
        btnClose.setImageResource(Resource.getDrawableId(mActivity, "promotion_customview_btn_close_vector"))

        mWebViewHistoryListener = object : PromotionWebViewHistoryListener {
            override fun checkHistoryAndUpdateButtons() {
                val history = myWebView.copyBackForwardList()
                // With no history, previous and next are disabled but refresh stays enabled so the
                // page can be retried.
                if (history == null || history.size == 0) {
                    updateButtons(btnPrev, false)
                    updateButtons(btnNext, false)
                    updateButtons(btnRefresh, true)
                    return
                }

                // A missing current item or URL counts as not being the error page.
                val url = history.getItemAtIndex(history.currentIndex)?.url?.contains("hive_error_embed.html") ?: false
                if (url) {
                    // The error page is shown: disable navigation and refresh
                    updateButtons(btnPrev, false)
                    updateButtons(btnNext, false)
                    updateButtons(btnRefresh, false)

                } else {
                    // For example, backUrlIndex 0 disables previous, and any nonzero value such as
                    // -1 enables it; forwardUrlIndex works the same way for next.
                    if (backUrlIndex == 0) {
                        updateButtons(btnPrev, false)
                    } else {
                        updateButtons(btnPrev, true)
                    }
                    if (forwardUrlIndex == 0) {
                        updateButtons(btnNext, false)
                    } else {
                        updateButtons(btnNext, true)
                    }
                    updateButtons(btnRefresh, true)
                }
            }
        }

    }

    /**
     * The enabled state is always set, but recoloring happens only with an appearance: frameColor
     * when enabled, navbarButtonInactiveColor when disabled.
     */
    private fun updateButtons(view: ImageView, isEnabled: Boolean) {
        view.isEnabled = isEnabled
        if (mWebViewInfo.appearance == null) return
        if (isEnabled) {
            view.setColorFilter(Color.parseColor(mWebViewInfo.appearance?.frameColor))
        } else {
            view.setColorFilter(Color.parseColor(mWebViewInfo.appearance?.navbarButtonInactiveColor))
        }
    }

}
