/*
 * Shows a TermsDialog for reviewUrl while the hosting activity lives, replacing a null URL with an
 * empty string. Closing the dialog reports a no-argument ResultAPI to listener and finishes the
 * activity. onDestroy dismisses the dialog when isCalledFinish() returns false and always clears
 * AuthV4Impl.isInProgressTerms. Configuration changes are forwarded to the dialog.
 */
package com.galvivo.authv4

import android.app.Activity
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.TermsDialog
import com.galvivo.ui.OnActivityLifecycle

class TermsLifecycle(
    private val reviewUrl: String?,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ShowTermsListener) : OnActivityLifecycle()
{
    lateinit var dialog: TermsDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        dialog = TermsDialog(activity).apply {
            setUrl(reviewUrl ?: "")
            setOnDismissListener(object : DialogInterface.OnDismissListener {
                override fun onDismiss(dialog: DialogInterface) {
                    // The same default result is sent however the dialog was dismissed.
                    val resultApi = ResultAPI()
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultApi.toString())
                    listener.onAuthV4ShowTerms(resultApi)
                    activity.finish()
                }
            })
        }

        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish()) {
            dialog.dismiss()
        }
        AuthV4Impl.isInProgressTerms = false
        super.onDestroy(activity)
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        super.onConfigurationChanged(activity, newConfig)
        // Relies on dialog having been set in onCreate.
        dialog.onConfigurationChanged(newConfig)
    }
}
