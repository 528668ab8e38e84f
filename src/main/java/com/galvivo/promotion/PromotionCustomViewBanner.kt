/*
 * Builds a banner-style promotion view that shows a web page inside a frame with a bottom bar of
 * prev, next, refresh and close buttons. onCreateView inflates the banner layout into this view,
 * builds the post body, hands the URL to showWebView, then calls initButtons. onCreateWebView
 * binds the web view and loading indicators from that layout and returns the web view. initButtons
 * tints the bar from the appearance settings and installs a history listener. That listener
 * enables or disables the buttons using the base class's backUrlIndex and forwardUrlIndex.
 */
package com.galvivo.promotion

import android.app.Activity
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.GradientDrawable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.prilerex.hivecore.HiveWebView
import com.galvivo.base.Resource
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.userengagement.UserEngagementEvent
import org.json.JSONObject

class PromotionCustomViewBanner : PromotionView {
    constructor(
        activity: Activity,
        url: String,
        listener: PromotionViewRequirementListener?
    ) : super(activity, url, listener)

    constructor(
        activity: Activity,
        webViewInfo: PromotionNetwork.WebViewInfo,
        showAlways: String,
        listener: PromotionViewRequirementListener?
    ) : super(activity, webViewInfo, showAlways, listener)

    private lateinit var myWebView: HiveWebView

    /**
     * Returns the root frame's layout-param width and height unchanged, so the result can be
     * MATCH_PARENT (-1) or WRAP_CONTENT (-2) rather than pixel sizes.
     */
    internal override fun getRootViewSize(): Point {
        val rootView = findViewById<FrameLayout>(
            Resource.getViewId(
                mActivity,
                "promotion_customview_v2_root"
            )
        )
        val params = rootView.layoutParams as FrameLayout.LayoutParams
        return Point(params.width, params.height)
    }

    internal override fun onCreateView(url: String, param: JSONObject?) {

        val inflate = inflate(
            mActivity,
            Resource.getLayoutId(mActivity, "promotion_customview_v2_banner"), this
        )
        // Because a parent is passed to inflate, it returns that parent, so mRoot refers to this
        // banner, and the close button later hands it to shouldViewClosed.
        mRoot = inflate as PromotionView

        val queryParameter = UserEngagementEvent.appendQueryParameters(param)
        // When appendQueryParameters yields null, the body falls back to the base promotion post
        // data built on an empty JSON object.
        val szUserEngagement =
            queryParameter?.toString() ?: PromotionNetwork.putPromotionBasePostData(JSONObject()).toString()

        showWebView(FillType.FULLSCREEN, url, szUserEngagement)
        initButtons(mRequirementListener)
    }


    /**
     * Stores the web view in myWebView, which the button handlers and history listener use, so
     * this must run before any of those fire.
     */
    internal override fun onCreateWebView(): HiveWebView {
        myWebView = findViewById(
            Resource.getViewId(
                mActivity,
                "promotion_customview_v2_webview"
            )
        )
        promotion_view_spinner = findViewById(Resource.getViewId(mActivity, "promotion_view_spinner"))
        promotion_customview_loading_progress = findViewById(
            Resource.getViewId(mActivity, "promotion_customview_v2_loadingbar")
        )

        return myWebView
    }

    internal lateinit var btnPrev: ImageView
    internal lateinit var btnNext: ImageView
    internal lateinit var btnRefresh: ImageView
    internal lateinit var btnClose: ImageView

