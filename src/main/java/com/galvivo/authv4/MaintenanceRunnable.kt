/*
 * When run, it launches a UI activity on the most recent activity, and that activity's lifecycle
 * shows the maintenance entry at index from the list.
 */
package com.galvivo.authv4

import com.galvivo.HiveActivity
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.ui.HiveUiActivity

internal class MaintenanceRunnable(val maintenanceInfoList: ArrayList<*>, val index: Int, val listener : MaintenanceDialog.OnDismissListener) : Runnable {

    override fun run() {
        HiveUiActivity.launch(HiveActivity.recentActivity, MaintenanceActivityLifecycle(this))
    }
}
