/*
 * Builds an exit prompt from a MoreGames response as a PromotionPopupDialog and routes its
 * buttons, cancel, show and dismiss events to a PromotionExitDialogListener. The dialog is fully
 * built in init; show only posts the display to the main thread. A bShowing flag, cleared by the
 * dismiss listener, keeps repeated show calls from stacking.
 */
package com.galvivo.promotion

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.legacy.widget.Space
import com.prilerex.hiveprotocol.promotionv2.MoreGames
import com.galvivo.base.Resource
import com.galvivo.configuration.ConfigurationImpl

internal class PromotionExitDialog(
    context: Context,
    responseApiMoregames: MoreGames.MoreGamesResponse,
    listener: PromotionExitDialogListener?
) {
    private val exitDialog: PromotionPopupDialog
    private var bShowing = false

    fun show() {
        if (bShowing) return
        bShowing = true
        // Posting to the main looper lets show be called from any thread.
        Handler(Looper.getMainLooper()).post {
            exitDialog.show()
        }
    }

    init {
        val builder = PromotionPopupDialog.Builder(context)
        builder.setTitle(responseApiMoregames.labelMsg)
        builder.setCloseButton(
            responseApiMoregames.labelCancel,
            View.OnClickListener { listener?.onCancel() }
        )
        // For under-13 age-gated users, only a close action mapped to onExit is offered, with no
        // link to more games.
        if (!ConfigurationImpl.ageGateU13) {
            builder.setSubButton(
                responseApiMoregames.labelClose,
                View.OnClickListener { listener?.onExit() }
            )
            builder.setMainButton(
                responseApiMoregames.labelMore,
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // A blank url skips the launch, but onMoreGames is still called. A launch
                        // failure is only printed.
                        if (!responseApiMoregames.url.isBlank()) {
                            val intent =
                                Intent(Intent.ACTION_VIEW, Uri.parse(responseApiMoregames.url))
                            // NEW_TASK is needed because the context may not be an Activity.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            try {
                                context.startActivity(intent)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        listener?.onMoreGames()
                    }
                })
        } else {
            builder.setMainButton(
                responseApiMoregames.labelClose,
                View.OnClickListener { listener?.onExit() }
            )
        }
        exitDialog = builder.create()
        exitDialog.setCancelable(true)
        // Back or outside-touch cancellation reports onCancel, the same as the cancel button.
        exitDialog.setOnCancelListener { listener?.onCancel() }
        exitDialog.setOnDismissListener { _ ->
            bShowing = false
        }
        exitDialog.setOnShowListener { listener?.onDialogShow() }
        val size =
            exitDialog.findViewById<View>(Resource.getViewId(context, "hive_default_popup_dialog_title")) as TextView
        // Caps the title at three lines and makes the spare margin below the scroll view visible.
        size.setMaxLines(3)
        val margin = exitDialog.findViewById<View>(Resource.getViewId(context, "hive_default_scroll_view_spare_margin")) as Space
        margin.visibility = View.VISIBLE
    }

    internal interface PromotionExitDialogListener {
        fun onDialogShow()
        fun onCancel()
        fun onMoreGames()
        fun onExit()
    }
}
