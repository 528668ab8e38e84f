/*
 * Hosts a full-screen dialog with a HiveWebView that POSTs data to a URL, and reports a value
 * picked up from a scheme navigation back through a listener when the dialog closes. The
 * constructor builds everything at once: it inflates the layout, scales the top bar to the screen,
 * sets up the close control's touch colors and starts the POST load. show() posts the dialog to
 * the main looper. Every dismissal, whether from the close control or a matching scheme, reaches
 * the dismiss listener, which passes the current select value (possibly null) to onWebViewFinish.
 * WebViewCallBack is an inner class, so it reads scheme and host and writes select and
 * webViewDialog on the enclosing instance.
 */
package com.galvivo.auth

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.prilerex.hivecore.HiveWebView
import com.prilerex.hivecore.HiveWebViewClient
import com.prilerex.hivecore.Scheme
import com.galvivo.Auth
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Resource
import com.galvivo.ui.effect.ColorAnimation

import java.io.UnsupportedEncodingException

internal class LoginCenterSelectDialog {
    private val activity: Activity

    private var authLoginCenterSelectDialogListener: AuthLoginCenterSelectDialogListener? = null

    /**
     * Stays null until WebViewCallBack handles a matching scheme, so closing with the close
     * control alone reports null.
     */
    private var select: String? = null
    /**
     * Only the six-argument constructor sets scheme and host. With the four-argument one both stay
     * null, and TextUtils.equals(null, x) is true only when x is also null.
     */
    private var scheme: String? = null
    private var host: String? = null

    private lateinit var topLayout: RelativeLayout
    private lateinit var hiveLogo: ImageView
    private lateinit var closeButton: ImageView
    private lateinit var closeButtonText: TextView

    private lateinit var closeButtonAnimation: ColorAnimation
    private lateinit var closeButtonTextAnimation: ColorAnimation

    /**
     * Returns false until webViewDialog has been assigned, which happens at the end of either
     * constructor.
     */
    fun isShowing(): Boolean = if (this::webViewDialog.isInitialized) webViewDialog.isShowing else false

    private lateinit var webViewDialog: Dialog

    constructor(
            activity: Activity,
            url: String,
            postData: String,
            onPostWebViewListener: AuthLoginCenterSelectDialogListener?) {

        LoggerImpl.iL(Auth.TAG, "[AuthLoginCenterSelectDialog] url : $url , postData : $postData")
        LoggerImpl.iR(Auth.TAG, "[AuthLoginCenterSelectDialog] url : $url")

        this.activity = activity
        this.authLoginCenterSelectDialogListener = onPostWebViewListener
        // The dismiss listener set inside onCreateWebViewDialog reads select when the dialog is
        // dismissed, not when it is built, so a value stored later is still delivered.
        this.webViewDialog = onCreateWebViewDialog(url, postData)
    }

    constructor(
            activity: Activity,
            url: String,
            postData: String,
            scheme: String,
            host: String,
            onPostWebViewListener: AuthLoginCenterSelectDialogListener?
    ) {

        LoggerImpl.iL(Auth.TAG, "[AuthLoginCenterSelectDialog] url : $url , postData : $postData")
        LoggerImpl.iR(Auth.TAG, "[AuthLoginCenterSelectDialog] url : $url")

        this.activity = activity
        this.scheme = scheme
        this.host = host
        this.authLoginCenterSelectDialogListener = onPostWebViewListener
        this.webViewDialog = onCreateWebViewDialog(url, postData)
    }

