package com.galvivo.promotion

import android.view.View
import com.galvivo.base.Resource

/**
 * Runs on the main looper after a popup button was touched: closes the popup, then forwards the
 * click to the listener of the pressed button (sub, main or close), as HiveDefaultPopupDialog does.
 */
internal class ButtonClickPost(private val dialog: PromotionPopupDialog, private val v: View) : Runnable {
    override fun run() {
        dialog.dismiss()
        val params = dialog.params
        when (v.id) {
            Resource.getViewId(params.context, "hive_default_popup_dialog_sub_button") -> params.subButtonListener?.onClick(v)
            Resource.getViewId(params.context, "hive_default_popup_dialog_main_button") -> params.mainButtonListener?.onClick(v)
            Resource.getViewId(params.context, "hive_default_popup_dialog_close") -> params.closeButtonListener?.onClick(v)
        }
    }
}

/** The touch-effect actions of the popup's three controls; each passes the click on. */
internal class SubButtonTouchAction(private val clickAction: View.OnClickListener) : (View) -> Unit {
    override fun invoke(v: View) = clickAction.onClick(v)
}

internal class MainButtonTouchAction(private val clickAction: View.OnClickListener) : (View) -> Unit {
    override fun invoke(v: View) = clickAction.onClick(v)
}

internal class CloseButtonTouchAction(private val clickAction: View.OnClickListener) : (View) -> Unit {
    override fun invoke(v: View) = clickAction.onClick(v)
}
