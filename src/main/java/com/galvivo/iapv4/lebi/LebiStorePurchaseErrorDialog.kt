/*
 * Builds a one-button popup from string resources when the object is constructed, and shows it
 * later on the main thread. However the popup is closed, the dismiss listener forwards to the
 * caller's listener, if one was given.
 */
package com.galvivo.iapv4.lebi

import android.app.Activity
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.view.View
import com.galvivo.base.Resource
import com.galvivo.ui.dialog.HiveDefaultPopupDialog

/**
 * Tells the user that paying with Lebi needs a signed-in account. The listener is called once the
 * popup is gone, whichever way it was closed.
 */
class LebiStorePurchaseErrorDialog(activity: Activity, listener: LebiPurchaseErrorListener?) {
    private val dialog: HiveDefaultPopupDialog

    fun interface LebiPurchaseErrorListener {
        fun onDismiss()
    }

    /**
     * Lets Kotlin callers pass a lambda, which is wrapped in the listener interface.
     */
    constructor(activity: Activity, onDismiss: () -> Unit) : this(activity, LebiPurchaseErrorListener { onDismiss() })

    init {
        val title = Resource.getString("hive_lebistore_purchase_error_dialog_title") ?: ""
        val message = Resource.getString("hive_lebistore_purchase_error_dialog_message") ?: ""
        // A null lookup gives the platform's "OK" label for the button; title and message fall
        // back to empty text.
        val ok = Resource.getString("hive_lebistore_purchase_error_dialog_btn") ?: activity.getString(android.R.string.ok)

        dialog = HiveDefaultPopupDialog.Builder(activity).apply {
            setTitle(title)
            setMessage(message)
            // The click handler is empty. The caller's listener is reached only through the
            // dismiss listener below.
            setMainButton(ok, object : View.OnClickListener {
                override fun onClick(v: View?) {
                }
            })
            setDismissListener(object : DialogInterface.OnDismissListener {
                override fun onDismiss(dialog: DialogInterface?) {
                    listener?.onDismiss()
                }
            })
        }.create()
    }

    fun show() {
        // Posting to the main looper lets show be called from any thread.
        Handler(Looper.getMainLooper()).post { dialog.show() }
    }
}
