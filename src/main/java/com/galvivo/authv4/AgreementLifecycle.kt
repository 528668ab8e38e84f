/*
 * Ties the agreement dialog to an activity's lifetime: the dialog is created and shown in
 * onCreate, and dismissed in onDestroy unless finish was already called.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle
import com.galvivo.ui.OnActivityLifecycle

class AgreementLifecycle(private val agreementArrayList: ArrayList<AuthV4Impl.Agreement>) : OnActivityLifecycle() {
    /**
     * Assigned only in onCreate, which onDestroy relies on having run first.
     */
    lateinit var dialog: AuthV4AgreementDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        dialog = AuthV4AgreementDialog(activity, agreementArrayList, AgreementDialogListenerImpl(activity))
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish()) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
