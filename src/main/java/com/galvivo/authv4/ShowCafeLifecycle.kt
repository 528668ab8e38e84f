/*
 * Shows the cafe page in a SocialDialog in the host activity's onCreate. When the dialog calls
 * back, it logs the dialog's result, reports to the caller and finishes the activity.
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

class ShowCafeLifecycle(private val url: String, private val fApiName: String, private val listener: AuthV4.AuthV4ShowCafeListener) : OnActivityLifecycle() {
    /**
     * lateinit, set in onCreate, so onDestroy needs onCreate to have run first.
     */
    lateinit var socialDialog: SocialDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        socialDialog = SocialDialog(activity, url, true, object: SocialHive.ShowHiveDialogDataListener {
            override fun onShowHiveDialogWithData(result: ResultAPI, resultData: JSONObject?) {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                // The caller always gets a new ResultAPI(), not the dialog's result, which is only
                // logged. resultData is ignored.
                listener.onAuthV4ShowCafe(ResultAPI())
                activity.finish()
            }
        })
        socialDialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // The dialog is dismissed here only when isCalledFinish() returns false.
        if(!isCalledFinish()) {
            socialDialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
