/*
 * Shows a full-screen translucent dialog holding a HiveWebView that loads a URL, either by GET or
 * by POST with a UTF-8 body, and reports how the flow ended to an AuthV4WebViewDialogListener.
 * Page events arrive through the inner WebViewCallBack, which runs a progress dialog and a load
 * timeout that can switch to a mirror URL. It also records errors and routes custom-scheme URLs.
 * URLs with the "hive" or "c2shub" scheme go to handleHiveScheme, which can close the dialog, open
 * a browser, log out, store login values or pass a picture back to the page via JavaScript.
 * Closing goes through AuthV4Dialog.dismiss, which posts one listener callback carrying either the
 * selected URL or the recorded error. The full constructor must run before show, because it builds
 * the dialog and assigns webView.
 */
package com.galvivo.authv4

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import com.prilerex.hivecore.HiveWebView
import com.prilerex.hivecore.HiveWebViewClient
import com.prilerex.hivecore.Scheme
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.AuthV4
import com.galvivo.AuthV4.TAG
import com.galvivo.Configuration
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.base.Resource
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.social.HivePicture
import com.galvivo.ui.effect.setTouchEffect

import java.io.UnsupportedEncodingException

/**
 * The class and several members are open, so subclasses can override show, dismiss, isShowing and
 * the back handling.
 */
open class AuthV4WebViewDialog {

    internal lateinit var webView: HiveWebView
    internal var activity: Activity
    /**
     * If null or blank, loadWebView makes a plain GET; any other value is sent as a UTF-8 POST
     * body.
     */
    internal var postData: String? = null
    /**
     * Together with host, this names the redirect that ends the flow: schemeEvent compares both
     * against each incoming scheme, and on a match it stores the URL in select and closes the
     * dialog.
     */
    internal var scheme: String? = null
    internal var host: String? = null
    internal var authV4WebViewDialogListener: AuthV4WebViewDialogListener? = null
    internal lateinit var webViewDialog: AuthV4Dialog
    /**
     * A new one is created on page start whenever none is showing; it is dismissed on page finish,
     * error, timeout or back press.
     */
    internal var webProgressDialog: ProgressDialog? = null
    /**
     * 0 means no error was recorded; AuthV4Dialog.dismiss treats any non-zero value as a failure
     * and reports onReceivedError with the description and failing URL instead of onWebViewFinish.
     */
    internal var webViewErrorCode = 0
    internal var webViewDescription: String? = null
    internal var webViewFailingUrl: String? = null

    /**
     * This is the current target of loadWebView; the timeout handler can replace it with a mirror
     * URL before reloading.
     */
    internal var url = ""
    /**
     * Holds the URL of the scheme that ended the flow and is handed to onWebViewFinish; it stays
     * null when the dialog is closed by the close button or the back key.
     */
    private var select: String? = null
    private var isShowing = false

    internal var closeButtonType = CloseButtonType.TYPE_X
    /**
     * This is only a default; both constructors overwrite it with the localized resource string.
     */
    internal var loadingText: String? = "Loading..."

