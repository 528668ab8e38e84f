package com.galvivo.auth

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.HiveWebViewClient
import com.prilerex.hivecore.Scheme
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.adultconfirm.AdultCheck
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.social.SocialKeys
import com.galvivo.ui.effect.setTouchEffect

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

import unnamed.IAPV2Impl

/**
 * Both constructors use the full-screen no-action-bar theme. When the listener is null they return
 * before storing anything, so no result is ever delivered for that instance.
 */
class AdultConfirmDialog : Dialog {
    /**
     * Starts disabled and gray-tinted. createBaseView later swaps in its own bitmap, and
     * onPageFinished enables or tints whichever drawable is current at that point.
     */
    private val mBackButton: ImageView by lazy {
        ImageView(context).apply {
            // The tint goes on a fresh drawable from constantState, not on the BitmapDrawable
            // built here; if constantState is null, no image, scale type or disabled state is set.
            val drawable = BitmapDrawable(resources, BitmapFactory.decodeResource(context.resources, android.R.drawable.ic_media_rew)).constantState?.newDrawable()
            drawable?.let {
                it.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
                setImageDrawable(it)
                scaleType = ImageView.ScaleType.FIT_CENTER
                isEnabled = false
            }
        }
    }
    private val mCloseButton: ImageView by lazy {
        ImageView(context).apply {
            setImageBitmap(BitmapFactory.decodeResource(context.resources, android.R.drawable.ic_menu_close_clear_cancel))
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
    }

    /**
     * Starts as UNKNOWN and is overwritten by each branch of the response handler and by the
     * dismiss listener; whatever it holds when the listener fires is what the caller receives.
     */
    private var result = ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.CommonUnknown, "")
    /**
     * When null, the posted vid and session key come from AuthImpl.account; otherwise they are the
     * player's id and token.
     */
    private var playerInfo: AuthV4.PlayerInfo? = null
    private var listener: Auth.AuthAdultConfirmListener? = null
    /**
     * Set only on the "Y" path. Being non-null is what makes the final post show the dialog
     * instead of reporting the result, and what lets the back key act.
     */
    private var mWebView: WebView? = null

    /**
     * Written by schemeEvent from the c2s redirect and read, then reset to null, by the dismiss
     * listener. If the user leaves through the close button or back key before any redirect, this
     * stays null and the flow ends as canceled.
     */
    private var queryParameterResult: String? = null
    private var queryParameterResultMsg: String? = null

    /**
     * Account-based variant: playerInfo stays null, so the session values are read from
     * AuthImpl.account.
     */
    constructor(context: Context, listener: Auth.AuthAdultConfirmListener?) : super(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen) {
        LoggerImpl.v("[AdultConfirm] create")
        if (listener == null) {
            LoggerImpl.w("[AdultConfirm] show - listener is null")
            return
        }
        playerInfo = null
        this.listener = listener
    }

    /**
     * Player-based variant: the player's id and token are posted to the auth page instead of the
     * account's.
     */
    constructor(context: Context, playerInfo: AuthV4.PlayerInfo, listener: Auth.AuthAdultConfirmListener?) : super(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen) {
        LoggerImpl.v(null, "[AdultConfirm] create")
        if (listener == null) {
            LoggerImpl.w(null, "[AdultConfirm] show - listener is null")
            return
        }
        this.playerInfo = playerInfo
        this.listener = listener
    }

