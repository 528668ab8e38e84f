/*
 * Opens a social dialog of a given type for a given vid inside a HiveUiActivity launched from
 * HiveActivity.recentActivity. run looks up the dialog URL, sets an intent flag so the activity
 * keeps its background, and registers a lifecycle callback. That callback builds and shows a
 * SocialDialog in onCreate and dismisses it in onDestroy unless isCalledFinish is set. The
 * caller's listener reaches the dialog only through a SocialDialogListener wrapper that also holds
 * the callback and the activity.
 */
package com.galvivo.social

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.HiveActivity
import com.galvivo.SocialHive
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle

class ShowHiveDialogRunnable : Runnable {
    private val hiveDialogType: SocialHive.HiveDialogType
    private val vid: String
    private val listener: SocialHive.ShowHiveDialogDataListener
    /**
     * Whether this is null decides which SocialDialog constructor is used when the dialog is
     * built.
     */
    private val additionalInfo: String?

    constructor(hiveDialogType: SocialHive.HiveDialogType, vid: String, listener: SocialHive.ShowHiveDialogDataListener, additionalInfo: String?) {
        this.hiveDialogType = hiveDialogType
        this.vid = vid
        this.listener = listener
        this.additionalInfo = additionalInfo
    }

    override fun run() {
        // The URL is resolved on the thread that runs this Runnable, before the activity exists.
        val url = SocialHiveImpl.findShowHiveDialogUrl(hiveDialogType, vid)
        val intent = Intent()
        intent.putExtra(HiveUiActivity.IS_HIVE_UI_NOT_CLEAR_BACKGROUND, true)
        HiveUiActivity.launch(HiveActivity.recentActivity, intent, object : OnActivityLifecycle() {
            // Assigned in onCreate, so onDestroy relies on onCreate having run first.
            lateinit var dialog: SocialDialog
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                // The caller's listener gets the dialog's answer before the host activity ends.
                val listener = SocialDialogListener(this, activity, listener)
                // Three cases: a non-null additionalInfo is passed through unchanged, null with
                // CHATBOT becomes an empty string, and null with any other type uses the
                // constructor without that argument.
                dialog = if (additionalInfo == null) {
                    // Chatbot dialogs are always created with an additional-info argument, even if empty
                    if (hiveDialogType == SocialHive.HiveDialogType.CHATBOT) {
                        SocialDialog(activity, url, "", true, listener)
                    } else {
                        SocialDialog(activity, url, true, listener)
                    }
                } else {
                    SocialDialog(activity, url, additionalInfo, true, listener)
                }
                dialog.show()
            }

            override fun onDestroy(activity: Activity) {
                // When isCalledFinish is set, the dialog is left alone here.
                if (!isCalledFinish) {
                    dialog.dismiss()
                }
                super.onDestroy(activity)
            }
        })
    }
}
