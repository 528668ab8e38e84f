/*
 * Builds a promotion popup from one set of dialog params: the builder creates the dialog, loads a
 * layout chosen by dialog type, then fills the title, message and button texts and wires the touch
 * targets. The review type gets its own layout, and every other type gets the default layout,
 * whose button row is trimmed to the buttons that have text. Clicks on the sub button, main button
 * and close area all go through one shared listener that posts the handling to the main looper.
 * The layout must be loaded before the button setup, because that setup finds its views by id in
 * the content view.
 */
package com.galvivo.promotion

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.galvivo.base.Resource
import com.galvivo.ui.dialog.HivePopupDialog
import com.galvivo.ui.effect.setTouchEffect

class PromotionPopupDialog  // hive common basic popup dialog initialization
    (hivePopupDialogParams: HivePopupDialog.HivePopupDialogParams) : HivePopupDialog(hivePopupDialogParams) {
    /** Read by ButtonClickPost to reach the pressed button's listener. */
    internal val params = hivePopupDialogParams

    // hive common basic popup dialog layout setting
    override fun hivePopupDialogLoadLayout(hivePopupDialogParams: HivePopupDialogParams) {
        // The layout is chosen by type: PROMOTION_REVIEW uses the review layout as it is, and only
        // the default layout has buttons hidden according to their text.
        when (hivePopupDialogParams.dialogType) {
            HivePopupDialogParams.NativeDialogType.PROMOTION_REVIEW -> {
                setContentView(
                    Resource.getLayoutId(
                        hivePopupDialogParams.context,
                        "hive_promotion_review_popup"
                    )
                )
            }
            else -> {
                setContentView(
                    Resource.getLayoutId(
                        hivePopupDialogParams.context,
                        "hive_default_popup"
                    )
                )
                // An empty or null button text hides that button; for example, a null sub text
                // with a main text of "OK" leaves only the main button visible.
                if (TextUtils.isEmpty(hivePopupDialogParams.subButtonText)) {
                    (findViewById(
                        Resource.getViewId(
                            hivePopupDialogParams.context,
                            "popup_button_sub_button"
                        )
                    ) as View).visibility =
                        View.GONE
                }
                if (TextUtils.isEmpty(hivePopupDialogParams.mainButtonText)) {
                    (findViewById(
                        Resource.getViewId(
                            hivePopupDialogParams.context,
                            "popup_button_main_button"
                        )
                    ) as View).visibility =
                        View.GONE
                }
                // When neither button has text, both buttons are gone and the spacer is shown in
                // their place.
                if (TextUtils.isEmpty(hivePopupDialogParams.subButtonText) && TextUtils.isEmpty(
                        hivePopupDialogParams.mainButtonText
                    )
                ) {
                    (findViewById(
                        Resource.getViewId(
                            hivePopupDialogParams.context,
                            "popup_button_space"
                        )
                    ) as View).visibility =
                        View.VISIBLE
                }
            }
        }
    }

    // hive common basic popup dialog button setting
    override fun hivePopupDialogButtonSetting(hivePopupDialogParams: HivePopupDialogParams) {
        // hive default popup dialog object
        val title =
            findViewById<View>(
                Resource.getViewId(
                    hivePopupDialogParams.context,
                    "hive_default_popup_dialog_title"
                )
            ) as TextView
        val message =
            findViewById<View>(
                Resource.getViewId(
                    hivePopupDialogParams.context,
                    "hive_default_popup_dialog_message"
                )
            ) as TextView
        val subBtn =
            findViewById(
                Resource.getViewId(
                    hivePopupDialogParams.context,
                    "hive_default_popup_dialog_sub_button"
                )
            ) as TextView
        val mainBtn =
            findViewById(
                Resource.getViewId(
                    hivePopupDialogParams.context,
                    "hive_default_popup_dialog_main_button"
                )
            ) as TextView
        val closeLay =
            findViewById(
                Resource.getViewId(
                    hivePopupDialogParams.context,
                    "hive_default_popup_dialog_close"
                )
            ) as RelativeLayout
        // The same view ids are looked up whichever layout was loaded. An empty title or message
        // removes its view instead of showing blank text.
        if (TextUtils.isEmpty(hivePopupDialogParams.title)) {
            title.visibility = View.GONE
        } else {
            title.text = hivePopupDialogParams.title
        }
        if (TextUtils.isEmpty(hivePopupDialogParams.message)) {
            message.visibility = View.GONE
        } else {
            message.text = hivePopupDialogParams.message
        }
        // Button texts are replaced only when given, so an empty text keeps whatever text the
        // layout already holds for that view.
        if (!TextUtils.isEmpty(hivePopupDialogParams.subButtonText)) {
            subBtn.text = hivePopupDialogParams.subButtonText
        }
        if (!TextUtils.isEmpty(hivePopupDialogParams.mainButtonText)) {
            mainBtn.text = hivePopupDialogParams.mainButtonText
        }
        // As in HiveDefaultPopupDialog, the close control is hidden when no close listener was given.
        if (hivePopupDialogParams.closeButtonListener == null) {
            closeLay.visibility = View.GONE
        }
        // A single listener serves all three touch targets. Each click is posted to the main
        // looper, so the handling runs on a later main-thread pass and not inside the touch
        // callback. The post gets the dialog, to dismiss it and reach the buttons' listeners.
        val clickAction: View.OnClickListener = object : View.OnClickListener {
            // v is the view that was touched, so the posted step can tell which of the three
            // targets fired.
            override fun onClick(v: View) {
                val handler = Handler(Looper.getMainLooper())
                handler.post(ButtonClickPost(this@PromotionPopupDialog, v))
            }
        }
        // Each touch target gets its own action wrapper around the same click listener.
        if (subBtn != null) {
            subBtn.setTouchEffect(listener = SubButtonTouchAction(clickAction))
        }
        if (mainBtn != null) {
            mainBtn.setTouchEffect(listener = MainButtonTouchAction(clickAction))
        }
        if (closeLay != null) {
            closeLay.setTouchEffect(listener = CloseButtonTouchAction(clickAction))
        }
        // Cancel and dismiss listeners from the params are attached only when present, and a later
        // setOnCancelListener or setOnDismissListener call on this dialog replaces them.
        if (hivePopupDialogParams.cancelListener != null) {
            setOnCancelListener(hivePopupDialogParams.cancelListener)
        }
        if (hivePopupDialogParams.dismissListener != null) {
            setOnDismissListener(hivePopupDialogParams.dismissListener)
        }
    }

    // hive common basic popup dialog builder
    @TargetApi(Build.VERSION_CODES.N)
    class Builder(context: Context) : HivePopupDialog.Builder(context) {
        // hive common basic popup dialog create.
        override fun create(): PromotionPopupDialog {
            // The dialog is built from the builder's accumulated params, and the same params
            // object is passed to both setup steps.
            val hivePopupDialog = PromotionPopupDialog(hivePopupDialogParams)
            hivePopupDialog.hivePopupDialogLoadLayout(hivePopupDialogParams)
            hivePopupDialog.hivePopupDialogButtonSetting(hivePopupDialogParams)
            return hivePopupDialog
        }
    }
}
