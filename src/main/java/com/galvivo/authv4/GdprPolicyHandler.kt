/*
 * Shows a policy web page after a policy lookup and runs callback once the user is done, or at
 * once when nothing needs showing. The page appears only if the lookup succeeded, the response is
 * a policy and its url is not blank. On that path, a JSON body is built from the putCI fields plus
 * the idp user id. A HiveUiActivity is then launched from the most recent activity, and its
 * lifecycle opens an AuthV4WebViewDialog that posts this body. Closing the dialog is handed to
 * DialogCloseHandler with the same callback.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.authv4.GetPolicy
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

internal class GdprPolicyHandler(
    private val callback: () -> Unit
) : (ResultAPI, GetPolicy) -> Unit {
    override fun invoke(resultApi: ResultAPI, getPolicy: GetPolicy) {
        if (resultApi.isSuccess() && getPolicy.response.isPolicy() && getPolicy.response.url.isNotBlank()) {

            val jsonObject = JSONObject()
            jsonObject.putCI()
            try {
                jsonObject.put(HiveKeys.KEY_uid, getPolicy.response.idpUserId)
            } catch (e: java.lang.Exception) {
                val errorMessage = "[signIn] invalid post data. $e"
                LoggerImpl.w(AuthV4.TAG, errorMessage)
                callback()
                return
            }
            val postData = jsonObject.toString()

            HiveActivity.recentActivity.also {
                HiveUiActivity.launch(it, object : OnActivityLifecycle() {

                    // Set in onCreate. onDestroy reads it, so it relies on onCreate having run
                    // first, or the lateinit access throws.
                    lateinit var dialog: AuthV4WebViewDialog

                    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                        super.onCreate(activity, savedInstanceState)
                        dialog = AuthV4WebViewDialog(
                            activity,
                            getPolicy.response.url,
                            postData,
                            null,
                            null,
                            AuthV4WebViewDialog.CloseButtonType.TYPE_CIRCLE,
                            DialogCloseHandler(this, activity, callback)
                        ).also {
                            it.show()
                        }
                    }

                    override fun onDestroy(activity: Activity) {
                        // The dialog is dismissed here only when isCalledFinish() is false. This
                        // keeps the dialog from outliving the window of a destroyed activity.
                        if (!isCalledFinish()) dialog.dismiss()
                        super.onDestroy(activity)
                    }
                })
            }
        } else {
            callback()
        }
    }
}
