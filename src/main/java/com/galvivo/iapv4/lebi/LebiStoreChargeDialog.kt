/*
 * Wraps a popup that asks whether to charge and shows the current balance after the message. The
 * two buttons only record the choice in isCharge. The dismiss listener then calls onCharge or
 * onCancel, so any dismissal that did not follow the main button reports a cancel.
 */
package com.galvivo.iapv4.lebi

import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.view.View
import com.galvivo.base.Resource
import com.galvivo.ui.dialog.HiveDefaultPopupDialog

class LebiStoreChargeDialog(context: Context, balance: Int, listener: LebiChargeListener?) {
    private val lebiChargeDialog: HiveDefaultPopupDialog
    private var isCharge: Boolean = false
    private var isShowing: Boolean = false

    private var textTitle: String
    private var textMessage: String
    private var textBtnLeft: String
    private var textBtnRight: String


    interface LebiChargeListener {
        fun onCancel()
        fun onCharge()
    }


    init {
        // A missing resource string becomes empty text instead of null.
        textTitle = Resource.getString("hive_lebistore_charge_dialog_title") ?: ""
        textMessage = Resource.getString("hive_lebistore_charge_dialog_message") ?: ""
        textBtnLeft = Resource.getString("hive_lebistore_charge_dialog_btn_left") ?: ""
        textBtnRight = Resource.getString("hive_lebistore_charge_dialog_btn_right") ?: ""

        HiveDefaultPopupDialog.Builder(context).apply {
            // The message is drawn in gray and the balance in red. For balance 120, the dialog
            // shows the localized message followed by a red 120.
            val htmlMsg =
                "<font color=\"#777777\">$textMessage</font><font color=\"#D82A2A\">$balance<font>"

            setTitle(textTitle)
            setHtmlMessage(htmlMsg)
            setSubButton(textBtnLeft, object : View.OnClickListener {
                override fun onClick(v: View?) {
                    isCharge = false
                }
            })
            setMainButton(textBtnRight, object : View.OnClickListener {
                override fun onClick(v: View?) {
                    isCharge = true
                }
            })
            setDismissListener(object : DialogInterface.OnDismissListener {
                override fun onDismiss(dialog: DialogInterface?) {
                    // isCharge starts false, so dismissing by any means other than the main button
                    // leads to onCancel.
                    if (isCharge) listener?.onCharge() else listener?.onCancel()
                }
            })
        }.create().let {
            lebiChargeDialog = it
        }
    }

    /**
     * Posting to the main looper lets callers use show from any thread. Because the post is
     * asynchronous, isShowing can still return false right after show returns.
     */
    fun show() {
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                lebiChargeDialog.show()
            }
        })
    }

    fun isShowing(): Boolean = lebiChargeDialog.isShowing

    /**
     * Unlike show, this runs directly on the calling thread.
     */
    fun dismiss() = lebiChargeDialog.dismiss()
}
