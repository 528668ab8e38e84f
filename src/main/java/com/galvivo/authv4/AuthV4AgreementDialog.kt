package com.galvivo.authv4

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.Window
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

/**
 * Setup's agreement step: shows, one after the other, the terms pages the server asked to show
 * (show with a url). A page answers through its scheme:
 * `hive://agreement?action=agree&agreement=<Base64 JSON>` records the answer as that agreement's
 * scheme and goes to the next page; `action=deny`, or closing the dialog, refuses (setup fails).
 * Agreements that carry only a scheme need no page and are passed on as they are. The page may
 * also hand over the age gate and hardware-id flags through `window.native.postMessage(json)`;
 * the last message goes with the list to [AuthV4AgreementDialogListener.onAgreementFinish].
 */
class AuthV4AgreementDialog(
    private val activity: Activity,
    private val agreementList: ArrayList<AuthV4Impl.Agreement>,
    private val listener: AuthV4AgreementDialogListener
) {
    interface AuthV4AgreementDialogListener {
        fun onAgreementFinish(agreementList: ArrayList<AuthV4Impl.Agreement>, jsMessage: String)
        fun onAgreementDeny(resultAPI: ResultAPI)
    }

    private val pages: List<AuthV4Impl.Agreement> = agreementList.filter { it.show && !it.url.isNullOrBlank() }
    private var pageIndex = 0
    private var jsMessage = ""
    private var isAnswered = false
    private var dialog: Dialog? = null
    private var webView: WebView? = null

    fun show() {
        if (pages.isEmpty()) {
            answer { listener.onAgreementFinish(agreementList, jsMessage) }
            return
        }
        dialog = createDialog().also { it.show() }
        loadPage()
    }

    fun dismiss() {
        webView?.destroy()
        webView = null
        dialog?.setOnDismissListener(null)
        dialog?.dismiss()
        dialog = null
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    private fun createDialog(): Dialog {
        val d = Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen)
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        d.window?.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        val web = WebView(activity)
        web.settings.javaScriptEnabled = true
        web.addJavascriptInterface(JsBridge(), "native")
        web.webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = onScheme(url)
        }
        d.setContentView(web)
        d.setCancelable(true)
        // Closed without an answer (back key): the terms are refused.
        d.setOnDismissListener { deny("[agreement] dialog closed") }
        webView = web
        return d
    }

    private fun loadPage() {
        val page = pages[pageIndex]
        LoggerImpl.d(AuthV4.TAG, "[AuthV4AgreementDialog] page ${pageIndex + 1}/${pages.size}: ${page.type}")
        webView?.loadUrl(page.url ?: "")
    }

    /** True when [url] was an answer of the page (handled here), false for a plain link. */
    internal fun onScheme(url: String): Boolean {
        val uri = Uri.parse(url)
        if (uri.scheme != "hive" || uri.host != "agreement") return false
        when (uri.getQueryParameter("action")) {
            "agree" -> {
                pages[pageIndex].scheme = url
                pageIndex++
                if (pageIndex < pages.size) loadPage()
                else answer { listener.onAgreementFinish(agreementList, jsMessage) }
            }
            else -> deny("[agreement] denied: $url")
        }
        return true
    }

    private fun deny(message: String) {
        answer { listener.onAgreementDeny(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4CancelDialog, message)) }
    }

    /** The listener hears once, after the dialog is gone. */
    private fun answer(call: () -> Unit) {
        if (isAnswered) return
        isAnswered = true
        dismiss()
        call()
    }

    private inner class JsBridge {
        @JavascriptInterface
        fun postMessage(message: String?) {
            jsMessage = message ?: ""
        }
    }
}
