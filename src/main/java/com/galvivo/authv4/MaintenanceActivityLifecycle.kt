/*
 * Shows one maintenance notice as a dialog inside a hosted UI activity, taking the entry at the
 * runnable's index from its list.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.ui.OnActivityLifecycle

class MaintenanceActivityLifecycle internal constructor(internal val runnable: MaintenanceRunnable) : OnActivityLifecycle() {

    /**
     * It is assigned only in onCreate, so onDestroy relies on onCreate having run first.
     */
    internal lateinit var dialog: MaintenanceDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        // The list is untyped, so an element of any other type here throws a ClassCastException.
        val info = runnable.maintenanceInfoList[runnable.index] as AuthV4.AuthV4MaintenanceInfo
        val onDismissListener = MaintenanceDismissListener(this, activity)
        dialog = MaintenanceDialog(activity, info, onDismissListener)
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish) { // finish() 값이 false 이면 그대로 다이얼로그 닫음
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
