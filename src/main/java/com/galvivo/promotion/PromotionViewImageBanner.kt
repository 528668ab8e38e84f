/*
 * Shows a promotion banner as a cached image instead of a web page, inside a layout that
 * onCreateView inflates into this view. onCreateView finds the image, hides the web view and
 * spinner, fills the remaining-time strip, wires the force and close buttons, schedules text
 * sizing and hides the whole view. show then loads the image through Universal Image Loader with
 * network downloads denied, and when loading ends it reveals this view and any layout given to
 * addViewSelf. A tap on the image logs a click, builds a link carrying ids from the response and
 * hands it to processPromotionScheme on the main thread, while the force and close buttons animate
 * while pressed and ask the requirement listener to close the view 300 ms after a release inside
 * the button.
 */
package com.galvivo.promotion

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Point
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.MainThread
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.prilerex.hivecore.HiveTime
import com.prilerex.hivecore.HiveWebView
import com.prilerex.hivecore.Scheme
import com.galvivo.Configuration
import com.galvivo.Promotion
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Resource
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import org.json.JSONObject
import java.util.LinkedHashMap

/**
 * All four constructor arguments are passed to PromotionView unchanged; this class adds no
 * construction logic of its own.
 */
class PromotionViewImageBanner(
    activity: Activity,
    webViewInfo: PromotionNetwork.WebViewInfo,
    showAlways: String,
    listener: PromotionView.PromotionViewRequirementListener?
) : PromotionView(activity, webViewInfo, showAlways, listener) {
    /**
     * Set to this at the end of onCreateView; the safe calls below do nothing until then.
     */
    private var imageBannerInstance: PromotionViewImageBanner? = null
    /**
     * Always reports a zero size, whatever the inflated layout measures.
     */
    override fun getRootViewSize(): Point {
        return Point(0, 0)
    }

    private var imageView: ImageView? = null
    private lateinit var remainTimeTitleTextView : TextView
    private lateinit var remainTimeTextView : TextView
    private lateinit var forceTextView : TextView
    private lateinit var forceBtn : AppCompatImageView
    private lateinit var closeBtn : AppCompatImageView
    internal var mParam: JSONObject? = null
    /**
     * Set only through addViewSelf; if it is never set, a finished image load reveals only this
     * view.
     */
    private var targetMainLayout: FrameLayout? = null
    /**
     * Built in onCreateView with memory and disk caching and EXIF orientation, then passed to
     * displayImage in show, so onCreateView must run first.
     */
    private var options: DisplayImageOptions? = null

    /**
     * Order matters: mRoot must exist before any lookup, and the remaining-time text views must be
     * found before drawRemainTimeLayout fills them. drawOutline assigns forceBtn and
     * forceTextView, which the pre-draw listener from setAutoTextSize reads later.
     */
    override fun onCreateView(url: String, param: JSONObject?) {
        options = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build()
        // With this passed as the root, the layout is attached to this view and inflate returns
        // that root, so mRoot is this view itself.
        mRoot = inflate(mActivity, Resource.getLayoutId(mActivity, "promotion_view_banner"), this) as PromotionView
        imageView = mRoot!!.findViewById(
            Resource.getViewId(
                mActivity,
                "promotion_view_custom_imageview"
            )
        )
        // This new instance is not added to the layout here; onCreateWebView returns the web view
        // that is already in the layout.
        mWebView = HiveWebView(mActivity)
        remainTimeTitleTextView = mRoot!!.findViewById(Resource.getViewId(mActivity, "remain_time_title_textView"))
        remainTimeTextView = mRoot!!.findViewById(Resource.getViewId(mActivity, "remain_time_textView"))

        setupImageView()
        drawRemainTimeLayout()
        drawOutline(mWebViewInfo)
        setAutoTextSize()
        imageBannerInstance = this
        // Stays hidden until the image load in show either completes or fails.
        imageBannerInstance?.setVisibility(View.GONE)

    }

    override fun showWebView(fillType: PromotionView.FillType, url: String, postData: String?) {
        super.showWebView(fillType, url, postData)
    }

    /**
     * Requires mRoot to be inflated; the cast fails unless the layout view with this id is a
     * HiveWebView, which is hidden because this banner shows only the image.
     */
    override fun onCreateWebView(): HiveWebView {
        val v = mRoot!!.findViewById<View>(
            Resource.getViewId(
                mActivity,
                "promotion_view_custom_webview"
            )
        ) as HiveWebView
        v.setVisibility(View.GONE)
        return v
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupImageView() {
        // The layout must contain this view, since a null result fails the non-null cast.
        val webview = mRoot!!.findViewById<View>(
            Resource.getViewId(
                Configuration.context,
                "promotion_view_custom_webview"
            )
        ) as WebView
        webview.setVisibility(View.GONE)
        // An image banner has no page load, so the base class spinner is hidden at once.
        promotion_view_spinner = mRoot!!.findViewById<View>(
            Resource.getViewId(
                Configuration.context,
                "promotion_view_spinner"
            )
        ) as ProgressBar
        if (promotion_view_spinner != null) {
            promotion_view_spinner!!.setVisibility(View.GONE)
        }

        if (imageView != null) {
            // Only ACTION_UP does work, but every event returns true, so the image keeps receiving
            // the gesture after ACTION_DOWN and gets its UP.
            imageView!!.setOnTouchListener(object : OnTouchListener {
                override fun onTouch(view: View?, event: MotionEvent): Boolean {
                    if (event.action == MotionEvent.ACTION_UP) {
                        // Ignore taps that follow the previous one too closely
                        if (HiveTime.hiveTimeTimestamp.time - mLastClickTime < MIN_CLICK_INTERVAL) {
                            return false
                        }
                        mLastClickTime = HiveTime.hiveTimeTimestamp.time

                        // The link opens only after the click log succeeds with result code 200; a
                        // transport failure or any other code is just logged.
                        PromotionNetwork.newsLogClickAPI(mWebViewInfo) { response ->
                            if (!response.response.isSuccess()) {
                                LoggerImpl.wL(
                                    Promotion.TAG,
                                    "[newsLogClick] request failed : " + response.response
                                )
                            } else if (response.response.resultCode != 200) {
                                LoggerImpl.wL(
                                    Promotion.TAG,
                                    "[newsLogClick] response failed : " + response.response
                                )
                            } else {
                                val link = java.lang.StringBuilder()
                                link.append(mWebViewInfo.bannerDetail?.bannerLink)
                                if (!response.response.tail.isBlank()) {
                                    link.append("&cid=").append(response.response.id)
                                    link.append("&tid=").append(response.response.tail)
                                }
                                val targetUri = Uri.parse(link.toString())
                                // LinkedHashMap keeps the order of queryParameterNames; for a
                                // repeated name getQueryParameter returns only the first value.
                                val params: MutableMap<String, String?> = LinkedHashMap()
                                for (queryName in targetUri.queryParameterNames) {
                                    try {
                                        params[queryName] = targetUri.getQueryParameter(queryName)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                                val scheme = Scheme(
                                    targetUri.scheme,
                                    targetUri.host,
                                    targetUri.path,
                                    params,
                                    targetUri.toString()
                                )
                                // processPromotionScheme is posted to the main looper, so it runs
                                // on the UI thread whichever thread delivers this callback.
                                Handler(Looper.getMainLooper()).post(object : Runnable {
                                    override fun run() {
                                        processPromotionScheme(scheme)
                                    }
                                })
                                // Reports the click through the view's standard click handling,
                                // including accessibility events.
                                view?.performClick()
                            }
                        }
                    }
                    return true
                }
            })
        }

        if (imageView != null) {
            imageView!!.setVisibility(View.VISIBLE)
        }
    }

    @MainThread
    override fun show(timeout: Long) {
        // The base show builds the view (onCreateView); with no timeout, since no page load ever
        // marks an image banner loaded.
        super.show(0)
        // This setting is global on the ImageLoader singleton, so it also holds for other callers.
        // An image that is not already cached fails with a network-denied reason instead of
        // downloading.
        ImageLoader.getInstance().denyNetworkDownloads(true)
        ImageLoader.getInstance().displayImage(
            mWebViewInfo.bannerDetail?.imageUrl,
            imageView,
            options,
            object : ImageLoadingListener {
                override fun onLoadingStarted(imageUri: String?, view: View?) {}
                // A failed load still reveals the view, then asks the listener to close it, so a
                // banner whose image is missing closes itself.
                override fun onLoadingFailed(
                    imageUri: String?,
                    view: View?,
                    failReason: FailReason?
                ) {
                    if (targetMainLayout != null) {
                        if (targetMainLayout != null) {
                            targetMainLayout!!.setVisibility(View.VISIBLE)
                        }
                    }
                    imageBannerInstance?.setVisibility(View.VISIBLE)
                    if (mRequirementListener != null) {
                        if (mRequirementListener != null) {
                            mRequirementListener!!.shouldViewClosed(mRoot)
                        }
                    }
                }

                // Reveals the target layout and this view; the open is logged only when an image
                // actually loaded.
                override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                    if (targetMainLayout != null) {
                        if (targetMainLayout != null) {
                            targetMainLayout!!.setVisibility(View.VISIBLE)
                        }
                    }
                    if (imageBannerInstance != null) {
                        imageBannerInstance?.setVisibility(View.VISIBLE)
                    }

                    // The open log result is not used here
                    PromotionNetwork.newsLogOpenAPI(
                        mWebViewInfo,
                        { }
                    )
                }

                override fun onLoadingCancelled(imageUri: String?, view: View?) {}
            })
    }

    /**
     * The strip is shown only when visiable equals "y". TextUtils.equals gives false for a null
     * value, so a missing eventPeriod leaves the layout as inflated.
     */
    private fun drawRemainTimeLayout() {
        val VISIBLE = mWebViewInfo.bannerDetail?.eventPeriod?.visiable
        if (!TextUtils.equals("y", VISIBLE)) return

        mRoot!!.findViewById<ConstraintLayout>(
            Resource.getViewId(
                mActivity,
                "promotion_banner_remain_time_layout"
            )
        ).setVisibility(View.VISIBLE)

        val title = mWebViewInfo.bannerDetail?.eventPeriod?.message
        remainTimeTitleTextView?.setText(title)

        val remainTime = mWebViewInfo.bannerDetail?.eventPeriod?.time
        remainTimeTextView?.setText(remainTime)
    }

    /**
     * The pre-draw listener waits for the first frame in which forceBtn has a height. Returning
     * true lets that frame draw with the listener still registered. Once a height exists, the
     * listener removes itself and returns false, cancelling that frame so the next draw uses the
     * new sizes.
     */
    private fun setAutoTextSize() {
        val observer = getViewTreeObserver()
        if (observer.isAlive()) {
            getViewTreeObserver().addOnPreDrawListener(object :
                ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    if (forceBtn.getMeasuredHeight() == 0) return true
                    val observer = getViewTreeObserver()
                    if (observer.isAlive()) {
                        getViewTreeObserver().removeOnPreDrawListener(this)
                    }
                    // getIdentifier returns 0 for an unknown name and getBoolean(0) throws, so
                    // this bool resource must exist.
                    val isTablet = resources.getBoolean(
                        mActivity.getResources()
                            .getIdentifier("com_galvivo_sdk_is_tablet", "bool", mActivity.getPackageName())
                    )
                    val rate = if (isTablet) 0.45f else 0.46f
                    val modifyRate = if (isTablet) 0.93f else 0.86f

                    // Example, phone: height 100 px at scaledDensity 2.0 gives 100 × 0.46 = 46 px,
                    // so 23 sp for the force text and 23 × 0.86 = 19.78 sp for both remaining-time
                    // texts. A tablet gets 22.5 sp and 20.925 sp.
                    val imageHeight = forceBtn.getMeasuredHeight()
                    val quarterHeight = imageHeight * rate
                    val textSizePx = quarterHeight / resources.displayMetrics.scaledDensity
                    // setTextSize(float) takes sp, so dividing pixels by scaledDensity above makes
                    // the text render at the computed pixel height.
                    forceTextView.setTextSize(textSizePx)
                    remainTimeTitleTextView.setTextSize(textSizePx * modifyRate)
                    remainTimeTextView.setTextSize(textSizePx * modifyRate)
                    return false
                }
            })
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun drawOutline(callbackWebviewInfo: PromotionNetwork.WebViewInfo) {
        val layout = findViewById<ConstraintLayout>(
            Resource.getViewId(Configuration.context, "promotion_view_banner_force_layout")
        )
        forceBtn = findViewById<AppCompatImageView>(
            Resource.getViewId(Configuration.context, "promotion_view_banner_force_btn")
        )
        forceTextView = findViewById<TextView>(
            Resource.getViewId(Configuration.context, "promotion_view_banner_force_textview")
        )
        // isOnForce tracks the pressed look so each animation plays once per change: moving
        // outside turns it off, moving back turns it on, and a release counts only while still
        // pressed. Other actions are not consumed.
        layout.setOnTouchListener(object : OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        if (!isOnForce) {
                            isOnForce = true
                            startForceOnAnimation()
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        if (isOnForce) {
                            isOnForce = false
                            startForceOffAnimation()
                            if (isViewInside(view, event)) {
                                // The close request runs 300 ms after the release. The listener is
                                // cleared afterwards, so a second delayed run finds it null and
                                // does nothing.
                                postDelayed(object : Runnable {
                                    override fun run() {
                                        if (mRequirementListener != null) {
                                            // Only the force button memorizes the off-auto params,
                                            // and it does so before asking for the close.
                                            PromotionDialog.memorizeOffAutoParams(
                                                callbackWebviewInfo.typeWebView,
                                                callbackWebviewInfo.pid
                                            )

                                            if (mRequirementListener != null) {
                                                mRequirementListener!!.shouldViewClosed(mRoot)
                                            }
                                            mRequirementListener = null
                                        }
                                    }
                                }, 300)
                            }
                        }
                    }
                    MotionEvent.ACTION_MOVE -> if (isViewInside(view, event)) {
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
                    else -> return false
                }
                return true
            }
        })

        closeBtn = findViewById<AppCompatImageView>(
            Resource.getViewId(Configuration.context, "promotion_view_banner_close_btn")
        )
        // Uses the same press logic as the force button but closes without memorizing any params.
        closeBtn!!.setOnTouchListener(object : OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        if (!isOnClose) {
                            isOnClose = true
                            startCloseOnAnimation()
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        if (isOnClose) {
                            isOnClose = false
                            startCloseOffAnimation()
                            if (isViewInside(view, event)) {
                                postDelayed(object : Runnable {
                                    override fun run() {
                                        if (mRequirementListener != null) {
                                            if (mRequirementListener != null) {
                                                mRequirementListener!!.shouldViewClosed(mRoot)
                                            }
                                            mRequirementListener = null
                                        }
                                    }
                                }, 300)
                            }
                        }
                    }
                    MotionEvent.ACTION_MOVE -> if (isViewInside(view, event)) {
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
                    else -> return false
                }
                return true
            }
        })
    }

    /**
     * Only stores the layout; it becomes visible when the image load in show completes or fails,
     * so call this before the load ends.
     */
    fun addViewSelf(mMainLayout: FrameLayout) {
        targetMainLayout = mMainLayout
    }

    internal var isOnForce: Boolean = false
    internal var isOnClose: Boolean = false
    internal var mLastClickTime: Long = 0L
    /**
     * Coordinates are relative to the touched view, with edges inclusive. Example: for an 80×40
     * view, (80, 40) is inside and (81, 10) is outside; a null view is never inside.
     */
    internal fun isViewInside(v: View?, e: MotionEvent): Boolean {
        val inside = (v != null) &&
                e.getX() >= 0 &&
                e.getY() >= 0 &&
                e.getX() <= v!!.getMeasuredWidth() &&
                e.getY() <= v.getMeasuredHeight()
        return inside
    }

    /**
     * A new animated drawable is created on every press. If create returns null, the button image
     * stays as it was but the text colour still switches.
     */
    internal fun startForceOnAnimation() {
        @DrawableRes val forceFromOffToOnAnimation: Int =
            Resource.getDrawableId(mActivity, "promotion_banner_force_from_off_to_on")
        val drawable: AnimatedVectorDrawableCompat? =
            AnimatedVectorDrawableCompat.create(
                Configuration.context,
                forceFromOffToOnAnimation
            )
        if (drawable != null) {
            forceBtn!!.setImageDrawable(drawable)
            drawable.start()
        }
        @ColorInt val btnTextOnColor: Int =
            Resource.getColor(mActivity, "com_galvivo_sdk_promotion_banner_force_text_on_color")
        forceTextView!!.setTextColor(btnTextOnColor)
    }

    internal fun startForceOffAnimation() {
        @DrawableRes val forceFromOnToOffAnimation: Int =
            Resource.getDrawableId(mActivity, "promotion_banner_force_from_on_to_off")
        val drawable: AnimatedVectorDrawableCompat? =
            AnimatedVectorDrawableCompat.create(
                Configuration.context,
                forceFromOnToOffAnimation
            )
        if (drawable != null) {
            forceBtn!!.setImageDrawable(drawable)
            drawable.start()
        }
        @ColorInt val btnTextOffColor: Int =
            Resource.getColor(mActivity, "com_galvivo_sdk_promotion_banner_force_text_off_color")
        forceTextView!!.setTextColor(btnTextOffColor)
    }

    /**
     * The close animations change only the button image; unlike the force button, no text colour
     * is set.
     */
    internal fun startCloseOnAnimation() {
        @DrawableRes val forceFromDownToUpAnimation: Int =
            Resource.getDrawableId(mActivity, "promotion_banner_close_from_down_to_up")
        val drawable: AnimatedVectorDrawableCompat? =
            AnimatedVectorDrawableCompat.create(mActivity, forceFromDownToUpAnimation)
        if (drawable != null) {
            closeBtn!!.setImageDrawable(drawable)
            drawable.start()
        }
    }

    internal fun startCloseOffAnimation() {
        @DrawableRes val forceFromUpToDownAnimation: Int =
            Resource.getDrawableId(Configuration.context, "promotion_banner_close_from_up_to_down")
        val drawable: AnimatedVectorDrawableCompat? =
            AnimatedVectorDrawableCompat.create(
                Configuration.context,
                forceFromUpToDownAnimation
            )
        if (drawable != null) {
            closeBtn!!.setImageDrawable(drawable)
            drawable.start()
        }
    }

    companion object {
        /**
         * Minimum gap between accepted image taps, in the same units as
         * HiveTime.hiveTimeTimestamp.time.
         */
        private const val MIN_CLICK_INTERVAL: Long = 1000
    }
}