    private fun initButtons(listener: PromotionViewRequirementListener?) {
        val bottomLayout =
            findViewById<LinearLayout>(Resource.getViewId(mActivity, "promotion_customview_v2_bottom"))
        val backgroundLayout =
            findViewById<LinearLayout>(Resource.getViewId(mActivity, "promotion_customview_v2_bg"))
        btnPrev = findViewById(Resource.getViewId(mActivity, "promotion_customview_v2_btn_prev"))
        btnNext = findViewById(Resource.getViewId(mActivity, "promotion_customview_v2_btn_next"))
        btnRefresh = findViewById(Resource.getViewId(mActivity, "promotion_customview_v2_btn_refresh"))
        btnClose = findViewById(Resource.getViewId(mActivity, "promotion_customview_v2_btn_close"))

        // Colors and click handlers are set only when appearance is present; without it the
        // buttons still get their icons below but no touch handlers.
        mWebViewInfo.appearance?.let { appearance ->
            (backgroundLayout.background.current as GradientDrawable).apply {
                setColor(Color.parseColor(appearance.frameColor))
            }
            bottomLayout.setBackgroundColor(Color.parseColor(appearance.navbarColor))
            btnPrev.setColorFilter(Color.parseColor(appearance.frameColor))
            btnNext.setColorFilter(Color.parseColor(appearance.frameColor))
            btnRefresh.setColorFilter(Color.parseColor(appearance.frameColor))
            btnClose.setColorFilter(Color.parseColor(appearance.frameColor))

            btnPrev.setTouchEffect(
                pressedColor = Color.parseColor(appearance.frameColor)
            ) {
                // goBackOrForward takes a relative step count, and an index of 0 means there is
                // nowhere to go, so the call is skipped.
                if (backUrlIndex != 0)
                    myWebView.goBackOrForward(backUrlIndex)
            }
            btnNext.setTouchEffect(
                pressedColor = Color.parseColor(appearance.frameColor)
            ) {
                if (forwardUrlIndex != 0)
                    myWebView.goBackOrForward(forwardUrlIndex)
            }
            btnRefresh.setTouchEffect(
                pressedColor = Color.parseColor(appearance.frameColor)
            ) {
                myWebView.reload()
            }
            btnClose.setTouchEffect(
                pressedColor = Color.parseColor(appearance.frameColor)
            ) {
                // The history listener is dropped before the close request, so it stops referring
                // to this view's buttons.
                if (mWebViewHistoryListener != null) {
                    mWebViewHistoryListener = null
                }
                listener?.shouldViewClosed(mRoot)
            }

        }
        btnPrev.setImageResource(
            Resource.getDrawableId(
                mActivity,
                "promotion_customview_btn_prev_vector"
            )
        )
        btnNext.setImageResource(
            Resource.getDrawableId(mActivity, "promotion_customview_btn_next_vector")
        )
        btnRefresh.setImageResource(
            Resource.getDrawableId(
                mActivity,
                "promotion_customview_btn_refresh_vector"
            )
        )
        btnClose.setImageResource(
            Resource.getDrawableId(
                mActivity,
                "promotion_customview_btn_close_vector"
            )
        )

        // Each call recomputes button state from the web view's copied back/forward list; the
        // close button is never changed here.
        mWebViewHistoryListener = object : PromotionWebViewHistoryListener {
            override fun checkHistoryAndUpdateButtons() {
                myWebView.copyBackForwardList()?.let { webBackForwardList ->
                    if (webBackForwardList.size == 0) {
                        updateButtons(btnPrev, false)
                        updateButtons(btnNext, false)
                        updateButtons(btnRefresh, true)
                        return
                    }
                    val currentIndex = webBackForwardList.currentIndex
                    val item = webBackForwardList.getItemAtIndex(currentIndex)
                    item?.let { historyItem ->
                        val url = historyItem.url
                        // On the embedded error page, all three navigation buttons are disabled,
                        // leaving only close.
                        if (url.contains("hive_error_embed.html")) {
                            updateButtons(btnPrev, false)
                            updateButtons(btnNext, false)
                            updateButtons(btnRefresh, false)
                            return
                        }
                    }

                    // Prev and next follow the base-class indices rather than the copied list,
                    // e.g. backUrlIndex 0 with forwardUrlIndex -1... enables next only if
                    // forwardUrlIndex is nonzero, here disabling prev and enabling next.
                    if (backUrlIndex == 0) updateButtons(btnPrev, false)
                    else updateButtons(btnPrev, true)

                    if (forwardUrlIndex == 0) updateButtons(btnNext, false)
                    else updateButtons(btnNext, true)
                    updateButtons(btnRefresh, true)
                } ?: run {
                    updateButtons(btnPrev, false)
                    updateButtons(btnNext, false)
                    updateButtons(btnRefresh, true)
                }
            }
        }

    }

    /**
     * Enabled buttons are tinted with the frame color and disabled ones with the inactive navbar
     * color, so a disabled prev button both ignores taps and looks greyed.
     */
    private fun updateButtons(btn: ImageView, isEnabled: Boolean) {
        btn.isEnabled = isEnabled
        if (isEnabled)
            btn.setColorFilter(Color.parseColor(mWebViewInfo.appearance?.frameColor))
        else
            btn.setColorFilter(Color.parseColor(mWebViewInfo.appearance?.navbarButtonInactiveColor))
    }
}