    fun show() {
        LoggerImpl.i(Auth.TAG, "[AuthLoginCenterSelectDialog] show")

        // Posting to the main looper lets show() be called from any thread; the dialog appears on
        // a later loop pass, not before this returns.
        Handler(Looper.getMainLooper()).post { webViewDialog.show() }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun onCreateWebViewDialog(strURL: String, postData: String): Dialog {

        val dialog = Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen)
        // Runs on every dismissal path, including the close control and both scheme branches in
        // WebViewCallBack.
        dialog.setOnDismissListener {
            if (authLoginCenterSelectDialogListener != null) {
                authLoginCenterSelectDialogListener!!.onWebViewFinish(select)
            }
        }

        dialog.setContentView(Resource.getLayoutId(activity, "social_dialog"))

        topLayout = dialog.findViewById<View>(Resource.getViewId(activity, "social_DialogTopBar")) as RelativeLayout
        val view = dialog.findViewById<View>(Resource.getViewId(activity, "social_HiveWebview")) as HiveWebView
        val webViewProgressBar = dialog.findViewById<View>(Resource.getViewId(activity, "social_HiveSpinner")) as ProgressBar
        hiveLogo = dialog.findViewById<View>(Resource.getViewId(activity, "social_HiveHome")) as ImageView
        closeButton = dialog.findViewById<View>(Resource.getViewId(activity, "social_BackToGameArrow")) as ImageView
        closeButtonText = dialog.findViewById<View>(Resource.getViewId(activity, "social_BackToGame")) as TextView

        // Must come after the findViewById calls above, because it reads and changes those views'
        // layout params.
        updateNativeTopBar()

        webViewProgressBar.visibility = View.GONE

        // Both colors use alpha 117 of 255: a translucent white for the text and a translucent
        // black behind the arrow.
        val focusedColor = Color.argb(117, 255, 255, 255)
        val unFocusedColor = Color.argb(117, 0, 0, 0)

        closeButtonTextAnimation = ColorAnimation(closeButtonText, Color.WHITE, focusedColor, ANIMATION_DELAY_MS)
        closeButtonAnimation = ColorAnimation(closeButton, Color.TRANSPARENT, unFocusedColor, ANIMATION_DELAY_MS)


        closeButtonText.setOnTouchListener { _, motionEvent -> onCloseButtonTouch(motionEvent, ANIMATION_DELAY_MS) }

        closeButton.setOnTouchListener { _, motionEvent ->
            // Shift the touch so it is measured from the text's left edge, like touches on the text itself
            motionEvent.setLocation(motionEvent.x + (closeButton.left - closeButtonText.left), motionEvent.y)
            onCloseButtonTouch(motionEvent, ANIMATION_DELAY_MS)
        }

        createWebView(view, strURL, postData)

        return dialog
    }

    /**
     * Touch coordinates are taken relative to the text's left edge (the arrow listener shifts its
     * events to match), so adding the rect's left and top tests them in parent coordinates.
     * Example: text.left=500, arrow.right=560, top=0, bottom=40; a move at x=30, y=10 tests
     * (530,10), which is inside, so the change animation runs; x=80 tests (580,10), which is
     * outside, so both reverse.
     */
    private fun onCloseButtonTouch(event: MotionEvent, animationDelay: Long): Boolean {
        val startX = closeButtonText.left
        val startY = closeButtonText.top
        val endX = closeButton.right
        val endY = closeButton.bottom
        val closeButtonRect = Rect(startX, startY, endX, endY)

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                closeButtonTextAnimation.startChangeAnimation()
                closeButtonAnimation.startChangeAnimation()
            }

            MotionEvent.ACTION_MOVE -> {
                if (closeButtonRect.contains(closeButtonRect.left + event.x.toInt(), closeButtonRect.top + event.y.toInt())) {
                    closeButtonTextAnimation.startChangeAnimation()
                    closeButtonAnimation.startChangeAnimation()
                } else {
                    closeButtonTextAnimation.startReverseAnimation()
                    closeButtonAnimation.startReverseAnimation()
                }
            }

            MotionEvent.ACTION_UP -> {
                if (closeButtonRect.contains(closeButtonRect.left + event.x.toInt(), closeButtonRect.top + event.y.toInt())) {
                    // Waits ANIMATION_DELAY_MS (150 ms) before dismissing, leaving the color
                    // change visible for that long.
                    Handler(Looper.getMainLooper()).postDelayed({ dismiss() }, animationDelay)
                } else {
                    closeButtonTextAnimation.startReverseAnimation()
                    closeButtonAnimation.startReverseAnimation()
                }
            }