    /**
     * Picks GET or POST from postData and reads url at call time, so calling it again after url
     * changes loads the new target. It needs webView, which createWebViewDialog assigns.
     */
    internal fun loadWebView() {
        if (postData == null || postData!!.isBlank()) {
            webView.loadUrl(url)
        } else {
            try {
                webView.postUrlCI(url,
                    if (postData == null) null else postData!!.toByteArray(Charsets.UTF_8))
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Sets only activity and the loading text, so webViewDialog and webView stay uninitialized;
     * isShowing and dismiss check isInitialized to cope with that.
     */
    constructor(activity: Activity) {
        this.activity = activity
        this.loadingText = Resource.getString("hive_useragree_dialog_loading")
    }

    constructor(activity: Activity,
                url: String,
                postData: String,
                scheme: String?,
                host: String?,
                buttonType: CloseButtonType,
                onPostWebViewListener: AuthV4WebViewDialogListener) {

        LoggerImpl.iL(TAG, "[AuthV4WebViewDialog] \nurl : $url\npostData : $postData")
        LoggerImpl.iR(TAG, "[AuthV4WebViewDialog] \nurl : $url")

        this.activity = activity
        this.url = url
        this.postData = if(postData.isBlank()) "" else postData
        this.scheme = scheme
        this.host = host
        // Must be set before createWebViewDialog, which reads it to style the close button.
        this.closeButtonType = buttonType
        this.authV4WebViewDialogListener = onPostWebViewListener
        this.loadingText = Resource.getString("hive_useragree_dialog_loading")

        // Builds the dialog, inflates its layout, assigns webView and installs this
        // WebViewCallBack as the WebView client.
        webViewDialog = createWebViewDialog(WebViewCallBack())

        // For the IDP view URL only, the dialog hides the navigation bar and adds sticky immersive
        // mode on KitKat and later. The listener puts these flags back whenever the reported
        // visibility lacks SYSTEM_UI_FLAG_FULLSCREEN.
        if (url == UrlManager.AuthV4.viewIdp) {
            var uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                uiOptions = uiOptions or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
            webViewDialog.window?.decorView?.systemUiVisibility = uiOptions
            webViewDialog.window?.decorView?.setOnSystemUiVisibilityChangeListener { visibility ->
                // Re-apply the flags once the system bars become visible again
                if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
                    webViewDialog.window?.decorView?.systemUiVisibility =
                        uiOptions
                }
            }
        }
    }

    /**
     * Starts loading before the dialog appears. The show call is posted to the main looper and is
     * skipped if the dialog is already up.
     */
    open fun show() {
        LoggerImpl.i(TAG, "[AuthV4WebViewDialog] show")

        loadWebView()

        if (!webViewDialog.isShowing) {
            Handler(Looper.getMainLooper()).post { webViewDialog.show() }
        }
    }

    /**
     * Uses activity and closeButtonType from the instance. As a side effect it assigns webView,
     * which loadWebView and all the callbacks depend on.
     */
    internal fun createWebViewDialog(webViewClient: HiveWebViewClient): AuthV4Dialog {
        val dialog = AuthV4Dialog(this,
            activity,
            android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
        // An alpha of 204 out of 255 gives a black backdrop, about 80% opaque, behind the web
        // content.
        val d = ColorDrawable(
            Color.BLACK)
        d.alpha = 204
        dialog.window?.setBackgroundDrawable(d)

        dialog.setContentView(Resource.getLayoutId(activity, "hive_authv4_dialog"))
        dialog.setDialogResizer()

        webView = dialog.findViewById<View>(Resource.getViewId(activity,
            "hive_authv4_webview")) as HiveWebView
        val webViewSpinner = dialog.findViewById<View>(
            Resource.getViewId(activity,
                "hive_authv4_webview_spinner")) as ProgressBar
        val closeButton = dialog.findViewById<View>(
            Resource.getViewId(activity,
                "hive_authv4_close_button")) as ImageView

        // TYPE_NONE hides the button. TYPE_CIRCLE swaps in the circle image and sets right and top
        // margins of 5 dp, so at a density of 3.0 both become 15 px. TYPE_X only swaps the image.
        when (closeButtonType) {
            CloseButtonType.TYPE_NONE -> closeButton.visibility = View.GONE
            CloseButtonType.TYPE_CIRCLE -> {
                val params = closeButton.layoutParams as RelativeLayout.LayoutParams
                params.rightMargin =
                    (5 * Configuration.context.resources.displayMetrics.density).toInt()
                params.topMargin = params.rightMargin
                closeButton.setImageResource(
                    Resource.getDrawableId(activity,
                        "authv4_btn_circle_x"))
            }
            CloseButtonType.TYPE_X -> closeButton.setImageResource(
                Resource.getDrawableId(activity,
                    "authv4_btn_x"))
        }

        // The layout's spinner stays hidden; loading progress is shown through webProgressDialog
        // instead.
        webViewSpinner.visibility = View.GONE

        // Handle touches on the close button
        closeButton.setTouchEffect { dialog.dismiss() }

        // WebView settings
        setWebViewSettings(webViewClient)

        return dialog
    }

    /**
     * The transparent background lets the dimmed dialog backdrop show through. JavaScript is
     * enabled, which the javascript: callbacks in handleHiveScheme rely on. LOAD_NO_CACHE sends
     * every load to the network.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setWebViewSettings(webViewClient: HiveWebViewClient) {

        webView.setBackgroundColor(0x00000000)
        webView.settings.builtInZoomControls = true
        webView.settings.useWideViewPort = true
        webView.settings.defaultTextEncodingName = "UTF-8"
        webView.setPadding(0, 0, 0, 0)
        webView.webViewClient = webViewClient
        // Webview 의 자바스크립트를 실행을 가능하게 한다
        webView.settings.javaScriptEnabled = true
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
    }

    /**
     * Reports the dialog's own state and returns false when only the minimal constructor ran.
     */
    open fun isShowing(): Boolean {
        return if (this::webViewDialog.isInitialized) {
            webViewDialog.isShowing
        } else false
    }

    open fun dismiss() {
        if (this::webViewDialog.isInitialized) {
            webViewDialog.dismiss()
        }
    }

    /**
     * The back key first steps back through the web history and returns true to consume the key.
     * With no history, it stops any load, closes the progress dialog and returns false, so
     * AuthV4Dialog falls through to the default Dialog back handling.
     */
    internal open fun internalBackPressed(): Boolean {
        if (webView.canGoBack()) {
            webView.goBack()
            return true
        }
        if (webView.isShown()) {
            webView.stopLoading()
        }
        if (webProgressDialog != null && webProgressDialog!!.isShowing) {
            webProgressDialog!!.dismiss()
        }
        return false
    }

    /**
     * Turns WebView events into owner state: the progress dialog, a load timeout, scheme routing
     * and error capture.
     */
    inner class WebViewCallBack : HiveWebViewClient() {

        /**
         * Stays true until a page finishes, fails or the timeout fires, and the timeout acts only
         * while it is true. Nothing in this class sets it back to true, so the mirror switch
         * happens at most once per callback instance.
         */
        var webViewTimeoutFlag: Boolean = true
        private val timeoutHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    // Message 0 is sent by onPageStarted after the connect timeout. If no finish
                    // or error came first, it dismisses the progress dialog. When UrlManager
                    // returns a mirror for the current url, it stores that mirror and reloads;
                    // with no mirror, nothing is reloaded.
                    0 -> if (webViewTimeoutFlag) {

                        webViewTimeoutFlag = false
                        if (webProgressDialog != null && webProgressDialog!!.isShowing) {
                            webProgressDialog!!.dismiss()
                        }

                        val urlMirror = UrlManager.getMirrorUrl(this@AuthV4WebViewDialog.url)

                        urlMirror?.let {url ->
                            this@AuthV4WebViewDialog.url = url

                            LoggerImpl.eL("\n[AuthV4WebView] Mirror Url: $url")
                            LoggerImpl.eR("\n[AuthV4WebView] Mirror Url enable")
                            // The toast appears only when logging is enabled, and it is posted to
                            // the main thread.
                            if (Configuration.useLog) {
                                Android.runOnMainThread(object : Runnable {
                                    override fun run() {
                                        Toast.makeText(
                                            Configuration.context,
                                            "[AuthV4WebView] Mirror Url: $url",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                })
                            }

                            loadWebView()
                        }
                    }
                }
                super.handleMessage(msg)
            }
        }

        /**
         * Shows a new cancelable progress dialog unless one is already visible, then schedules the
         * timeout message. httpConnectTimeout is multiplied into milliseconds, so a value of 10
         * gives a 10000 ms delay. Every page start, redirects included, schedules another message.
         */
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.i(TAG, "[AuthV4WebViewDialog] \nonPageStarted: $url\n")

            if (webProgressDialog != null) {
                if (!webProgressDialog!!.isShowing) {
                    webProgressDialog = ProgressDialog(activity)
                    webProgressDialog!!.setMessage(loadingText)
                    webProgressDialog!!.setCancelable(true)
                    webProgressDialog?.show()
                }
            } else {
                webProgressDialog = ProgressDialog(activity)
                webProgressDialog!!.setMessage(loadingText)
                webProgressDialog!!.setCancelable(true)
                webProgressDialog?.show()
            }

            timeoutHandler.sendEmptyMessageDelayed(0,
                ConfigurationImpl.httpConnectTimeout * 1000L)
            super.onPageStarted(view, url, favicon)
        }

        /**
         * Checks run in order. An exact match on both the configured scheme and host ends the flow
         * with that URL in select. Otherwise, the "hive" and "c2shub" schemes go to
         * handleHiveScheme. Anything else, or an exception while matching, falls through to the
         * default handling.
         */
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.i(TAG, "[AuthV4WebViewDialog] \nschemeEvent: $scheme\n")

            try {
                if (scheme.scheme == this@AuthV4WebViewDialog.scheme &&
                    scheme.host == this@AuthV4WebViewDialog.host
                ) {
                    select = scheme.url
                    webViewDialog.dismiss()
                    return true
                } else if ("hive" == scheme.scheme || "c2shub" == scheme.scheme) {

                    return handleHiveScheme(Uri.parse(scheme.url))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return super.schemeEvent(view, scheme)
        }

        /**
         * Clears the timeout flag so that a pending timeout message does nothing, then hides the
         * progress dialog.
         */
        override fun onPageFinished(view: WebView, url: String) {
            LoggerImpl.i(TAG, "[AuthV4WebViewDialog] \nonPageFinished: $url\n")

            webViewTimeoutFlag = false
            if (webProgressDialog != null && webProgressDialog!!.isShowing) {
                webProgressDialog!!.dismiss()
            }
            super.onPageFinished(view, url)
        }

        /**
         * Overrides the older error callback. The code, description and URL must be recorded
         * before the dismiss below, because the listener callback posted by AuthV4Dialog.dismiss
         * reads them and reports onReceivedError instead of onWebViewFinish.
         */
        override fun onReceivedError(view: WebView,
                                     errorCode: Int,
                                     description: String,
                                     failingUrl: String) {

            LoggerImpl.w(TAG,
                "[AuthV4WebViewDialog] \nonReceivedError(Old?): $errorCode$description\n")

            webViewErrorCode = errorCode
            webViewDescription = description
            webViewFailingUrl = failingUrl


            webViewTimeoutFlag = false
            if (webProgressDialog != null && webProgressDialog!!.isShowing) {
                webProgressDialog!!.dismiss()
            }
            webViewDialog.dismiss()

            super.onReceivedError(view, errorCode, description, failingUrl)
        }
    }

    /**
     * Treats the URI host as a command and always returns true, marking the scheme as handled.
     * Each branch sets isClose and redirect. At the end, a close stores the URI in select and
     * dismisses the dialog; otherwise a non-blank redirect is loaded. A null host or an unknown
     * command closes the dialog.
     */
    internal fun handleHiveScheme(uri: Uri): Boolean {

        LoggerImpl.iL(TAG, "[AuthV4WebViewDialog] \nhandleHiveScheme: $uri\n")
        LoggerImpl.iR(TAG, "[AuthV4WebViewDialog] \nhandleHiveScheme: ${uri.toString().length}\n")

        val keySessionKey = "sessionkey"
        val keyUid = "uid"
        val keyDid = "did"
        val keyMember = "member"
        val keyProfileName = "profile_name"
        val keyProfileImage = "profile_img"

        val close = "close"
        val openbrowser = "openbrowser"
        val logout = "logout"
        val login = "login"
        val getpicture = "getpicture"

        var isClose = false
        var redirect: String? = null

        if (uri.host == null) {
            isClose = true
        } else when (uri.host) {
            close -> isClose = true

            // Returns at once. The disconnect result arrives later and applies its own close rule
            // (default true) and redirect rule, skipping the shared step at the end of this
            // method.
            logout -> {
                AuthV4Impl.disconnect(AuthV4.ProviderType.HIVE,
                    object : AuthV4.AuthV4DisconnectListener {
                        override fun onAuthV4Disconnect(result: ResultAPI) {
                            var isClose = true
                            var redirect: String? = null
                            try {
                                isClose = uri.getBooleanQueryParameter("close", true)
                                redirect = getQueryParameter(uri, "redirect")
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }


                            if (isClose) {
                                select = uri.toString()
                                webViewDialog.dismiss()
                            } else if (!redirect.isNullOrBlank()) {
                                webView.loadUrl(redirect)
                            }
                        }
                    })

                return true
            }

            // Opens the "url" parameter in an external ACTION_VIEW activity. The dialog stays open
            // unless close=true is given, and any failure, such as having no activity to handle
            // the intent, closes it.
            openbrowser -> {
                try {
                    isClose = uri.getBooleanQueryParameter("close", false)
                    redirect = null
                    val browserIntent = Intent(Intent.ACTION_VIEW)
                    browserIntent.data = Uri.parse(getQueryParameter(uri, "url"))
                    activity.startActivity(browserIntent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    isClose = true
                    redirect = null
                }

            }

            login -> {

                var uid: String? = null
                var member: String? = null
                var sessionkey: String? = null
                var profileName: String? = null
                var profileImage: String? = null

                try {

                    // Here close defaults to true, so the redirect parameter is followed only when
                    // close=false is given.
                    isClose = uri.getBooleanQueryParameter("close", true)
                    redirect = null
                    sessionkey = getQueryParameter(uri, keySessionKey)
                    uid = getQueryParameter(uri, keyUid)
                    getQueryParameter(uri, keyDid)
                    member = getQueryParameter(uri, keyMember)
                    redirect = getQueryParameter(uri, "redirect")
                    profileName = getQueryParameter(uri, keyProfileName)
                    profileImage = getQueryParameter(uri, keyProfileImage)

                } catch (e: Exception) {
                    e.printStackTrace()
                }


                // hive로 로그인
                if (!member.isNullOrBlank()) {
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_UID, uid)
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_SESSION, sessionkey)
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_MEMBER_SESSION, member)
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_PROFILE_NAME, profileName)
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_PROFILE_IMG, profileImage)
                    Property.INSTANCE.writeProperties()
                }
            }
            getpicture ->{

                // Each parameter falls back on its own: type to "gallery", maxLongSize to 500, the
                // format to JPEG and quality to 100. A non-numeric maxLongSize or quality keeps
                // its default because the parse exception is caught. Neither close nor redirect is
                // set, so the dialog stays open while the picture is fetched.
                var type: String? = "gallery"
                var maxLongSize = 500
                var outputFileType = Bitmap.CompressFormat.JPEG.name
                var quality = 100

                try {
                    type = getQueryParameter(uri,"type") ?: "gallery"
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    maxLongSize = (getQueryParameter(uri,"maxLongSize") ?: "500").toInt()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    outputFileType = (getQueryParameter(uri,"outputFileType")) ?: Bitmap.CompressFormat.JPEG.name
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    quality = (getQueryParameter(uri,"quality") ?: "100").toInt()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // A type other than "camera" or "gallery" starts no picture request.
                if(type == "camera"){

                    HivePicture.getPictureFromCamera(maxLongSize,outputFileType,quality,object :  HivePicture.HivePictureResultListener{
                        override fun onHivePictureResult(
                            result: ResultAPI,
                            base64encodeString: String?
                        ) {
                            // Passes the base64 result into the page's getPictureCallback inside
                            // single quotes; a failed or null result passes an empty string.
                            webView.loadUrl("javascript:window['native'].getPictureCallback('${if(result.isSuccess) base64encodeString ?: "" else ""}')")
                        }

                    })


                } else if(type == "gallery"){

                    HivePicture.getPictureFromGallery(maxLongSize,outputFileType,quality,object : HivePicture.HivePictureResultListener{
                        override fun onHivePictureResult(
                            result: ResultAPI,
                            base64encodeString: String?
                        ) {
                            webView.loadUrl("javascript:window['native'].getPictureCallback('${if(result.isSuccess) base64encodeString ?: "" else ""}')")
                        }
                    })

                }
            }
            else -> isClose = true
        }

