/*
 * Opens a social dialog of the given type over a HiveUiActivity launched from
 * HiveActivity.recentActivity. run resolves the URL from the dialog type and vid and sets
 * IS_HIVE_UI_NOT_CLEAR_BACKGROUND on the intent. It passes an OnActivityLifecycle that builds and
 * shows the SocialDialog in onCreate and dismisses it in onDestroy unless isCalledFinish() is
 * true. Dialog results reach listener.onShowHiveDialog without their JSON data.
 */
package com.galvivo.social

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

internal class ShowHiveDialogTask(
    private val hiveDialogType: SocialHive.HiveDialogType,
    private val vid: String,
    private val listener: SocialHive.ShowHiveDialogListener,
    private val additionalInfo: String?
) : Runnable {

    override fun run() {
        val url = SocialHiveImpl.findShowHiveDialogUrl(hiveDialogType, vid)
        val intent = Intent()
        intent.putExtra(HiveUiActivity.IS_HIVE_UI_NOT_CLEAR_BACKGROUND, true)

        val lifeCycle =  object : OnActivityLifecycle() {
            lateinit var dialog: SocialDialog

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                val socialDialogListener = SocialDialogListener(this, activity, object : SocialHive.ShowHiveDialogDataListener {
                    override fun onShowHiveDialogWithData(result: ResultAPI, data: JSONObject?) {
                        listener.onShowHiveDialog(result)
                    }
                })
                // When additionalInfo is given, it goes to the five-argument constructor. Without
                // it, CHATBOT gets that constructor with an empty string, and every other type
                // gets the four-argument one.
                dialog = if (additionalInfo == null) {
                    if (hiveDialogType == SocialHive.HiveDialogType.CHATBOT) {
                        SocialDialog(activity, url, "", true, socialDialogListener)
                    } else {
                        SocialDialog(activity, url, true, socialDialogListener)
                    }
                } else {
                    SocialDialog(activity, url, additionalInfo, true, socialDialogListener)
                }
                dialog.show()
            }

            override fun onDestroy(activity: Activity) {
                if (!isCalledFinish()) {
                    dialog.dismiss()
                }
                super.onDestroy(activity)
            }
        }

        HiveUiActivity.launch(HiveActivity.recentActivity, intent, lifeCycle)
    }
}
