/*
 * Shows a full-screen, non-cancelable dialog that asks the user whether to switch accounts because
 * of the given provider, and reports the answer once to the helper listener. The title, warning
 * message and both button labels come from string resources. Both buttons go through
 * dismiss(Boolean), which closes the dialog and turns the choice into a ResultAPI.
 */
package com.galvivo.authv4.helper

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Resource
import com.galvivo.ui.effect.setTouchEffect

class AuthV4HelperConflictDialog(activity: Activity, providerType: AuthV4.ProviderType, listener: AuthV4.Helper.AuthV4HelperListener) : Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen) {
    private var titleText: TextView? = null
    private var messageText: TextView? = null
    private var buttonYes: TextView? = null
    private var buttonNo: TextView? = null
    private val listener: AuthV4.Helper.AuthV4HelperListener
    private var isDismiss = false

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window?.attributes?.dimAmount = 0.8f
        setContentView(Resource.getLayoutId(activity, "hive_authv4_helper_conflict_popup"))
        // Back presses do not close the dialog, so the user's answer comes through the two
        // buttons, which are what call the listener.
        setCancelable(false)

        titleText = findViewById<TextView?>(Resource.getViewId(activity, "hive_helper_conflict_dialog_title"))
        messageText = findViewById<TextView?>(Resource.getViewId(activity, "hive_helper_conflict_dialog_message"))
        buttonYes = findViewById<TextView?>(Resource.getViewId(activity, "hive_helper_conflict_dialog_sub_button"))
        buttonNo = findViewById<TextView?>(Resource.getViewId(activity, "hive_helper_conflict_dialog_main_button"))

        // A missing format resource falls back to an empty format string, which leaves the title
        // empty. Otherwise the provider's display name fills the format's placeholder.
        val msg1:String = String.format(Resource.getString("hive_authv4helper_dialog_conflictmsg2") ?: "", AuthV4Impl.providerTypeToString(activity, providerType))
        titleText?.text = msg1
        val msg2:String? = Resource.getString("hive_authv4helper_dialog_warningmsg")
        messageText?.text = msg2
        buttonYes?.text = Resource.getString("hive_authv4helper_dialog_yesbutton")
        buttonNo?.text = Resource.getString("hive_authv4helper_dialog_nobutton")

        buttonYes?.setTouchEffect {
            dismiss(true)
        }

        buttonNo?.setTouchEffect {
            dismiss(false)
        }
        this.listener = listener
    }

    /**
     * true reports PLAYER_CHANGE with code AuthV4PlayerChange, and false reports a default
     * ResultAPI(). Both pass null as the second listener argument.
     */
    fun dismiss(isChangeAccout: Boolean) {
        // isDismiss makes the listener fire at most once, even if both buttons are tapped quickly
        // or one is tapped twice.
        if (isDismiss) {
            return
        }
        dismiss()
        isDismiss = true

        var ret: ResultAPI? = null
        if (isChangeAccout) {
            ret = ResultAPI(ResultAPI.PLAYER_CHANGE, ResultAPI.Code.AuthV4PlayerChange)
            listener.onAuthV4Helper(ret, null)
        } else {
            ret = ResultAPI()
            listener.onAuthV4Helper(ret, null)
        }
    }
}
