/*
 * Shows a promotion web page full screen with a close button. onCreateView inflates the full
 * layout into mRoot, passes the URL and post data to showWebView with FillType.FULLSCREEN, then
 * sets up the close button. onCreateWebView returns the layout's HiveWebView and fills in the
 * spinner and the tinted loading bar. On API 28+ with useCutout, the close button's top margin
 * follows the display cutout's safe inset. Tapping the button logs and asks the listener to close
 * mRoot.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.os.Build
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.prilerex.hivecore.HiveWebView
import com.galvivo.Promotion
import com.galvivo.Promotion.PromotionWebviewType
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Resource
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.userengagement.UserEngagementEvent

import org.json.JSONObject

internal class PromotionViewFullscreen : PromotionView {

    /**
     * Set at the start of drawCloseButton, so it is only ready after onCreateView; reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var ivCloseButton: ImageView

    constructor(activity: Activity, url: String, listener: PromotionViewRequirementListener?) : super(activity, url, listener)
    constructor(activity: Activity, url: String, useCutout: Boolean, listener: PromotionViewRequirementListener?) : super(activity, url, useCutout, listener)
    constructor(activity: Activity, webViewInfo: PromotionNetwork.WebViewInfo, showAlways: String, listener: PromotionViewRequirementListener?) : super(activity, webViewInfo, showAlways, listener)

    override fun onCreateView(url: String, param: JSONObject?) {
        mRoot = inflate(mActivity, Resource.getLayoutId(mActivity, "promotion_view_full"), this) as PromotionView

        // The post body is the result of UserEngagementEvent.appendQueryParameters(param); if that
        // is null, base promotion data is put into an empty JSONObject and sent instead.
        showWebView(FillType.FULLSCREEN, url,
                UserEngagementEvent.appendQueryParameters(param)?.toString()
                        ?: PromotionNetwork.putPromotionBasePostData(JSONObject()).toString())

        // This must come after the inflate above, because the close button is looked up in the
        // inflated layout.
        drawCloseButton(mWebViewInfo.typeWebView, mRequirementListener)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Reads the current insets once when attached, doing the same margin update as the insets
        // listener in drawCloseButton.
        if (Build.VERSION.SDK_INT >= 28 && useCutout) {
            val rootWindowInsets = mActivity.window.decorView.rootWindowInsets
            val safeInsetTop = rootWindowInsets?.displayCutout?.safeInsetTop ?: 0
            val params = ivCloseButton!!.layoutParams as RelativeLayout.LayoutParams
            params.topMargin = safeInsetTop
        }
    }

    override fun onCreateWebView(): HiveWebView = (findViewById<HiveWebView>(Resource.getViewId(mActivity, "promotion_view_full_webview"))).apply {
        this@PromotionViewFullscreen.promotion_view_spinner =
                this@PromotionViewFullscreen.findViewById<ProgressBar>(Resource.getViewId(mActivity, "promotion_view_spinner"))

        promotion_view_full_loadingbar =
                this@PromotionViewFullscreen.findViewById<ProgressBar>(Resource.getViewId(mActivity, "promotion_view_full_loadingbar")).apply {
                    if (Build.VERSION.SDK_INT >= 21) {
                        progressTintList = ColorStateList.valueOf(0xFF0085DF.toInt())
                        progressBackgroundTintList = ColorStateList.valueOf(0xFFDCDCDC.toInt())
                        // Only on API 21 and 22 is the bar also stretched four times vertically.
                        if (Build.VERSION.SDK_INT == 21 || Build.VERSION.SDK_INT == 22) {
                            scaleY = 4f
                        }
                    }
                }
    }

    private fun drawCloseButton(typeWebView: String?, listener: PromotionViewRequirementListener?) {
        ivCloseButton = findViewById<ImageView>(Resource.getViewId(mActivity, "iv_promotion_view_full_close_button"))
        try {
            // The offerwall type picks its own close drawable here and larger padding below.
            val closeBmp = BitmapFactory.decodeResource(mActivity.resources, if (PromotionWebviewType.get(typeWebView) == PromotionWebviewType.OFFERWALL) {
                Resource.getDrawableId(mActivity, "hive_promotion_offerwall_btn_x")
            } else {
                Resource.getDrawableId(mActivity, "hive_promotion_btn_native_x")
            })

            val bmWidth = closeBmp.width
            val bmHeight = closeBmp.height

            var paddingTop = 3
            var paddingRight = 2

            // Padding values are in dp and are multiplied by density: at density 3.0, offerwall
            // gives 57px top and 42px right, and other types give 9px and 6px.
            val scale = mActivity.resources.displayMetrics.density
            if (PromotionWebviewType.get(typeWebView) == PromotionWebviewType.OFFERWALL) {
                paddingTop = 19
                paddingRight = 14
            }

            ivCloseButton.setPadding(0, (paddingTop * scale).toInt(), (paddingRight * scale).toInt(), 0)
            // The target size equals the source size, so the bitmap keeps its dimensions.
            val bmScaledImage = Bitmap.createScaledBitmap(closeBmp, bmWidth, bmHeight, true)

            ivCloseButton.setImageBitmap(bmScaledImage)

            if (Build.VERSION.SDK_INT >= 28 && useCutout) {
                // Keep the close button below the display cutout
                ivCloseButton?.setOnApplyWindowInsetsListener { _, insets ->
                    val safeInsetTop = insets.displayCutout?.safeInsetTop ?: 0
                    val params = ivCloseButton.layoutParams as RelativeLayout.LayoutParams
                    params.topMargin = safeInsetTop
                    insets
                }
            }

            ivCloseButton.setTouchEffect(Color.argb(117, 255, 255, 255)) {
                LoggerImpl.i(Promotion.TAG, "FullSizeViewCloseButton::onClick:: called.")
                listener?.shouldViewClosed(mRoot)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns the root frame's layout-param width and height, which can be the MATCH_PARENT or
     * WRAP_CONTENT constants rather than measured pixels.
     */
    override fun getRootViewSize(): Point {
        val rootView = findViewById<FrameLayout>(Resource.getViewId(mActivity, "promotion_view_full_root"))
        val layoutParams = rootView.layoutParams as FrameLayout.LayoutParams
        return Point(layoutParams.width, layoutParams.height)
    }
}
