/*
 * Shows a full-screen dialog that holds a web view for an in-app purchase flow, in one of two
 * modes: a payment page with no toolbar, or a store page with back and close buttons. The
 * constructor builds the web view and layout, and show() then chooses what to load and shows the
 * dialog on the UI thread. The WebViewCallBack client tracks page loads, swaps in a bundled local
 * payment page on main-frame errors or a 10-second timeout, and intercepts custom schemes. A
 * result scheme URL is kept in scheme and handed to listener whenever the dialog is dismissed, or
 * an empty string if none arrived.
 */
package com.galvivo.iapv4

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hivecore.HiveWebView
import com.prilerex.hivecore.HiveWebViewClient
import com.prilerex.hivecore.Scheme
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Resource
import com.galvivo.iapv4.lebi.LebiOnWXPay
import com.galvivo.ui.effect.setTouchEffect
import java.io.UnsupportedEncodingException
import org.json.JSONException
import org.json.JSONObject

/**
 * listener is called on the UI thread each time the dialog is dismissed, with the stored scheme
 * URL or an empty string.
 */
class IAPWebViewDialog(val actionType: ACTION_TYPE,
                       val url: String,
                       val postString: String,
                       val listener: (scheme: String) -> Unit) {

    enum class ACTION_TYPE {
        ACTION_PAYMENT, ACTION_LEBISTORE
    }

    /**
     * The activity is captured once at construction and reused for the dialog, the handler,
     * resource decoding and the alert and progress dialogs.
     */
    internal val activity: Activity = HiveActivity.getRecentActivity()
    internal val iapDialog = IAPDialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
    /**
     * Bound to the main looper, so the timeout runnable posted from onPageStarted runs on the UI
     * thread, where the web view may be touched.
     */
    internal val mHandler = Handler(activity.mainLooper)

    /**
     * Falls back to a fixed English string when the resource lookup returns null.
     */
    internal val loadingText: String = Resource.getString("hive_useragree_dialog_loading") ?: "Loading..."
    internal var mBackButton: ImageView? = null          // Webview back btn
    internal var mCloseButton: ImageView? = null         // Webview close btn
    /**
     * Set per mode in init and read only by IAPDialog.onBackPressed.
     */
    internal var isCancelable = true                     // Flag to cancel dialog

    /**
     * Assigned in both named branches of init; reading it before assignment would throw.
     */
    internal lateinit var mWebView: HiveWebView     // Webview
    /**
     * Set only by schemeEvent on a marketSelectResult URL; while null, dismiss passes an empty
     * string to listener.
     */
    private var scheme: String? = null

    init {
        when (actionType) {
            ACTION_TYPE.ACTION_PAYMENT -> {
                isCancelable = false
                // Payment mode: the web view is the whole content, and mBackButton and
                // mCloseButton stay null.
                mWebView = createWebView()
                iapDialog.setContentView(mWebView)
            }
            ACTION_TYPE.ACTION_LEBISTORE -> {
                isCancelable = true
                mWebView = createWebView()
                // Store mode uses system icons; the close icon is thresholded to black and white
                // before being placed in the toolbar.
                val backIcon = BitmapFactory.decodeResource(activity.getResources(), android.R.drawable.ic_media_rew)
                val closeIcon = BitmapFactory.decodeResource(activity.getResources(), android.R.drawable.ic_menu_close_clear_cancel)
                val closeIconBlackWhite = convertBlackNWhite(closeIcon)

                iapDialog.setContentView(createBaseView(activity, mWebView, backIcon, closeIconBlackWhite))
            }
            else -> {
                // dismiss dialog
                iapDialog.dismiss()
            }
        }
    }

    /**
     * Chooses the load path: a blank URL in payment mode loads the bundled local page, an empty
     * postString issues a plain load of url, and anything else POSTs postString as the body.
     */
    fun show() {
        if (url.isBlank() && actionType === ACTION_TYPE.ACTION_PAYMENT) {
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog webview local loadData")
            var htmlStr = IAPMarketSelectionPage.getShowPaymentLocalHTMLSource(activity)
            // Below Jelly Bean each literal % is replaced by its HTML entity so loadData does not
            // read it as the start of a percent escape.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                htmlStr = htmlStr.replace("%".toRegex(), "&#37;")
            }
            // On Jelly Bean and later the charset is carried in the MIME type as well as the
            // encoding argument.
            mWebView.loadData(htmlStr, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                "text/html;charset=UTF-8"
            else
                "text/html", "UTF-8")

        } else if (postString.isBlank()) {
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog webview loadUrl: " + url)
            mWebView.loadUrlCI(url)
        } else {
            // If the conversion throws, postData stays null and is still passed to postUrlCI.
            var postData: ByteArray? = null
            try {
                postData = postString.toByteArray()
            } catch (e: UnsupportedEncodingException) {
                LoggerImpl.w("[HiveIAP] IAPWebViewDialog showWebView error: " + e)
            }

            LoggerImpl.d("[HiveIAP] IAPWebViewDialog webview postUrl: " + url + ", postData: " + postString)
            mWebView.postUrlCI(url, postData)
        }


        // Only the dialog show is posted to the UI thread; the load calls above run on the
        // caller's thread.
        activity.runOnUiThread { iapDialog.show() }
    }

    //================================================================================
    // WebView
    //================================================================================

    inner class IAPDialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {
        /**
         * Back first walks the web history; only when none is left does it close the dialog,
         * dismissing first if isCancelable and then falling through to the default Dialog
         * handling.
         */
        override fun onBackPressed() {
            if (this@IAPWebViewDialog.mWebView.canGoBack()) {
                this@IAPWebViewDialog.mWebView.goBack()
            } else {
                if (isCancelable) this.dismiss()
                super.onBackPressed()
            }
        }

        override fun dismiss() {
            // UI에 관련된 처리는 UI스레드에서 처리할 수 있게 보냄.
            this@IAPWebViewDialog.activity.runOnUiThread { listener(scheme ?: "") }

            super.dismiss()
        }

        /**
         * Reapplies the system UI visibility listener to the decor view each time the dialog
         * regains focus.
         */
        override fun onWindowFocusChanged(hasFocus: Boolean) {
            super.onWindowFocusChanged(hasFocus)
            if (hasFocus) {
                val decorView = this.getWindow()?.getDecorView()
                Android.setOnSystemUiVisibilityChangeListener(decorView)
            }
        }
    }

    inner class WebViewCallBack : HiveWebViewClient() {
        /**
         * One spinner per client: it is shown at every page start and hidden at every page finish.
         */
        val webProgressDialog: ProgressDialog = ProgressDialog(this@IAPWebViewDialog.activity)
        /**
         * True from a page start until its finish; the delayed timeout runnable acts only while it
         * is still true.
         */
        var webViewTimeoutFlag: Boolean = false

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog onPageStarted url : $url")

            webViewTimeoutFlag = true

            // 10000 ms after each page start, if no onPageFinished has cleared the flag, payment
            // mode replaces the stuck page with the local payment page; store mode leaves it
            // loading.
            mHandler.postDelayed(
                    { // Webview timeout process
                        if (webViewTimeoutFlag) {
                            if (this@IAPWebViewDialog.actionType === ACTION_TYPE.ACTION_PAYMENT) {
                                var htmlStr = IAPMarketSelectionPage.getShowPaymentLocalHTMLSource(this@IAPWebViewDialog.activity)
                                val webView = this@IAPWebViewDialog.mWebView
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    htmlStr = htmlStr.replace("%".toRegex(), "&#37;")
                                }
                                webView.loadData(htmlStr, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                    "text/html;charset=UTF-8"
                                else
                                    "text/html", "UTF-8")
                            }
                        }
                    }, 10000)

            webProgressDialog.setMessage(loadingText)
            // The user can dismiss the spinner with back without closing the web dialog.
            webProgressDialog.setCancelable(true)

            activity.runOnUiThread { webProgressDialog.show() }

            super.onPageStarted(view, url, favicon)
        }

        /**
         * Legacy error callback used on older platforms. In payment mode any failure replaces the
         * page with the local payment page; store mode keeps the default handling.
         */
        @Deprecated("")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            LoggerImpl.w("[HiveIAP] IAPWebViewDialog (Deprecated) onReceivedError errorCode: $errorCode, $description, failingUrl: $failingUrl")

            if (this@IAPWebViewDialog.actionType === ACTION_TYPE.ACTION_PAYMENT) {
                var htmlStr = IAPMarketSelectionPage.getShowPaymentLocalHTMLSource(this@IAPWebViewDialog.activity)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    htmlStr = htmlStr.replace("%".toRegex(), "&#37;")
                }
                view.loadData(htmlStr, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    "text/html;charset=UTF-8"
                else
                    "text/html", "UTF-8")
            } else {
                super.onReceivedError(view, errorCode, description, failingUrl)
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Only main-frame failures trigger the local fallback; failed images, scripts and
            // other subresources go to the default handling so one missing asset does not replace
            // the page.
            if (request.isForMainFrame) {
                LoggerImpl.w("[HiveIAP] IAPWebViewDialog onReceivedError errorCode: " + error.getErrorCode() + ", " + error.getDescription() + ", failingUrl: " + request.getUrl())

                if (this@IAPWebViewDialog.actionType === ACTION_TYPE.ACTION_PAYMENT) {
                    var htmlStr = IAPMarketSelectionPage.getShowPaymentLocalHTMLSource(this@IAPWebViewDialog.activity)
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        htmlStr = htmlStr.replace("%".toRegex(), "&#37;")
                    }
                    view.loadData(htmlStr, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        "text/html;charset=UTF-8"
                    else
                        "text/html", "UTF-8")
                } else {
                    super.onReceivedError(view, request, error)
                }
            } else {
                super.onReceivedError(view, request, error)
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            // HTTP error statuses are only logged, so a 404 or 500 page stays on screen and the
            // timeout flag is still cleared by onPageFinished.
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog onReceivedHttpError statusCode: " + errorResponse.statusCode + ", failingUrl: " + request.url)
            super.onReceivedHttpError(view, request, errorResponse)
        }

        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog schemeEvent url : $scheme")
            var bReturn = false

            try {
                if ("c2s" == scheme.scheme && "marketSelectResult" == scheme.host) {
                    // close webview, send result
                    this@IAPWebViewDialog.scheme = scheme.url

                    this@IAPWebViewDialog.iapDialog.dismiss()
                    bReturn = true
                } else if ("gcp" == scheme.getScheme() && "purchaseRequest" == scheme.getHost()) {
                    // 중국향 레비상점 위챗페이 구매 요청시 예외처리
                    LebiOnWXPay.purchaseLebiOnWechat(activity, Uri.parse(scheme.getUrl()),
                            object : LebiOnWXPay.OnWXPayListener {

                                // Success, failure and cancel all post the same result form back
                                // to the page; the outcome is carried in the data fields.
                                override fun onPurchaseSuccess(data: JSONObject?) {
                                    sendResults(data)
                                }

                                override fun onPurchaseFail(data: JSONObject?) {
                                    sendResults(data)
                                }

                                override fun onPurchaseCancel(data: JSONObject?) {
                                    sendResults(data)
                                }

                                // Builds a form body such as wid=A&orderid=B&isSvc=C&errCode=,
                                // where errCode becomes empty if absent. Null data or a missing
                                // appId, orderId or isSvc throws JSONException, which is caught so
                                // nothing is posted. The target keeps only the scheme and host of
                                // the charge URL and appends a fixed callback path.
                                fun sendResults(data: JSONObject?) {
                                    try {
                                        if (data == null) {
                                            throw JSONException("json data is null")
                                        }

                                        var result = "wid=" + data.getString("appId")
                                        result += "&orderid=" + data.getString("orderId")
                                        result += "&isSvc=" + data.getString("isSvc")
                                        result += "&errCode=" + data.optString("errCode")

                                        val chargeUrl = Uri.parse(UrlManager.LebiWeb.charge)
                                        val path = chargeUrl.getScheme() + "://" + chargeUrl.getHost() + "/cn/cash/wechatpay/callBack.jsp"

                                        try {
                                            val webData = result.toByteArray()
                                            view.postUrl(path, webData)
                                        } catch (e: UnsupportedEncodingException) {
                                            e.printStackTrace()
                                        }

                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    }

                                }
                            })

                    bReturn = true
                }
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] IAPWebViewDialog url scheme error: " + e)
            }


            return bReturn
        }

        /**
         * Clears the timeout flag, hides the spinner, and syncs the back button with history:
         * enabled and untinted when there is history, otherwise disabled and tinted dark gray. In
         * payment mode mBackButton is null, so that part is skipped.
         */
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)

            LoggerImpl.d("[HiveIAP] IAPWebViewDialog WebViewCallBack onPageFinished url: $url")

            webViewTimeoutFlag = false

            if (webProgressDialog.isShowing()) {
                webProgressDialog.dismiss()
            }

            if (this@IAPWebViewDialog.mWebView.canGoBack()) {
                if (mBackButton != null) {
                    mBackButton?.setEnabled(true)
                    mBackButton?.getDrawable()?.clearColorFilter()
                }
            } else {
                if (mBackButton != null) {
                    mBackButton?.setEnabled(false)
                    mBackButton?.getDrawable()?.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP)
                }
            }
        }
    }

    /**
     *
     * WebView Dialog의 내장 View를 생성한다.
     */
    private fun createBaseView(context: Context,
                               webView: WebView,
                               backImg: Bitmap,
                               closeImg: Bitmap): View {
        // A vertical column: the toolbar row on top, then the web view below it.
        val layout = LinearLayout(context)
        layout.setLayoutParams(android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.FILL_PARENT,
                android.widget.LinearLayout.LayoutParams.FILL_PARENT)
        )

        layout.setOrientation(android.widget.LinearLayout.VERTICAL)
        layout.setGravity(Gravity.TOP)

        val l = LinearLayout(context)
        l.setLayoutParams(android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.FILL_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT)
        )
        l.setOrientation(android.widget.LinearLayout.HORIZONTAL)
        l.setGravity(Gravity.CENTER)

        // Back and close both have weight 1, so they split the toolbar row equally.
        mBackButton = ImageView(context).apply {
            setLayoutParams(android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.FILL_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            )
            setImageBitmap(backImg)
            setTouchEffect {
                // Checks history again, so a tap has no effect when there is nowhere to go back
                // to.
                if (webView.canGoBack()) webView.goBack()
            }
        }

        mCloseButton = ImageView(context).apply {
            setLayoutParams(android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.FILL_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            )
            setImageBitmap(closeImg)
            setTouchEffect {
                // Goes through IAPDialog.dismiss, so listener fires with whatever scheme has been
                // stored so far.
                iapDialog.dismiss()
            }
        }

        l.addView(mBackButton)
        l.addView(mCloseButton)

        layout.addView(l)
        layout.addView(webView)

        return layout
    }

    /**
     *
     * IAP용 WebView를 생성한다.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(): HiveWebView {
        // Every web view gets its own WebViewCallBack, so the spinner and timeout flag belong to
        // that view.
        val webview = HiveWebView(activity)

        webview.setLayoutParams(FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT)
        )

        // An initial scale of 0 leaves the starting zoom to the WebView default.
        webview.setInitialScale(0)
        webview.setPadding(0, 0, 0, 0)
        webview.setWebViewClient(WebViewCallBack())

        webview.getSettings().setBuiltInZoomControls(true)
        webview.getSettings().setJavaScriptEnabled(true)

        // On API 19 and later the cache is bypassed, so each load fetches fresh content.
        if (18 < Build.VERSION.SDK_INT) {
            webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE)
        }
        webview.setWebChromeClient(object : WebChromeClient() {
            override fun onJsAlert(view: WebView,
                                   url: String,
                                   message: String,
                                   result: JsResult): Boolean {

                // A page's alert() becomes a native dialog that cannot be cancelled;
                // result.confirm() runs only on OK, so the page stays blocked until the user taps
                // it. Returning true marks the alert as handled.
                AlertDialog.Builder(this@IAPWebViewDialog.activity)
                        .setTitle("AlertDialog")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
                        .setCancelable(false)
                        .create()
                        .show()

                return true
            }
        })

        return webview
    }

    /**
     * DST_IN with a colour whose alpha is opacity keeps each pixel's colour and scales its alpha
     * by opacity/255; opacity 128 on an opaque pixel gives alpha about 128. Only the low byte
     * counts, so 0x1FF acts as 255.
     */
    private fun adjustOpacity(bitmap: Bitmap, opacity: Int): Bitmap {
        val mutableBitmap = if (bitmap.isMutable()) bitmap else bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(mutableBitmap)
        val colour = opacity and 0xFF shl 24
        canvas.drawColor(colour, PorterDuff.Mode.DST_IN)
        return mutableBitmap
    }

    /**
     * Thresholds each pixel's weighted brightness to pure white or black and raises its alpha by
     * 200, capped at 255. For example, grey 200,200,200 gives about 200, which is above 128, so it
     * becomes white; a pixel with alpha 0 becomes alpha 200. A mutable input is changed in place,
     * and an immutable one is copied first.
     */
    private fun convertBlackNWhite(image: Bitmap): Bitmap {
        val mutableBitmap: Bitmap = if (image.isMutable()) image
        else image.copy(Bitmap.Config.ARGB_8888, true)
        val width = image.width
        val height = image.height

        for (i in 0..width - 1) {
            for (j in 0..height - 1) {
                val pixel = mutableBitmap.getPixel(i, j)

                val A = Color.alpha(pixel)
                val R = Color.red(pixel)
                val G = Color.green(pixel)
                val B = Color.blue(pixel)

                val Avg = (0.2999 * R + 0.587 * G + 0.114 * B).toInt()
                val color = if (Avg > 128) 255 else 0

                var a = A + 200
                if (a > 255) a = 255
                mutableBitmap.setPixel(i, j, Color.argb(a, color, color, color))
            }
        }
        return mutableBitmap
    }
}
