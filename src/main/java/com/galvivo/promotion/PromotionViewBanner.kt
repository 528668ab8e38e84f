/*
 * Shows a promotion banner: it inflates a banner layout, loads a URL into a web view with a JSON
 * POST body and a device-based initial zoom, and wires a "force" control and a close button. Both
 * controls track a pressed flag so the on/off animations run only when the press state changes.
 * When a press is released inside the control, the shared requirement listener is told to close
 * the view 300 ms later. The force control also records its type and pid through PromotionDialog.
 * onCreateView must run first, because it binds the button fields that the touch handlers and the
 * text-size listener use.
 */
package com.galvivo.promotion

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Point
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.prilerex.hivecore.HiveWebView
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.base.Android
import com.galvivo.base.Resource
import com.galvivo.userengagement.UserEngagementEvent
import org.json.JSONObject

class PromotionViewBanner(
        activity: Activity,
        webViewInfo: PromotionNetwork.WebViewInfo,
        showAlways: String,
        listener: PromotionView.PromotionViewRequirementListener?)
    : PromotionView(activity, webViewInfo, showAlways, listener) {
    /**
     * Kept so that reCreateView can rebuild the banner with the same parameters.
     */
    private var mParam: JSONObject? = null
    /**
     * Bound in drawOutline, and bound again on each reCreateView; reading it before onCreateView
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var closeBtn: AppCompatImageView
    private lateinit var forceBtn: AppCompatImageView
    private lateinit var forceTextView: TextView
    /**
     * Pressed-state flags that make the touch handlers start an animation only when the state
     * flips, not on every ACTION_MOVE.
     */
    internal var isOnClose: Boolean = false
    internal var isOnForce: Boolean = false

    override fun getRootViewSize(): Point {
        val rootView: ConstraintLayout = findViewById(Resource.getViewId(mActivity, "promotion_view_custom_root"))
        // The cast requires the root's parent to give it FrameLayout params. The returned values
        // are the declared sizes, which may be MATCH_PARENT (-1) or WRAP_CONTENT (-2) rather than
        // pixels.
        val layoutParams: FrameLayout.LayoutParams = rootView.layoutParams as FrameLayout.LayoutParams
        return Point(layoutParams.width, layoutParams.height)
    }

    override fun onCreateView(url: String, param: JSONObject?) {
        inflate(mActivity, Resource.getLayoutId(mActivity, "promotion_view_banner"), this)

        mRoot = this
        mUrl = url
        mParam = param

        // If the merged parameters are null, the body falls back to the base promotion POST data
        // built on an empty JSON object.
        val mergedParam = UserEngagementEvent.appendQueryParameters(param)

        val body = if (mergedParam != null) {
            mergedParam.toString()
        } else {
            PromotionNetwork.putPromotionBasePostData(JSONObject()).toString()
        }
        this.showWebView(PromotionView.FillType.BANNER, mUrl ?: "", body)
        // Must come after inflate, because it looks up the banner's child views; setAutoTextSize
        // must come after this, because its listener reads forceBtn.
        drawOutline(mWebViewInfo)

        // set force btn font size.
        setAutoTextSize()
    }

    fun reCreateView() {
        // Drops the current children without requesting a layout pass; onCreateView then inflates
        // fresh views and rebinds the lateinit button fields to them.
        removeAllViewsInLayout()
        onCreateView(mUrl ?: "", mParam)
        this.forceReload()
    }

    override fun showWebView(fillType: PromotionView.FillType, url: String, postData: String?) {
        super.showWebView(fillType, url, postData)

        val isTablet: Boolean = resources.getBoolean(mActivity.resources.getIdentifier("com_galvivo_sdk_is_tablet", "bool", mActivity.packageName))
        val screenSize = Android.getDisplaySize(HiveActivity.recentActivity)
        // The initial scale is an integer percentage from integer division: a phone 1080 px wide
        // gets 1080*95/480 = 213, and a tablet 1952 px tall gets 1952*30/976 = 60.
        val initialScale: Int = if (isTablet)
            screenSize.y * 30 / 976
        else
            screenSize.x * 95 / 480
        mWebView.setInitialScale(initialScale)
    }

    override fun onCreateWebView(): HiveWebView {
        val webView: HiveWebView = mRoot.findViewById(Resource.getViewId(mActivity, "promotion_view_custom_webview"))

        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        // keep the banner content from scrolling
        webView.setOnTouchListener { _, motionEvent -> motionEvent.action == MotionEvent.ACTION_MOVE }

        // Binds the inherited spinner field as a side effect of creating the web view.
        promotion_view_spinner = findViewById(Resource.getViewId(mActivity, "promotion_view_spinner"))
        return webView
    }

    // set force btn font size.
    private fun setAutoTextSize() {
        // The pre-draw listener runs before every frame until it removes itself, which lets the
        // size be computed once forceBtn has a measured height.
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {

                override fun onPreDraw(): Boolean {
                    if (forceBtn.measuredHeight == 0) {
                        // Returning true lets this frame draw and keeps the listener for the next
                        // pass, until layout gives the button a height.
                        return true
                    }

                    if (viewTreeObserver.isAlive) {
                        viewTreeObserver.removeOnPreDrawListener(this)
                    }

                    val isTablet: Boolean = resources.getBoolean(mActivity.resources.getIdentifier("com_galvivo_sdk_is_tablet", "bool", mActivity.packageName))

                    val fontportion: Float = if (isTablet) {
                        0.45f
                    } else {
                        0.46f
                    }

                    // For a button measured at 100 px on a phone, the text size is 0.46*100 = 46
                    // px; with scaledDensity 3, that is about 15.3 sp, the unit the textSize
                    // setter expects.
                    val textSize = fontportion * forceBtn.measuredHeight
                    val metrics: DisplayMetrics = resources.displayMetrics
                    val spRatio = textSize / metrics.scaledDensity

                    forceTextView.textSize = spRatio
                    // Returning false cancels this draw pass, so the frame is drawn again with the
                    // new text size.
                    return false
                }
            })
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun drawOutline(webViewInfo: PromotionNetwork.WebViewInfo) {
        val forceLayout = findViewById<ConstraintLayout>(Resource.getViewId(Configuration.context, "promotion_view_banner_force_layout"))
        forceBtn = findViewById(Resource.getViewId(Configuration.context, "promotion_view_banner_force_btn"))
        forceTextView = findViewById(Resource.getViewId(Configuration.context, "promotion_view_banner_force_textview"))
        // ACTION_DOWN presses the control, ACTION_MOVE presses or releases it depending on whether
        // the finger is inside, and ACTION_UP releases it and may trigger closing.
        forceLayout.setOnTouchListener { view, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (!isOnForce) {
                        isOnForce = true
                        startForceOnAnimation()
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    if (isViewInside(view, motionEvent)) {
                        if (!isOnForce) {
                            isOnForce = true
                            startForceOnAnimation()
                        }
                    } else {
                        if (isOnForce) {
                            isOnForce = false
                            startForceOffAnimation()
                        }
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (isOnForce) {
                        isOnForce = false
                        startForceOffAnimation()
                        // A release outside the control only plays the off animation and does not
                        // close the banner.
                        if (isViewInside(view, motionEvent)) {
                            postDelayed({
                                // The listener is cleared after its first use, so shouldViewClosed
                                // fires at most once, even if both controls are released during
                                // the 300 ms delay.
                                if (mRequirementListener != null) {
                                    // Unlike the close button, the force control first records the
                                    // banner's type and pid before asking the listener to close
                                    // the view.
                                    PromotionDialog.memorizeOffAutoParams(webViewInfo.typeWebView, webViewInfo.pid)
                                    mRequirementListener?.shouldViewClosed(mRoot)
                                    mRequirementListener = null
                                }
                            }, 300)
                        }
                    }
                }
                else -> {
                    // Other actions, such as ACTION_CANCEL, are reported as not consumed and leave
                    // the pressed flag as it is.
                    return@setOnTouchListener false
                }
            }
            // Consuming the handled actions keeps the rest of the gesture's events coming to this
            // listener.
            true
        }

        closeBtn = findViewById(Resource.getViewId(Configuration.context, "promotion_view_banner_close_btn"))
        closeBtn.setOnTouchListener { view, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (!isOnClose) {
                        isOnClose = true
                        startCloseOnAnimation()
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    if (isViewInside(view, motionEvent)) {
                        if (!isOnClose) {
                            isOnClose = true
                            startCloseOnAnimation()
                        }
                    } else {
                        if (isOnClose) {
                            isOnClose = false
                            startCloseOffAnimation()
                        }
                    }

                }
                MotionEvent.ACTION_UP -> {
                    if (isOnClose) {
                        isOnClose = false
                        startCloseOffAnimation()
                        if (isViewInside(view, motionEvent)) {
                            postDelayed({
                                if (mRequirementListener != null) {
                                    mRequirementListener?.shouldViewClosed(mRoot)
                                    mRequirementListener = null
                                }
                            }, 300)
                        }
                    }
                }
                else -> {
                    return@setOnTouchListener false
                }
            }
            true
        }
    }

    /**
     * The event coordinates are relative to the view, and the edges count as inside: with a
     * measured width of 200, x = 200 is inside and x = 200.5 is not. A null view is never inside.
     */
    internal fun isViewInside(v: View?, e: MotionEvent): Boolean {
        return if (v != null) {
            !(e.x < 0
                    || e.y < 0
                    || e.x > v.measuredWidth
                    || e.y > v.measuredHeight)
        } else {
            false
        }
    }

    internal fun startForceOnAnimation() {
        val drawableId = Resource.getDrawableId(mActivity, "promotion_banner_force_from_off_to_on")

        val animatorDrawable = AnimatedVectorDrawableCompat
                .create(Configuration.context, drawableId)

        // If the animated drawable cannot be created, the button image stays as it is, but the
        // text color below still switches.
        if (animatorDrawable != null) {
            forceBtn.setImageDrawable(animatorDrawable)
            animatorDrawable.start()
        }

        val colorId = Resource.getColor(mActivity, "com_galvivo_sdk_promotion_banner_force_text_on_color")
        forceTextView.setTextColor(colorId)
    }

    internal fun startForceOffAnimation() {
        val drawableId = Resource.getDrawableId(mActivity, "promotion_banner_force_from_on_to_off")

        val animatorDrawable = AnimatedVectorDrawableCompat
                .create(Configuration.context, drawableId)

        if (animatorDrawable != null) {
            forceBtn.setImageDrawable(animatorDrawable)
            animatorDrawable.start()
        }

        // Restores the off text color, mirroring the on color set in startForceOnAnimation.
        forceTextView.setTextColor(Resource.getColor(mActivity, "com_galvivo_sdk_promotion_banner_force_text_off_color"))
    }

    internal fun startCloseOnAnimation() {
        val drawableId = Resource.getDrawableId(mActivity, "promotion_banner_close_from_down_to_up")

        // Plays the close button's pressed animation; the close button has no text, so only its
        // image changes.
        val animatorDrawable = AnimatedVectorDrawableCompat.create(mActivity, drawableId)

        if (animatorDrawable != null) {
            closeBtn.setImageDrawable(animatorDrawable)
            animatorDrawable.start()
        }
    }

    internal fun startCloseOffAnimation() {
        // Plays the reverse close animation to return the button to its resting image after a
        // release or a drag outside.
        val drawableId = Resource.getDrawableId(Configuration.context, "promotion_banner_close_from_up_to_down")

        val animatorDrawable = AnimatedVectorDrawableCompat.create(Configuration.context, drawableId)

        if (animatorDrawable != null) {
            closeBtn.setImageDrawable(animatorDrawable)
            animatorDrawable.start()
        }
    }
}
