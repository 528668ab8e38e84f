/*
 * Handles a maintenance lookup: it sends a funnel log, may start the chain of maintenance dialogs,
 * and reports to the listener through mainLooperHandler. When the lookup succeeds, isShow is set
 * and the list is not empty, the chain runnable starting at index 0 is posted before the listener
 * callback. The listener therefore does not wait for the dialogs to close. Dismiss and button
 * events from the chain are posted onward as MaintenanceDismissRunnable or
 * MaintenanceButtonActionRunnable, built with the anonymous listener.
 */
package com.galvivo.authv4

import android.content.DialogInterface
import com.prilerex.hiveprotocol.provision.GetMaintenance
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.authv4.AuthV4Impl.mainLooperHandler

internal class MaintenanceResultHandler(
    val isShow: Boolean,
    val fApiName: String,
    val listener: AuthV4.AuthV4MaintenanceListener
) : (ResultAPI, GetMaintenance, ArrayList<AuthV4.AuthV4MaintenanceInfo>) -> Unit {
    override fun invoke(resultApi: ResultAPI, getMaintenance: GetMaintenance, maintenanceInfoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>) {

        // Sent for every result, success or failure, before any check.
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SERVER_MAINTENANCE_POPUP)

        if (resultApi.isSuccess()) {
            // success
            if (isShow && maintenanceInfoList.isEmpty().not()) {
                mainLooperHandler.post(AuthV4Impl.createMaintenanceRunnable(0, maintenanceInfoList, object : MaintenanceDialog.OnDismissListener {
                    override fun onDismiss(dialog: DialogInterface) {
                        mainLooperHandler.post(MaintenanceDismissRunnable(this))
                    }

                    override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: Auth.AuthMaintenanceActionType) {
                        mainLooperHandler.post(MaintenanceButtonActionRunnable(this, buttonAction))
                    }
                }))
            }
            // Posted whether or not dialogs were queued. Runnables posted from one thread run in
            // posting order, so this runs after the dialog runnable.
            mainLooperHandler.post(object : Runnable {
                override fun run() {
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultApi.toString())
                    listener.onAuthV4Maintenance(resultApi, maintenanceInfoList)
                }
            })
        } else {
            // error
            mainLooperHandler.post(object : Runnable {
                override fun run() {
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultApi.toString())
                    listener.onAuthV4Maintenance(resultApi, maintenanceInfoList)
                }
            })
        }
    }
}
