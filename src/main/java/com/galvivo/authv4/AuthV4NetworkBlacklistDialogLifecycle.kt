/*
 * Shows a blacklist dialog when the hosting activity is created and turns the way the user leaves
 * it into a ResultAPI for the maintenance listener. onCreate builds the dialog with a dismiss
 * listener whose two paths both finish the activity first and then call onAuthV4Maintenance once.
 * A button dismissal maps the chosen action to a result code, while a plain dismissal reports the
 * constructor's result and info. onDestroy closes the dialog only when isCalledFinish() returns
 * false.
 */
package com.galvivo.authv4

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.ui.OnActivityLifecycle

class AuthV4NetworkBlacklistDialogLifecycle(
    private val blacklistInfo: AuthV4Impl.AuthV4MaintenanceInfoInternal,
    private val listener: AuthV4.AuthV4MaintenanceListener,
    private val resultApi: ResultAPI,
) : OnActivityLifecycle() {
    /**
     * Assigned only in onCreate; onDestroy reads it, so onDestroy running before onCreate would
     * throw UninitializedPropertyAccessException.
     */
    internal lateinit var dialog: MaintenanceDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        dialog =
            MaintenanceDialog(activity, blacklistInfo, object :
                MaintenanceDialog.OnDismissListener {
                override fun onDismissWithButtonAction(
                    dialogInterface: DialogInterface,
                    newAuthMaintenanceActionType: Auth.AuthMaintenanceActionType
                ) {
                    // The activity is finished before the listener is told, so the listener runs
                    // while the activity is already closing.
                    activity.finish()
                    val result =
                        when (newAuthMaintenanceActionType) {
                            Auth.AuthMaintenanceActionType.TIMEOVER -> ResultAPI(
                                ResultAPI.Code.AuthUserInBlacklistTimeover_DoExit,
                                ""
                            )
                            Auth.AuthMaintenanceActionType.OPEN_URL -> ResultAPI(
                                ResultAPI.Code.AuthUserInBlacklistActionOpenURL_DoExit,
                                ""
                            )
                            Auth.AuthMaintenanceActionType.EXIT -> ResultAPI(
                                ResultAPI.Code.AuthUserInBlacklistActionExit_DoExit,
                                ""
                            )
                            Auth.AuthMaintenanceActionType.DONE -> ResultAPI(
                                ResultAPI.Code.AuthUserInBlacklistActionDone,
                                ""
                            )
                            else -> ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionDefault_DoExit, "")
                        }
                    // The button path sends null for the info list, unlike the plain dismiss path
                    // below.
                    listener.onAuthV4Maintenance(result, null)
                }

                override fun onDismiss(dialogInterface: DialogInterface) {
                    activity.finish()
                    // A plain dismiss reports the resultApi given at construction and wraps
                    // blacklistInfo in a one-element list.
                    listener.onAuthV4Maintenance(resultApi, arrayListOf<AuthV4.AuthV4MaintenanceInfo>(blacklistInfo))
                }
            })
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // Dismissing on destroy keeps the dialog window from outliving the activity it was created
        // with.
        if (isCalledFinish().not()) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
