/*
 * Dismiss listener for one dialog in a chain of maintenance notices. Any dismissal finishes the
 * hosting activity. It then either posts the runnable for the next entry or hands the event to the
 * chain's original listener. middle.runnable supplies the current index, the full list and that
 * listener.
 */
package com.galvivo.authv4

import android.app.Activity
import android.content.DialogInterface
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.authv4.AuthV4Impl.mainLooperHandler

internal class MaintenanceDismissListener(
    private val middle: MaintenanceActivityLifecycle,
    private val activity: Activity
) : MaintenanceDialog.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        activity.finish()
        // show the next maintenance notice if one remains, otherwise report the dismissal
        if (middle.runnable.maintenanceInfoList.size > middle.runnable.index + 1) {
            mainLooperHandler.post(
                @Suppress("UNCHECKED_CAST") // the chain only ever holds AuthV4MaintenanceInfo
                AuthV4Impl.createMaintenanceRunnable(middle.runnable.index + 1, middle.runnable.maintenanceInfoList as ArrayList<AuthV4.AuthV4MaintenanceInfo>, middle.runnable.listener)
            )
        } else {
            middle.runnable.listener.onDismiss(dialog)
        }
    }

    override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: Auth.AuthMaintenanceActionType) {
        // A button action ends the chain at once, and any remaining entries are not shown.
        activity.finish()
        middle.runnable.listener.onDismissWithButtonAction(dialog, buttonAction)
    }
}
