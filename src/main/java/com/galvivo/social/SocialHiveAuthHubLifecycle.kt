/*
 * Hosts a social dialog inside an activity. When the activity is created, it builds and shows the
 * dialog. When the dialog answers, it passes the result, tagged with type "auth", to the listener,
 * clears the hub in-progress flag and finishes the activity. If the activity is destroyed without
 * that finish, the dialog is dismissed.
 */
package com.galvivo.social

import android.app.Activity
import android.os.Bundle
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

class SocialHiveAuthHubLifecycle(val listener: SocialHive.ShowPeppermintDialogListener) : OnActivityLifecycle() {
    /**
     * Set only in onCreate. Because onDestroy reads it, an onDestroy without a prior onCreate
     * would throw UninitializedPropertyAccessException.
     */
    lateinit var socialDialog: SocialDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        socialDialog = SocialDialog.loginHive(activity, object : SocialHive.ShowHiveDialogDataListener {
            override fun onShowHiveDialogWithData(res: ResultAPI, resultData: JSONObject?) {
                var jsonData: JSONObject = JSONObject()

                if (resultData != null) {
                    if (resultData.put("type", "auth") != null) {
                        listener.onPeppermintDialog(res, SocialHiveImpl.getSocialDialogResultJson(res, resultData))
                        SocialHiveImpl.authHubInProgress = false
                        activity.finish()
                        return
                    }

                    jsonData = resultData
                }
                // When resultData is null, a new object holding only type "auth" is sent. A failed
                // put is printed, and the result is still reported.
                try {
                    jsonData.put("type", "auth")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                listener.onPeppermintDialog(res, SocialHiveImpl.getSocialDialogResultJson(res, jsonData))
                // The flag is cleared after the listener call and before finish, so the listener
                // runs while the flag is still true.
                SocialHiveImpl.authHubInProgress = false
                activity.finish()
            }
        })
        socialDialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // Closed without an answer: the dialog answers as a cancel, which also clears
        // authHubInProgress, so a later hub page can open.
        if (!isCalledFinish()) {
            socialDialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
