package com.galvivo.social

import android.app.Activity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

/**
 * Ends a social dialog's host activity when the dialog answers, after handing the answer (made
 * game-ready by getSocialDialogResultJson) to [listener], the caller's listener if it has one.
 */
class SocialDialogListener(
    private val lifecycle: OnActivityLifecycle,
    private val activity: Activity,
    private val listener: SocialHive.ShowHiveDialogDataListener? = null
) : SocialHive.ShowHiveDialogDataListener {
    override fun onShowHiveDialogWithData(result: ResultAPI, data: JSONObject?) {
        listener?.onShowHiveDialogWithData(result, SocialHiveImpl.getSocialDialogResultJson(result, data))
        activity.finish()
    }
}
