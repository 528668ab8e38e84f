/*
 * Builds a concrete popup dialog from a shared parameter object. The nested Builder collects the
 * title, message, button texts and listeners. Its create() constructs the dialog and then calls
 * hivePopupDialogLoadLayout before hivePopupDialogButtonSetting. The first call inflates the
 * layout, hides each button view that has no text, and shows a spacer when both texts are empty.
 * The second fills the text views and attaches one shared click handler. That handler dismisses
 * the dialog on the main thread, then forwards the clicked view to the matching listener in the
 * parameters.
 */
package com.galvivo.ui.dialog

import android.annotation.TargetApi
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.galvivo.base.Resource
import com.galvivo.ui.effect.setTouchEffect

class HiveDefaultPopupDialog(hivePopupDialogParams: HivePopupDialog.HivePopupDialogParams) : HivePopupDialog(hivePopupDialogParams) {
    override fun hivePopupDialogLoadLayout(hivePopupDialogParams: HivePopupDialogParams) {
        // The content view must be set first, because every findViewById here and in
        // hivePopupDialogButtonSetting searches this inflated layout.
        setContentView(Resource.getLayoutId(hivePopupDialogParams.context, "hive_default_popup"))

        // A null or empty button text means that button was never configured, so its view is
        // removed from the layout (GONE) rather than only made invisible.
        if (TextUtils.isEmpty(hivePopupDialogParams.subButtonText)) {
            val popupSubButton = findViewById<View>(Resource.getViewId(hivePopupDialogParams.context, "popup_button_sub_button"))
            popupSubButton.visibility = View.GONE
        }

        if (TextUtils.isEmpty(hivePopupDialogParams.mainButtonText)) {
            val popupMainButton = findViewById<View>(Resource.getViewId(hivePopupDialogParams.context, "popup_button_main_button"))
            popupMainButton.visibility = View.GONE
        }

        // The spacer is made visible only when both texts are empty; if either button remains, the
        // spacer keeps whatever visibility the layout gives it.
        if (TextUtils.isEmpty(hivePopupDialogParams.subButtonText) && TextUtils.isEmpty(hivePopupDialogParams.mainButtonText)) {
            val popupSpace = findViewById<View>(Resource.getViewId(hivePopupDialogParams.context, "popup_button_space"))
            popupSpace.visibility = View.VISIBLE
        }
    }

    override fun hivePopupDialogButtonSetting(hivePopupDialogParams: HivePopupDialogParams) {
        // The safe casts leave a variable null if its view is missing or has another type, and
        // every later use goes through ?., so such a view is simply skipped.
        val tvDialogTitle = findViewById<View>(Resource.getViewId(hivePopupDialogParams.context, "hive_default_popup_dialog_title")) as? TextView
        val tvDialogMessage = findViewById<View>(Resource.getViewId(hivePopupDialogParams.context, "hive_default_popup_dialog_message")) as? TextView
        val tvDialogSubButton = findViewById<View>(Resource.getViewId(hivePopupDialogParams.context, "hive_default_popup_dialog_sub_button")) as? TextView
        val tvDialogMainButton = findViewById<View>(Resource.getViewId(hivePopupDialogParams.context, "hive_default_popup_dialog_main_button")) as? TextView
        val rlDialogClose = findViewById<View>(Resource.getViewId(hivePopupDialogParams.context, "hive_default_popup_dialog_close")) as? RelativeLayout

        if (TextUtils.isEmpty(hivePopupDialogParams.title)) {
            tvDialogTitle?.visibility = View.GONE
        } else {
            tvDialogTitle?.text = hivePopupDialogParams.title
        }

        if (TextUtils.isEmpty(hivePopupDialogParams.message)) {
            tvDialogMessage?.visibility = View.GONE
        } else {
            tvDialogMessage?.text = hivePopupDialogParams.message
        }

        // Button texts are written only when non-empty; empty ones were already hidden while the
        // layout loaded.
        if (!TextUtils.isEmpty(hivePopupDialogParams.subButtonText)) {
            tvDialogSubButton?.text = hivePopupDialogParams.subButtonText
        }

        if (!TextUtils.isEmpty(hivePopupDialogParams.mainButtonText)) {
            tvDialogMainButton?.text = hivePopupDialogParams.mainButtonText
        }

        // The close area stays visible only if setCloseButton supplied a listener.
        if (hivePopupDialogParams.closeButtonListener == null) {
            rlDialogClose?.visibility = View.GONE
        }

        val onClickListener: View.OnClickListener = object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Posting to the main looper queues the work rather than running it inside the
                // current touch callback, so dismiss and the listener always run on the UI thread.
                val handler =
                    Handler(Looper.getMainLooper())
                handler.post {
                    // Close the popup and forward the click to the listener of the pressed button
                    dismiss()
                    // The view is matched by identity, so a tap on the main button, for example,
                    // reaches mainButtonListener. The listener is read from the parameters at
                    // click time, and a null listener just leaves the dialog dismissed.
                    when (v) {
                        tvDialogSubButton -> hivePopupDialogParams.subButtonListener?.onClick(v)
                        tvDialogMainButton -> hivePopupDialogParams.mainButtonListener?.onClick(v)
                        rlDialogClose -> hivePopupDialogParams.closeButtonListener?.onClick(v)
                    }
                }
            }
        }

        // setTouchEffect hands the touched view to the lambda, and passing it on lets the shared
        // handler pick the listener.
        tvDialogSubButton?.setTouchEffect { onClickListener.onClick(it) }
        tvDialogMainButton?.setTouchEffect { onClickListener.onClick(it) }
        rlDialogClose?.setTouchEffect { onClickListener.onClick(it) }

        // Cancel and dismiss listeners are installed only when set. The dismiss listener also
        // fires for the dismiss() that each button click performs.
        if (hivePopupDialogParams.cancelListener != null) {
            setOnCancelListener(hivePopupDialogParams.cancelListener)
        }

        if (hivePopupDialogParams.dismissListener != null) {
            setOnDismissListener(hivePopupDialogParams.dismissListener)
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    class Builder(context: Context) : HivePopupDialog.Builder(context) {
        /**
         * The string is parsed as HTML: below API 24 with single-argument fromHtml, otherwise in
         * legacy mode. The cast holds because setMessage returns this same Builder.
         */
        fun setHtmlMessage(message: String): Builder {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return setMessage(Html.fromHtml(message)) as Builder
            }

            return setMessage(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY)) as Builder
        }

        fun setCancelListener(onCancelListener: DialogInterface.OnCancelListener): Builder {
            hivePopupDialogParams.cancelListener = onCancelListener
            return this
        }

        fun setDismissListener(onDismissListener: DialogInterface.OnDismissListener): Builder {
            hivePopupDialogParams.dismissListener = onDismissListener
            return this
        }

        /**
         * The two calls must stay in this order, since button setup looks up views in the layout
         * that the first call inflates.
         */
        override fun create(): HiveDefaultPopupDialog {
            val hivePopupDialog = HiveDefaultPopupDialog(hivePopupDialogParams)
            hivePopupDialog.hivePopupDialogLoadLayout(hivePopupDialogParams)
            hivePopupDialog.hivePopupDialogButtonSetting(hivePopupDialogParams)
            return hivePopupDialog
        }
    }
}
