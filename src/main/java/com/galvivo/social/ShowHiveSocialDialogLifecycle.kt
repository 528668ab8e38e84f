/*
 * Lifecycle callback that shows a SocialDialog for a fixed URL once the host activity is created.
 * Each dialog answer is reshaped by SocialHiveImpl.getSocialDialogResultJson, passed to the
 * caller's listener, and then the activity is finished. onDestroy dismisses the dialog only when
 * isCalledFinish is false.
 */
package com.galvivo.social

import android.app.Activity
import android.os.Bundle
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

class ShowHiveSocialDialogLifecycle(private val url: String, private val listener: SocialHive.ShowHiveDialogDataListener) : OnActivityLifecycle() {
    lateinit var dialog: SocialDialog
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        dialog = SocialDialog(activity, url, true, object : SocialHive.ShowHiveDialogDataListener {
            override fun onShowHiveDialogWithData(result: ResultAPI, jsonResponse: JSONObject?) {
                listener.onShowHiveDialogWithData(result, SocialHiveImpl.getSocialDialogResultJson(result, jsonResponse))
                // The finish comes after the listener call, so the listener runs while the
                // activity is still alive.
                activity.finish()
            }

        })
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }

}