    //region Dialog OverRide Method
    override fun show() {
        // HTTP Client
        val httpClient = Protocol {
            AdultCheck::class.java.newInstance()
        }
        // 성인인증
        httpClient.setParam(HiveKeys.KEY_api, "adult_auth_check")
        // 마켓
        val marketIdToString = if (IAPV2Impl.selectedMarket == 0) JSONObject.NULL else IAPV2Impl.selectedMarket

        // A selected market of 0 is sent as JSON null rather than the number 0; for example, a
        // market of 3 is sent as 3.
        httpClient.setParam(HiveKeys.KEY_market_id, marketIdToString)
        // 앱아이디
        httpClient.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
        // 앱버전
        httpClient.setParam(HiveKeys.KEY_appversion, Android.appVersion)
        // did
        httpClient.setParam(HiveKeys.KEY_did, Property.INSTANCE.getValue(AuthKeys.DID))
        // 국가
        httpClient.setParam(HiveKeys.KEY_country, Android.country)
        // mcc
        httpClient.setParam(HiveKeys.KEY_mcc, Android.mobileCountryCode)
        // mnc
        httpClient.setParam(HiveKeys.KEY_mnc, Android.mobileNetworkCode)
        // VID
        httpClient.setParam(HiveKeys.KEY_vid, AuthImpl.account.vid)
        // UID
        httpClient.setParam(HiveKeys.KEY_uid, Property.INSTANCE.getValue(SocialKeys.UID))
        // VID SessionKey
        httpClient.setParam(HiveKeys.KEY_vid_sessionkey, AuthImpl.account.accessToken)
        // UID SessionKey
        httpClient.setParam(HiveKeys.KEY_uid_sessionkey, Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN))
        // 대상서버
        httpClient.setParam(HiveKeys.KEY_world, ConfigurationImpl.serverId)

        // To create webView
        val showWebView = { authURL: String, postData: String, backImg: Bitmap, closeImg: Bitmap ->
            mWebView = createWebView(context, authURL, postData)
            setContentView(createBaseView(context, mWebView, backImg, closeImg))
        }

