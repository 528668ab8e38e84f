/*
 * Shows an adult-confirmation dialog inside an activity's lifecycle. onCreate builds the dialog
 * for the current player and shows it. The dialog's callback logs the result, passes it to the
 * optional listener and finishes the activity. onDestroy dismisses the dialog unless the inherited
 * isCalledFinish flag is set.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AdultConfirmDialog
import com.galvivo.ui.OnActivityLifecycle

internal class AdultConfirmLifecycle(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4AdultConfirmListener?,
): OnActivityLifecycle() {
    lateinit var dialog: AdultConfirmDialog
    
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        // AuthV4Impl.playerInfo must be set before this activity is created, because the !! throws
        // on null before any dialog exists.
        dialog = AdultConfirmDialog(
            activity,
            AuthV4Impl.playerInfo!!,
            object : Auth.AuthAdultConfirmListener {
                override fun onAuthAdultConfirm(result: ResultAPI) {
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                    listener?.onAuthV4AdultConfirm(result)
                    activity.finish()
                }
            },
        )
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
