/*
 * Shows the inquiry page in a SocialDialog opened from the host activity's onCreate. The dialog's
 * callback logs its result, notifies the caller and then finishes the activity.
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

class ShowInquiryLifecycle(private val url: String, private val fApiName: String, private val listener: AuthV4.AuthV4ShowInquiryListener) : OnActivityLifecycle() {
    /**
     * Assigned in onCreate, and onDestroy reads it, so onCreate must run first.
     */
    lateinit var sd: SocialDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        sd = SocialDialog(activity, url, true, object: SocialHive.ShowHiveDialogDataListener {
            override fun onShowHiveDialogWithData(result: ResultAPI, resultData: JSONObject?) {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                // The dialog's actual result and data never reach the listener, which always gets
                // a new ResultAPI().
                listener.onAuthV4ShowInquiry(ResultAPI())
                activity.finish()
            }
        })
        sd.show()
    }

    override fun onDestroy(activity: Activity) {
        // Only when isCalledFinish() returns false does this path dismiss the dialog.
        if(!isCalledFinish()) {
            sd.dismiss()
        }
        super.onDestroy(activity)
    }
}
