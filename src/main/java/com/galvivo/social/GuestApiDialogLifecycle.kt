/*
 * Shows a SocialDialog for url when the hosting activity is created. The dialog's result reaches
 * listener after SocialHiveImpl.getSocialDialogResultJson reshapes its JSON, and the activity then
 * finishes.
 */
package com.galvivo.social

import android.app.Activity
import android.os.Bundle
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

class GuestApiDialogLifecycle(
    val url: String,
    val listener: SocialHive.ShowHiveDialogDataListener
    ) : OnActivityLifecycle() {
    lateinit var dialog: SocialDialog
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        dialog = SocialDialog(activity, url, false, object: SocialHive.ShowHiveDialogDataListener {
            override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
                listener.onShowHiveDialogWithData(result, SocialHiveImpl.getSocialDialogResultJson(result, jsonData))
                activity.finish()
            }
        })

        dialog.show()
    }


    override fun onDestroy(activity: Activity) {
        // dialog is lateinit, so this relies on onCreate having run first. Dismissal is skipped
        // when isCalledFinish() is true.
        if(!isCalledFinish())
            dialog.dismiss()

        super.onDestroy(activity)
    }
}
