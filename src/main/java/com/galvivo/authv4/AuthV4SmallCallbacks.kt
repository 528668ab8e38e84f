package com.galvivo.authv4

import android.app.Activity
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.ui.OnActivityLifecycle

/*
 * Named callbacks the handlers beside this file post or hand out and that stood nowhere.
 */

/**
 * checkMaintenance already answered its listener when the notices were shown, so the end of the
 * notice chain is only logged.
 */
internal class MaintenanceDismissRunnable(private val dismissListener: MaintenanceDialog.OnDismissListener) : Runnable {
    override fun run() {
        LoggerImpl.d(AuthV4.TAG, "[checkMaintenance] maintenance notice closed ($dismissListener)")
    }
}

/** As MaintenanceDismissRunnable, for a notice closed with a button. */
internal class MaintenanceButtonActionRunnable(
    private val dismissListener: MaintenanceDialog.OnDismissListener,
    private val buttonAction: Auth.AuthMaintenanceActionType
) : Runnable {
    override fun run() {
        LoggerImpl.d(AuthV4.TAG, "[checkMaintenance] maintenance notice closed with $buttonAction ($dismissListener)")
    }
}

/** The blacklist dialog was closed: checkBlacklist answers its listener with the dialog's result. */
internal class BlacklistListenerRunnable(private val outer: BlacklistResultHandler, private val result: ResultAPI) : Runnable {
    override fun run() {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, outer.fApiName, result.toString())
        outer.listener.onAuthV4Maintenance(result, null)
    }
}

/**
 * The policy page (GDPR) after a sign-in was closed, by the user or by a load error: the host
 * activity ends and the sign-in goes on ([callback]).
 */
internal class DialogCloseHandler(
    private val lifecycle: OnActivityLifecycle,
    private val activity: Activity,
    private val callback: () -> Unit
) : AuthV4WebViewDialog.AuthV4WebViewDialogListener {
    override fun onWebViewFinish(scheme: String?) {
        LoggerImpl.d(AuthV4.TAG, "[GDPR] policy page closed: $scheme ($lifecycle)")
        activity.finish()
        callback()
    }

    override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
        LoggerImpl.w(AuthV4.TAG, "[GDPR] policy page error: $errorCode $description")
        activity.finish()
        callback()
    }
}

/** The profile page closed (or failed): showProfile answers its listener with [result]. */
internal class ShowProfileFinishTask(private val outer: ShowProfileWebViewListener, private val result: ResultAPI) : Runnable {
    override fun run() {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, outer.outer.fApiName, result.toString())
        outer.outer.listener.onAuthV4ShowProfile(result)
    }
}

internal typealias ShowProfileErrorTask = ShowProfileFinishTask
