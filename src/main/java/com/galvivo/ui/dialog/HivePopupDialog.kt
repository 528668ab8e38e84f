/*
 * Provides a base dialog that opens translucent and full-screen without a title, dims what lies
 * behind it, and ignores taps outside its window. Subclasses supply the layout and view wiring
 * through two abstract hooks; in HiveDefaultPopupDialog, create() calls them right after
 * construction. The Builder and the dialog share one HivePopupDialogParams instance, so the values
 * set on the builder are exactly what the hooks read.
 */
package com.galvivo.ui.dialog

import android.annotation.TargetApi
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.galvivo.base.Android

abstract class HivePopupDialog(hivePopupDialogParams: HivePopupDialogParams) : Dialog(
    hivePopupDialogParams.context,
    android.R.style.Theme_Translucent_NoTitleBar_Fullscreen
) {
    abstract fun hivePopupDialogLoadLayout(hivePopupDialogParams: HivePopupDialogParams)
    abstract fun hivePopupDialogButtonSetting(hivePopupDialogParams: HivePopupDialogParams)

    /**
     * Each time the window regains focus, the decor view is passed to the Android helper again.
     * Losing focus does nothing, and a null window passes null.
     */
    override fun onWindowFocusChanged(focus: Boolean) {
        super.onWindowFocusChanged(focus)
        if (focus) Android.setOnSystemUiVisibilityChangeListener(
            window?.decorView
        )
    }

    /**
     * A mutable holder for everything the dialog shows or calls back into. A fresh instance has
     * null texts and listeners, dialogType DEFAULT, dialogCloseTime 0 and remainingTime -1.
     */
    class HivePopupDialogParams(context: Context) {
        var context: Context
        var title: CharSequence? = null
        var message: CharSequence? = null
        var subButtonText: CharSequence? = null
        var mainButtonText: CharSequence? = null
        var button3Text: CharSequence? = null
        var subButtonListener: View.OnClickListener? = null
        var mainButtonListener: View.OnClickListener? = null
        var closeButtonListener: View.OnClickListener? = null
        var dialogCloseTime: Long = 0
        var remainingTime = -1
        val REMAINING_TIME_OVER = -99
        var dialogType: NativeDialogType
        var cancelListener: DialogInterface.OnCancelListener? = null
        var dismissListener: DialogInterface.OnDismissListener? = null

        init {
            this.context = context
            dialogType = NativeDialogType.DEFAULT
        }

        enum class NativeDialogType(val value: Int) {
            UNDEFINED(-1), DEFAULT(0), BLACKLIST(1), PROMOTION_REVIEW(2);

            val stringValue: String
                get() = value.toString()

            companion object {
                // Only 0 and 1 are mapped; any other number, including -1 and 2, yields null, so
                // callers must handle the missing case.
                fun findValue(value: Int): NativeDialogType? {
                    return when (value) {
                        0 -> DEFAULT
                        1 -> BLACKLIST
                        else -> null
                    }
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    abstract class Builder(context: Context) {
        /**
         * Assigned in the init block below, so each Builder owns one parameter object from
         * construction onward.
         */
        val hivePopupDialogParams: HivePopupDialogParams
        fun setTitle(title: CharSequence):Builder {
            hivePopupDialogParams.title = title
            return this
        }

        fun setMessage(message: CharSequence): Builder {
            hivePopupDialogParams.message = message
            return this
        }

        fun setSubButton(
            title: CharSequence,
            listener: View.OnClickListener
        ): Builder {
            hivePopupDialogParams.subButtonText = title
            hivePopupDialogParams.subButtonListener = listener
            return this
        }

        fun setMainButton(
            title: CharSequence,
            listener: View.OnClickListener
        ): Builder {
            hivePopupDialogParams.mainButtonText = title
            hivePopupDialogParams.mainButtonListener = listener
            return this
        }

        /**
         * The title goes to button3Text and the listener to closeButtonListener. The listener's
         * presence alone decides whether the default dialog shows its close area.
         */
        fun setCloseButton(
            title: CharSequence,
            listener: View.OnClickListener
        ): Builder {
            hivePopupDialogParams.button3Text = title
            hivePopupDialogParams.closeButtonListener = listener
            return this
        }

        fun setDialogType(dialogType: HivePopupDialogParams.NativeDialogType): Builder {
            hivePopupDialogParams.dialogType = dialogType
            return this
        }

        abstract fun create():HivePopupDialog

        init {
            hivePopupDialogParams = HivePopupDialogParams(context)
        }
    }

    /**
     * This block runs after Dialog's constructor but before any subclass hook, so
     * requestWindowFeature comes ahead of setContentView, as Android requires.
     */
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCanceledOnTouchOutside(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        val lpWindow = window?.attributes
        // The attributes are copied out, changed and reassigned so the window applies the 0.8 dim
        // amount. On the 0 to 1 scale, 0.8 means the content behind is dimmed heavily, and the
        // transparent background lets only the layout's own views show.
        lpWindow?.dimAmount = 0.8f
        window?.attributes = lpWindow
    }
}