        // send request adult confirm request and Callback
        httpClient.request { response ->
            if (response.response.isSuccess) {
                //성인인증 인증 결과.
                //Y 의 경우,매체 약관을 노출하고 동의/거부 처리.
                //N의 경우,매체 약관을 노출하지 않고 동의로 판단하여 진행
                val responseResult = response.response.adultConfirmResult
                val responseResultMsg = response.response.adultConfirmResultMsg
                // optString gives an empty string when auth_url is missing, so the WebView is then
                // pointed at an empty URL.
                val authUrl = response.response.contentJSONObject.optString("auth_url")

                // A null or blank result is treated as a malformed reply; no WebView is made, so
                // the final post reports AuthInvalidServerResponse.
                if (responseResult.isNullOrBlank()) {
                    LoggerImpl.w("[AdultConfirm] httpClientResponse error")
                    result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthInvalidServerResponse, "httpClientResponse error : responseResult is null")
                } else if (responseResult.uppercase(Locale.US) == "Y") {
                    LoggerImpl.w("[AdultConfirm] responseResult success")
                    val backImg = BitmapFactory.decodeResource(context.resources, android.R.drawable.ic_media_rew)
                    // Only the close icon goes through the black-and-white conversion; the back
                    // icon keeps its original colors.
                    val closeImg = convertBlackNWhite(BitmapFactory.decodeResource(context.resources, android.R.drawable.ic_menu_close_clear_cancel))
                    val postDataJson = JSONObject()
                    postDataJson.putCI()
                    try {
                        // The player's id takes precedence; a null account vid or access token is
                        // sent as an empty string rather than failing.
                        val vid = if (playerInfo == null) {
                            AuthImpl.account.vid ?: ""
                        } else {
                            playerInfo!!.playerId.toString()
                        }
                        val accessToken = if (playerInfo == null) {
                            AuthImpl.account.accessToken ?: ""
                        } else {
                            playerInfo!!.playerToken
                        }
                        postDataJson.put("appid", ConfigurationImpl.appId)
                        postDataJson.put("vid", vid)
                        postDataJson.put("vid_sessionkey", accessToken)
                    } catch (e: JSONException) {
                        LoggerImpl.w(null, "[AdultConfirm] show - invalid user.")
                        result = ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthInvalidUser, "[AdultConfirm] invalid user.")
                        Handler(Looper.getMainLooper()).post { listener?.onAuthAdultConfirm(result) }
                        return@request
                    }

                    // Registered only on the "Y" path, before the page is shown. It posts to the
                    // main looper and fires on every dismissal, whether it comes from the
                    // redirect, the close button or the back key. The comparison is
                    // case-sensitive: only exactly "Y" counts as success. For example, result "Y"
                    // with no message gives Success with "authorization success", while result "N"
                    // or no redirect gives AuthUserCanceled with "user canceled".
                    setOnDismissListener {
                        Handler(Looper.getMainLooper()).post {
                            if (TextUtils.equals("Y", queryParameterResult)) {
                                LoggerImpl.d(null, "[AdultConfirm] authorization success")
                                if (TextUtils.isEmpty(queryParameterResultMsg)) queryParameterResultMsg = "authorization success"
                                result = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, queryParameterResultMsg)
                            } else {
                                LoggerImpl.d(null, "[AdultConfirm] authorization failed")
                                if (TextUtils.isEmpty(queryParameterResultMsg)) queryParameterResultMsg = "user canceled"
                                result = ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthUserCanceled, queryParameterResultMsg)
                            }
                            listener?.onAuthAdultConfirm(result)
                            // Resetting both fields keeps a later flow from inheriting this one's
                            // redirect values.
                            queryParameterResult = null
                            queryParameterResultMsg = null
                        }
                    }

                    // show result after request
                    Handler(Looper.getMainLooper()).post { showWebView(authUrl, postDataJson.toString(), backImg, closeImg) }
                } else if (responseResult.uppercase(Locale.US) == "N") {
                    // "N" means the terms page is not needed, so this counts as success without
                    // any page.
                    LoggerImpl.d(null, "[AdultConfirm] onRequestNetworkTaskListener skip")
                    result = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "adult confirm skip")
                } else {
                    // Any other result value reports the server's own message as a RESPONSE_FAIL.
                    LoggerImpl.w(null, "[AdultConfirm] onRequestNetworkTaskListener failed")
                    result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthServerResponseNotSuccessful, responseResultMsg)
                }
            } else {
                // Reached when the request itself failed, before any result field is read.
                LoggerImpl.w(null, "[AdultConfirm] onRequestNetworkTaskListener network error")
                result = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthNetworkErrorRequestAdultConfirm, "[AdultConfirm] onRequestNetworkTaskListener network error")
            }
            // show the dialog once a web view exists, otherwise report the result
            Handler(Looper.getMainLooper()).post {
                // On the "Y" path the showWebView post was queued earlier on the same main looper,
                // so it has already run and set mWebView by the time this check runs.
                if (mWebView != null) {
                    super.show()
                } else {
                    listener?.onAuthAdultConfirm(result)
                }
            }
        }
    }

    /**
     * Only ACTION_DOWN events are handled here. The back key walks back through the page history
     * and dismisses the dialog once no history is left; that dismissal goes through the dismiss
     * listener and reports cancel unless a redirect result was stored.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            LoggerImpl.v(null, "[AdultConfirm] onKeyDown: ACTION_DOWN")
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (mWebView != null) {
                    if (mWebView!!.canGoBack()) {
                        mWebView!!.goBack()
                    } else {
                        dismiss()
                    }
                }
                // The back key is consumed even when there is no WebView, so it never reaches the
                // default Dialog handling, which would cancel the dialog.
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }
    //endregion

    //region class CallBackMethod

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Runs each time the window regains focus, passing the decor view again, for example
            // after the loading or alert dialogs close.
            Android.setOnSystemUiVisibilityChangeListener(window?.decorView)
        }
    }
    //endregion

    //region PrivateMethod
    private fun createBaseView(context: Context, webView: WebView?, backImg: Bitmap, closeImg: Bitmap): View {
        // Vertical layout with the black button bar on top and the WebView filling the space
        // below.
        val base = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.TOP
        }

        val buttons = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setBackgroundColor(Color.BLACK)
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }

        // Both buttons get weight 1 in the horizontal bar, so each takes half of its width.
        mBackButton.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
        mBackButton.setImageBitmap(backImg)
        // Tapping back with no page history does nothing; the enabled state set in onPageFinished
        // is the visual cue.
        mBackButton.setTouchEffect(listener = {
            if (webView != null && webView.canGoBack()) {
                webView.goBack()
            }
        })

        mCloseButton.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
        mCloseButton.setImageBitmap(closeImg)
        // Closing dismisses the dialog, so the dismiss listener reports whatever redirect result
        // was stored, or a cancel if there is none.
        mCloseButton.setTouchEffect(listener = { dismiss() })

        buttons.addView(mBackButton)
        buttons.addView(mCloseButton)

        base.addView(buttons)
        base.addView(webView)
        return base
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(context: Context, strURL: String, postString: String): WebView {
        return WebView(context).apply {
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            // A scale of 0 leaves the initial zoom to the WebView's defaults, which works together
            // with loadWithOverviewMode and useWideViewPort below.
            setInitialScale(0)
            setPadding(0, 0, 0, 0)

            settings.apply {
                loadWithOverviewMode = true
                builtInZoomControls = true
                useWideViewPort = true
                javaScriptEnabled = true

                // The cache is turned off only on API levels above JELLY_BEAN_MR2; older devices
                // keep the default cache mode.
                if (Build.VERSION_CODES.JELLY_BEAN_MR2 < Build.VERSION.SDK_INT) {
                    cacheMode = WebSettings.LOAD_NO_CACHE
                }
            }

            webViewClient = WebViewCallBack(context)
            webChromeClient = object : WebChromeClient() {
                // Page alerts appear as a native dialog that cannot be cancelled, so the script
                // stays blocked until OK calls confirm. Returning true tells the WebView that the
                // alert has been handled.
                override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                    LoggerImpl.d(null, "[AdultConfirm] onJsAlert: $message")
                    AlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
                        .setCancelable(false)
                        .create()
                        .show()
                    return true
                }
            }
            // On the "Y" path the string is the serialized JSON object, which is never blank, so
            // the page is loaded with a POST; loadUrl is used only for a blank body.
            if (postString.isNotBlank()) {
                var encryptionData: ByteArray? = null
                try {
                    encryptionData = postString.toByteArray(Charset.forName("UTF-8"))
                } catch (e: UnsupportedEncodingException) {
                    LoggerImpl.w(null, "[AdultConfirm] showWebView error: $e")
                }

                // The UTF-8 bytes of the JSON text become the raw POST body sent to the auth URL.
                postUrl(strURL, encryptionData)
            } else {
                loadUrl(strURL)
            }
        }
    }

    /**
     * Turns every pixel into pure black or pure white and raises its alpha. An immutable input is
     * first copied into a mutable ARGB_8888 bitmap; a mutable input is changed in place and
     * returned as-is.
     */
    private fun convertBlackNWhite(b: Bitmap): Bitmap {
        val bmpOriginal = if (!b.isMutable) {
            b.copy(Bitmap.Config.ARGB_8888, true)
        } else {
            b
        }
        val width = b.width
        val height = b.height
        for (x in 0 until width) {
            for (y in 0 until height) {
                val pixel = bmpOriginal.getPixel(x, y)
                val A = Color.alpha(pixel)
                val R = Color.red(pixel)
                val G = Color.green(pixel)
                val B = Color.blue(pixel)

                // Weighted gray level: a pixel with R=G=B=200 gives about 200.18, which truncates
                // to 200 and is above 128, so it becomes white; R=G=B=100 gives 100 and becomes
                // black.
                var gray = (0.2999 * R + 0.587 * G + 0.114 * B).toInt()

                if (gray > 128) {
                    gray = 255
                } else {
                    gray = 0
                }

                // Adds 200 to alpha and caps it at 255. For example, a fully transparent pixel
                // (A=0) ends at 200, so it becomes mostly opaque, while A=100 gives 300 and is
                // capped at 255.
                var a = A + 200

                if (a > 255) {
                    a = 255
                }

                bmpOriginal.setPixel(x, y, Color.argb(a, gray, gray, gray))
            }
        }
        return bmpOriginal
    }
    //endregion

    //region WebView Event Class
    inner class WebViewCallBack(var context: Context) : HiveWebViewClient() {

        /**
         * Created on first use, once per client. Because it is cancelable, the user can hide it
         * while a page is still loading.
         */
        private val webProgressDialog: ProgressDialog by lazy {
            ProgressDialog(context).apply {
                setMessage("loading...")
                setCancelable(true)
            }
        }

        override fun onLoadResource(view: WebView, url: String) {
            LoggerImpl.d("[AdultConfirm] onLoadResource url : $url")
            super.onLoadResource(view, url)
        }

        /**
         * Both overloads only log the URL and leave the decision to the base client.
         */
        @Deprecated("")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            LoggerImpl.d("[AdultConfirm] shouldOverrideUrlLoading url : $url")
            return super.shouldOverrideUrlLoading(view, url)
        }

        @TargetApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            LoggerImpl.d("[AdultConfirm] shouldOverrideUrlLoading WebResourceRequest : ${request.url}")
            return super.shouldOverrideUrlLoading(view, request)
        }

        /**
         * Only a URL with scheme c2s and host adultAuthResult ends the flow. Its query values are
         * stored before dismiss() so the dismiss listener can read them, and returning true marks
         * the event as handled. Any other URL, or a parse exception, returns false.
         */
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.d("[AdultConfirm] schemeEvent")
            try {
                val data = Uri.parse(scheme.url)
                if (data.scheme == "c2s" && data.host == "adultAuthResult") {
                    queryParameterResult = data.getQueryParameter("result")
                    queryParameterResultMsg = data.getQueryParameter("result_msg")
                    LoggerImpl.d("[AdultConfirm] queryParameterResult : ${queryParameterResult ?: "null"}")
                    LoggerImpl.d("[AdultConfirm] queryParameterResultMsg : ${queryParameterResultMsg ?: "null"}")
                    dismiss()
                    return true
                }
            } catch (e: Exception) {
                LoggerImpl.w("[AdultConfirm] schemeEvent error: $e")
            }
            return false
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.d(null, "[AdultConfirm] onPageStarted url : $url")
            // The show is posted to the main looper on every page start; calling it again while
            // the dialog is already visible leaves it visible.
            webProgressDialog.let { dialog ->
                Handler(Looper.getMainLooper()).post { dialog.show() }
            }
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            LoggerImpl.d("[AdultConfirm] onPageFinished url: $url")
            if (webProgressDialog.isShowing) {
                webProgressDialog.dismiss()
            }
            // The back button is enabled and untinted only while the WebView has history to go
            // back to; otherwise it is disabled and tinted dark gray.
            if (mWebView != null && mWebView?.canGoBack() == true) {
                mBackButton.isEnabled = true
                mBackButton.drawable.clearColorFilter()
            } else {
                mBackButton.isEnabled = false
                mBackButton.drawable.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP)
            }
        }

        @Deprecated("")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            LoggerImpl.w("[AdultConfirm] (Deprecated) onReceivedError errorCode: $errorCode, $description, failingUrl: $failingUrl")
            if (webProgressDialog.isShowing) {
                webProgressDialog.dismiss()
            }
            super.onReceivedError(view, errorCode, description, failingUrl)
        }

        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedError(view: WebView, req: WebResourceRequest, rerr: WebResourceError) {
            // Only a failure of the main page closes the loading dialog; errors on images, scripts
            // and other sub-resources are passed on without touching it.
            if (req.isForMainFrame) {
                LoggerImpl.w("[AdultConfirm] onReceivedError errorCode: ${rerr.errorCode}, ${rerr.description}, failingUrl: ${req.url}")
                if (webProgressDialog.isShowing) {
                    webProgressDialog.dismiss()
                }
            }
            super.onReceivedError(view, req, rerr)
        }

        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            if (request.isForMainFrame) {
                LoggerImpl.d("[AdultConfirm] onReceivedHttpError statusCode: ${errorResponse.statusCode}, failingUrl: ${request.url}")
                if (webProgressDialog.isShowing) {
                    webProgressDialog.dismiss()
                }
            }
            super.onReceivedHttpError(view, request, errorResponse)
        }

        /**
         * The loading dialog is closed before the SSL error is passed on, so it does not stay up
         * while the error is handled.
         */
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            LoggerImpl.d("[AdultConfirm] onReceivedSslError errorCode: ${error.primaryError}, failingUrl: ${error.url}")
            if (webProgressDialog.isShowing) {
                webProgressDialog.dismiss()
            }
            super.onReceivedSslError(view, handler, error)
        }
    }

    //endregion
}