        // This is the shared ending for every command except logout, which returns earlier.
        if (isClose) {
            select = uri.toString()
            webViewDialog.dismiss()

        } else if (!redirect.isNullOrBlank()) {
            LoggerImpl.dL("[AuthV4WebViewDialog] redirect : $redirect")
            LoggerImpl.dR("[AuthV4WebViewDialog] redirect")
            webView.loadUrl(redirect!!)
        }

        return true
    }

    /**
     * Reads one query value, or null when the URI or key is absent. On SDK levels below
     * JELLY_BEAN, a non-blank value has each '+' turned into a space, so "a+b" becomes "a b"; on
     * later levels the value is returned as Uri decoded it.
     */
    internal fun getQueryParameter(uri: Uri?, key: String): String? {
        var value: String? = null
        if (uri != null) {
            value = uri.getQueryParameter(key)
            if (value != null && !value.isNullOrBlank() && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                value = value.replace('+', ' ')
            }
        }
        return value
    }

    enum class CloseButtonType {
        TYPE_NONE,
        TYPE_X,
        TYPE_CIRCLE
    }

    /**
     * Writes only the private flag; isShowing() reads the dialog's state instead.
     */
    internal open fun setShowing(isShowing: Boolean) {
        this.isShowing = isShowing
    }

    /**
     * A Dialog subclass that sends back presses to its owner and turns dismissal into a single
     * listener notification.
     */
    class AuthV4Dialog : Dialog {
        private val owner: AuthV4WebViewDialog

        constructor(dialog: AuthV4WebViewDialog, context: Context) : super(context) {
            this.owner = dialog
            Android.setOnSystemUiVisibilityChangeListener(this.window?.decorView)
        }

        constructor(dialog: AuthV4WebViewDialog, context: Context, themeResId: Int) : super(
            context,
            themeResId) {
            this.owner = dialog
            Android.setOnSystemUiVisibilityChangeListener(this.window?.decorView)
        }

        /**
         * Default back handling runs only when the owner did not consume the key.
         */
        override fun onBackPressed() {
            if (!owner.internalBackPressed()) {
                super.onBackPressed()
            }
        }

        /**
         * Stops any load, then posts the listener notification so it runs on a later main-thread
         * pass. A zero error code reports onWebViewFinish with select; any other code reports
         * onReceivedError. The listener is then cleared, so later dismiss calls notify no one.
         */
        override fun dismiss() {
            if (owner.webView.isShown()) {
                owner.webView.stopLoading()
            }
            Handler(Looper.getMainLooper()).post(object : Runnable {
                override fun run() {
                    owner.authV4WebViewDialogListener?.let { listener ->
                        LoggerImpl.w(TAG, "[AuthV4WebViewDialog] \nCode check :::: ${owner.webViewErrorCode}\n")
                        if (owner.webViewErrorCode == 0)
                            listener.onWebViewFinish(owner.select)
                        else
                            listener.onReceivedError(
                                owner.webViewErrorCode,
                                owner.webViewDescription,
                                owner.webViewFailingUrl)
                        owner.authV4WebViewDialogListener = null
                    }
                }
            })
            super.dismiss()
        }

        /**
         * Resizes the dialog content to the visible area when the soft keyboard is shown.
         */
        fun setDialogResizer() {
            DialogResizer(this)
        }

        /**
         * Created only for its side effect: the init block registers a global layout listener, and
         * setDialogResizer does not keep the instance.
         */
        inner class DialogResizer(dlg: Dialog) {
            private val mChildOfContent: View
            private var visibleHeightPrevious: Int = 0

            /**
             * Runs on every global layout but acts only when the visible height has changed. If
             * the hidden part is more than a quarter of the root, the keyboard is taken to be
             * open. With a 2000 px root and 1200 px visible, the 800 px gap exceeds 500, so the
             * content gets 1200 px. With 1900 px visible, the 100 px gap does not, so the content
             * returns to the full 2000 px.
             */
            internal fun resizeChildOfContent() {
                val r = Rect()
                mChildOfContent.getWindowVisibleDisplayFrame(r)
                val visibleHeightNow = r.height()
                if (visibleHeightNow != visibleHeightPrevious) {

                    val rootView = mChildOfContent.rootView
                    val heightRoot = rootView.height

                    val heightDiff = heightRoot - visibleHeightNow
                    if (heightDiff > heightRoot / 4) {
                        //KeyBoard On
                        mChildOfContent.layoutParams.height = heightRoot - heightDiff
                    } else {
                        mChildOfContent.layoutParams.height = heightRoot
                    }
                    mChildOfContent.requestLayout()
                    visibleHeightPrevious = visibleHeightNow
                }
            }

            /**
             * Takes the first child of the dialog's content frame, so it must run after
             * setContentView; createWebViewDialog keeps that order.
             */
            init {
                val content = dlg.findViewById<View>(android.R.id.content) as FrameLayout
                mChildOfContent = content.getChildAt(0)
                mChildOfContent.viewTreeObserver.addOnGlobalLayoutListener { resizeChildOfContent() }
            }
        }
    }

    /**
     * onWebViewFinish receives select, which may be null; onReceivedError receives the values
     * recorded by WebViewCallBack.onReceivedError.
     */
    interface AuthV4WebViewDialogListener {
        fun onWebViewFinish(scheme: String?)
        fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?)
    }
}
