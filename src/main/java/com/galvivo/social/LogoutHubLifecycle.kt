/*
 * Shows the logout hub dialog when the hosting activity is created and passes its answer to the
 * listener, with "type" set to "logout" and the data wrapped by getSocialDialogResultJson. After
 * answering, it clears SocialHiveImpl.authHubInProgress and finishes the activity.
 */
package com.galvivo.social

import android.app.Activity
import android.os.Bundle
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

/**
 * 로그아웃 허브 콜백을 처리하는 Lifecycle 이다.
 */
class LogoutHubLifecycle(private val listener: SocialHive.ShowPeppermintDialogListener) : OnActivityLifecycle() {

    /**
     * Assigned only in onCreate; onDestroy reads it, so a lifecycle that never reached onCreate
     * would fail on the lateinit access.
     */
    lateinit var socialDialog: SocialDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        // Social Dialog 를 생성한다.
        socialDialog = SocialDialog.logoutHive(activity, object : SocialHive.ShowHiveDialogDataListener {
            override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
                val retData: JSONObject = if (jsonData != null) {
                    // JSONObject.put returns the same object it was called on, so any non-null
                    // jsonData is tagged, reported and closed here.
                    if (jsonData.put("type", "logout") != null) {
                        listener.onPeppermintDialog(result, SocialHiveImpl.getSocialDialogResultJson(result, jsonData))
                        SocialHiveImpl.authHubInProgress = false
                        activity.finish()
                        return
                    }
                    jsonData
                } else {
                    // With no data from the dialog, an empty object still carries the "type" tag
                    // to the listener.
                    JSONObject()
                }

                try {
                    retData.put("type", "logout")
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }

                // The answer comes first, then the hub flag is reset and the activity closes, so
                // nothing reports twice from this callback.
                listener.onPeppermintDialog(result, SocialHiveImpl.getSocialDialogResultJson(result, retData))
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