            else -> return false
        }
        // Returning true for ACTION_DOWN keeps the following MOVE and UP events coming to this
        // listener; other actions are not consumed.
        return true
    }

    /**
     * Scales a design size by the screen width in dp, using separate landscape and portrait
     * tables. Example: portrait at 360 dp wide and density 3, size 68 gives 68/1.7777778=38.25,
     * floored to 38 dp, then 114 px. For text, 28/1.7777778=15.75 rounds to 16 and stays
     * unconverted.
     */
    private fun setTopBarSize(size: Int, isText: Boolean): Int {

        val displayMetrics = activity.resources.displayMetrics
        // On API 24+ in multi-window mode, Android.getDisplaySize is used; otherwise
        // Android.getRealDisplaySize is used.
        val displaySize: Point = if ((Build.VERSION.SDK_INT >= 24 && activity.isInMultiWindowMode)) {
            Android.getDisplaySize(activity)
        } else {
            Android.getRealDisplaySize(activity)
        }

        // Converts pixels to dp so the thresholds below are density-independent.
        val displayWidth = displaySize.x / displayMetrics.density
        val displayHeight = displaySize.y / displayMetrics.density

        // Width greater than height picks the landscape table, so a square screen uses the
        // portrait table.
        var tempSize = when {
            displayWidth > displayHeight -> {
                when {
                    displayWidth >= 1024 -> {
                        size / 1.0f
                    }
                    displayWidth >= 768 -> {
                        size / 1.25F
                    }
                    displayWidth >= 736 -> {
                        size / 1.3043479F
                    }
                    displayWidth >= 640 -> {
                        size / 1.5F
                    }
                    displayWidth >= 568 -> {
                        size / 1.6901408F
                    }
                    displayWidth >= 480 -> {
                        size / 2.0F
                    }
                    else -> {
                        size / 2.0F
                    }
                }
            }
            else -> {
                when {
                    displayWidth >= 640 -> {
                        size / 1.0F
                    }
                    displayWidth >= 600 -> {
                        size / 1.0666667F
                    }
                    displayWidth >= 480 -> {
                        size / 1.3333334F
                    }
                    displayWidth >= 414 -> {
                        size / 1.5458937F
                    }
                    displayWidth >= 360 -> {
                        size / 1.7777778F
                    }
                    else -> {
                        size / 2.0F
                    }
                }
            }
        }
        if (isText) {
            return Math.round(tempSize)
        }
        // Non-text sizes are floored to whole dp before conversion to pixels, then rounded to an
        // int.
        tempSize = Math.floor(tempSize.toDouble()).toInt().toFloat()
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tempSize, displayMetrics))
    }

    /**
     * Changes the existing layout params in place and then invalidates the top bar. This runs
     * before the dialog is shown, so the first layout uses these sizes.
     */
    private fun updateNativeTopBar() {
        val topBarParams = topLayout.layoutParams
        topBarParams.height = setTopBarSize(DEFAULT_TOP_BAR_HEIGHT, false)

        val logoParams = hiveLogo.layoutParams as RelativeLayout.LayoutParams
        logoParams.width = setTopBarSize(DEFAULT_HIVE_LOGO_WIDTH, false)
        logoParams.height = setTopBarSize(DEFAULT_HIVE_LOGO_HEIGHT, false)
        logoParams.leftMargin = setTopBarSize(DEFAULT_HIVE_LOGO_MARGIN_LEFT, false)

        val closeButtonParams = closeButton.layoutParams as RelativeLayout.LayoutParams
        closeButtonParams.width = setTopBarSize(DEFAULT_CLOSE_BUTTON_WIDTH, false)
        closeButtonParams.height = setTopBarSize(DEFAULT_CLOSE_BUTTON_HEIGHT, false)
        closeButtonParams.rightMargin = setTopBarSize(DEFAULT_CLOSE_BUTTON_MARGIN_RIGHT, false)

        val closeButtonTextParams = closeButtonText.layoutParams as RelativeLayout.LayoutParams
        closeButtonTextParams.rightMargin = setTopBarSize(DEFAULT_CLOSE_BUTTON_TEXT_MARGIN_RIGHT, false)

        // Text size stays unconverted because TextView.setTextSize(float) treats its value as sp.
        closeButtonText.setTextSize(setTopBarSize(DEFAULT_CLOSE_BUTTON_TEXT_SIZE, true).toFloat())
        topLayout.invalidate()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(webView: HiveWebView, strURL: String, postData: String): View {
        var postData = postData

        if (TextUtils.isEmpty(postData)) {
            postData = ""
        }

        webView.settings.builtInZoomControls = true
        webView.settings.useWideViewPort = true

        webView.setPadding(0, 0, 0, 0)
        // An inner-class client, so scheme callbacks can store select and dismiss this dialog.
        webView.webViewClient = WebViewCallBack()
        webView.settings.javaScriptEnabled = true

        try {
            // The body is sent as UTF-8 bytes through postUrlCI; an empty postData sends an empty
            // body.
            val postDataBytes = postData.toByteArray(Charsets.UTF_8)
            webView.postUrlCI(strURL, postDataBytes)
        } catch (e: UnsupportedEncodingException) {
            LoggerImpl.w(Auth.TAG, "[LoginCenterSelectDialog] createWebView Exception : $e")
        }

        return webView
    }

    inner class WebViewCallBack : HiveWebViewClient() {
        /**
         * Set by the first handled matching scheme. Later matches fall through to
         * super.schemeEvent, so select is captured only once.
         */
        var isProgressingScheme = false

        /**
         * Created lazily on the first page start. Cancelable, so the user can close the spinner
         * while the page keeps loading.
         */
        internal val webProgressDialog: ProgressDialog by lazy {
            ProgressDialog(activity).apply{
                setMessage(setLoadingText())
                setCancelable(true)
            }
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            LoggerImpl.d(Auth.TAG, "[LoginCenterSelectDialog] onPageStarted url: $url")

            // Shown at each page start and closed in onPageFinished or when a matching scheme ends
            // the flow.
            webProgressDialog.show()
        }

        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.d(Auth.TAG, "[LoginCenterSelectDialog] schemeEvent: $scheme")

            try {
                //login center
                if (TextUtils.equals(this@LoginCenterSelectDialog.scheme, scheme.scheme) && TextUtils.equals(this@LoginCenterSelectDialog.host, scheme.host)) {
                    if (!isProgressingScheme) {
                        isProgressingScheme = true
                        this@LoginCenterSelectDialog.select = scheme.url

                        if (webProgressDialog.isShowing) webProgressDialog.dismiss()
                        // Dismissing triggers the dialog's dismiss listener, which delivers the
                        // select value stored just above.
                        webViewDialog.dismiss()
                        return true
                    }
                } else if (TextUtils.equals("c2s", scheme.scheme) && TextUtils.equals("logincenter", scheme.host)) {
                    if (!isProgressingScheme) {
                        isProgressingScheme = true
                        this@LoginCenterSelectDialog.select = scheme.parameter["vid"]
                        if (webProgressDialog.isShowing) webProgressDialog.dismiss()
                        webViewDialog.dismiss()
                        return true
                    }
                }
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[LoginCenterSelectDialog] schemeEvent Exception : $e")
            }

            return super.schemeEvent(view, scheme)
        }

        override fun onPageFinished(view: WebView, url: String) {
            LoggerImpl.d(Auth.TAG, "[LoginCenterSelectDialog] onPageFinished url: $url")
            super.onPageFinished(view, url)

            if (webProgressDialog.isShowing) webProgressDialog.dismiss()
        }

        fun setLoadingText(): String {
            // Falls back to the literal text when the resource lookup returns null.
            return Resource.getString("hive_logincenter_select_dialog_loading") ?: "Loading..."
        }
    }

    /**
     * Used by the close control after its delay. select keeps whatever a scheme event stored,
     * which is null if none did.
     */
    internal fun dismiss() {
        webViewDialog.dismiss()
    }

    /**
     * onWebViewFinish is called once per dismissal with select, which is null when no matching
     * scheme was handled.
     */
    interface AuthLoginCenterSelectDialogListener {
        fun onWebViewFinish(select: String?)
    }

    companion object {
        /**
         * Used both as the ColorAnimation argument and as the delay before the close control
         * dismisses.
         */
        private const val ANIMATION_DELAY_MS = 150L

        /**
         * Design sizes for the top bar. Each one goes through setTopBarSize, so these values are
         * used as-is only where its divisor is 1.
         */
        private const val DEFAULT_TOP_BAR_HEIGHT = 68
        private const val DEFAULT_HIVE_LOGO_WIDTH = 125
        private const val DEFAULT_HIVE_LOGO_HEIGHT = 24
        private const val DEFAULT_HIVE_LOGO_MARGIN_LEFT = 20
        private const val DEFAULT_CLOSE_BUTTON_WIDTH = 16
        private const val DEFAULT_CLOSE_BUTTON_HEIGHT = 26
        private const val DEFAULT_CLOSE_BUTTON_MARGIN_RIGHT = 20
        private const val DEFAULT_CLOSE_BUTTON_TEXT_MARGIN_RIGHT = 10
        private const val DEFAULT_CLOSE_BUTTON_TEXT_SIZE = 28
    }
}
