package com.galvivo.social

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.prilerex.hivecore.HiveWebView
import com.prilerex.hivecore.HiveWebViewClient
import com.prilerex.hivecore.Scheme
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

/**
 * A full-screen web page of the social service. The page ends the dialog with a `hive://<action>`
 * link whose query becomes the answer's data (with "action" set); the close button and the back
 * key end it with a bare success, a page that fails to load with a network error. [listener]
 * hears exactly one of these.
 *
 * @param sendDefaultData posts HiveGraph's default data (the member session cookie) with the page
 * @param additionalInfo sent with the page as well (the chatbot takes its context this way)
 */
class SocialDialog(
    private val activity: Activity,
    private val url: String,
    private val additionalInfo: String?,
    private val sendDefaultData: Boolean,
    private val listener: SocialHive.ShowHiveDialogDataListener
) {
    constructor(activity: Activity, url: String, sendDefaultData: Boolean, listener: SocialHive.ShowHiveDialogDataListener) :
        this(activity, url, null, sendDefaultData, listener)

    companion object {
        private const val TAG = "[SocialDialog]"

        /** The hub sign-in page; a `hive://login?uid=&token=` answer keeps the hub session. */
        fun loginHive(activity: Activity, listener: SocialHive.ShowHiveDialogDataListener): SocialDialog =
            SocialDialog(activity, UrlManager.SocialHub.getLogin(), true, object : SocialHive.ShowHiveDialogDataListener {
                override fun onShowHiveDialogWithData(result: ResultAPI, data: JSONObject?) {
                    val uid = data?.optString("uid").orEmpty()
                    if (result.isSuccess && uid.isNotEmpty()) {
                        Property.INSTANCE.setValue(SocialKeys.UID, uid)
                        Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, data?.optString("token"))
                        Property.INSTANCE.writeProperties()
                    }
                    listener.onShowHiveDialogWithData(result, data)
                }
            })

        /** The hub sign-out page; the page's own answer, not a close, drops the hub session. */
        fun logoutHive(activity: Activity, listener: SocialHive.ShowHiveDialogDataListener): SocialDialog =
            SocialDialog(activity, UrlManager.SocialHub.getLogout(), true, object : SocialHive.ShowHiveDialogDataListener {
                override fun onShowHiveDialogWithData(result: ResultAPI, data: JSONObject?) {
                    if (result.isSuccess && data != null) {
                        Property.INSTANCE.removeValue(SocialKeys.UID)
                        Property.INSTANCE.removeValue(SocialKeys.UID_SESSION_TOKEN)
                        Property.INSTANCE.writeProperties()
                    }
                    listener.onShowHiveDialogWithData(result, data)
                }
            })
    }

    private var answered = false
    private var dialog: Dialog? = null

    private fun answer(result: ResultAPI, data: JSONObject?) {
        if (answered) return
        answered = true
        dialog?.dismiss()
        listener.onShowHiveDialogWithData(result, data)
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun show() {
        val webView = HiveWebView(activity)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : HiveWebViewClient() {
            override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
                if (scheme.scheme != "hive") return false
                LoggerImpl.d(TAG, "schemeEvent $scheme")
                val data = JSONObject()
                scheme.parameter.forEach { (k, v) -> data.put(k, v) }
                data.put("action", scheme.host)
                answer(ResultAPI(), data)
                return true
            }

            @Deprecated("Deprecated in Java")
            override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                answer(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.CommonUnknown, "[$errorCode] $description"), null)
            }
        }

        val close = Button(activity).apply {
            text = "X"
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.DKGRAY)
            setOnClickListener { answer(ResultAPI(), null) }
        }
        val root = FrameLayout(activity).apply {
            setBackgroundColor(Color.WHITE)
            addView(webView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(close, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        }

        dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(root)
            setCancelable(true)
            setOnCancelListener { answer(ResultAPI(), null) }
            show()
        }

        val post = JSONObject()
        if (sendDefaultData) post.put("cookies", JSONObject(HiveGraph.getDefaultData()))
        if (additionalInfo != null) post.put("additionalInfo", additionalInfo)
        webView.postUrlCI(url, post.toString().toByteArray())
    }

    /** Closes the page; if it has not answered yet (its host is going away), as a cancel. */
    fun dismiss() {
        answer(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.CommonUnknown, "closed"), null)
    }
}
