/*
 * Opens a chatbot inquiry SocialDialog when the host activity is created, and passes
 * additionalInfo to the dialog with the URL. When the dialog calls back, it logs the result,
 * reports to the listener and finishes the activity.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.social.SocialDialog
import com.galvivo.ui.OnActivityLifecycle

import org.json.JSONObject

class ShowChatbotInquiryLifecycle(private val url: String, private val additionalInfo: String, private val fApiName: String, private val listener: AuthV4.AuthV4ShowChatbotInquiryListener) : OnActivityLifecycle() {
    /**
     * lateinit, so onDestroy relies on onCreate having assigned the dialog.
     */
    lateinit var sd: SocialDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        sd = SocialDialog(activity, url, additionalInfo, true, object: SocialHive.ShowHiveDialogDataListener {
            override fun onShowHiveDialogWithData(result: ResultAPI, resultData: JSONObject?) {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                // The listener receives a new ResultAPI() whatever the dialog returned. The
                // dialog's result is only written to the log.
                listener.onAuthV4ShowChatbotInquiry(ResultAPI())
                activity.finish()
            }
        })
        sd.show()
    }

    override fun onDestroy(activity: Activity) {
        // The dialog is dismissed only when isCalledFinish() returns false.
        if(!isCalledFinish()) {
            sd.dismiss()
        }
        super.onDestroy(activity)
    }
}
