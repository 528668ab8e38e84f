/*
 * Builds its web page and close button lazily on the first show, and again on any show after a
 * dismiss, because dismiss destroys the WebView. setUrl works at any time: it loads at once when a
 * page exists and otherwise holds the URL for the next build. Back steps through the page's
 * history before it closes the dialog.
 */
package com.galvivo.auth

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import com.galvivo.Auth
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Resource

/**
 * The terms the user agreed to, shown again (AuthV4.showTerms): a full-screen web page of the
 * review URL with a close button. Closing it dismisses the dialog; the caller's dismiss listener
 * answers the game.
 */
class TermsDialog(private val activity: Activity) : Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen) {

    private var url: String = ""
    private var webView: WebView? = null
    /**
     * requestWindowFeature throws once content has been set, and a rebuild after dismiss comes
     * after an earlier setContentView, so the feature is asked for only on the first build.
     */
    private var featureRequested = false

    fun setUrl(url: String) {
        this.url = url
        webView?.loadUrl(url)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun show() {
        if (webView == null) {
            if (!featureRequested) {
                requestWindowFeature(Window.FEATURE_NO_TITLE)
                featureRequested = true
            }
            window?.setBackgroundDrawable(ColorDrawable(Color.WHITE))
            val root = FrameLayout(activity)
            val web = WebView(activity).apply {
                settings.javaScriptEnabled = true
                webViewClient = WebViewClient()
            }
            root.addView(web, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // This is 48 dp in pixels: at density 2.0 the button is 96 by 96.
            val size = (48 * activity.resources.displayMetrics.density).toInt()
            val close = ImageView(activity).apply {
                // A drawable id of 0 is taken as not found and falls back to the platform close
                // icon.
                setImageResource(Resource.getDrawableId(activity, "authv4_btn_x").takeIf { it != 0 }
                    ?: android.R.drawable.ic_menu_close_clear_cancel)
                contentDescription = "close"
                setOnClickListener { dismiss() }
            }
            root.addView(close, FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.END))
            setContentView(root)
            webView = web
            LoggerImpl.d(Auth.TAG, "[TermsDialog] url: $url")
            // A URL that is still blank here is left unloaded; a later setUrl loads it.
            if (url.isNotBlank()) web.loadUrl(url)
        }
        super.show()
    }

    /** The page stays as it is; only the window is laid out again for the new size. */
    fun onConfigurationChanged(newConfig: Configuration) {
        LoggerImpl.d(Auth.TAG, "[TermsDialog] onConfigurationChanged: ${newConfig.orientation}")
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (webView?.canGoBack() == true) webView?.goBack() else dismiss()
    }

    override fun dismiss() {
        // Destroyed and cleared before the window closes, so the next show builds a fresh WebView
        // and reloads the current URL.
        webView?.destroy()
        webView = null
        super.dismiss()
    }
}
