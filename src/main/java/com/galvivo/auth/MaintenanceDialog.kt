/*
 * Builds a maintenance or blacklist popup for the login flow, and once the popup closes turns the
 * user's choice into an action. Each constructor takes V1 or V4 maintenance info and hands it to a
 * setup method that configures an AuthMaintenancePopupDialog builder. The internal variants first
 * switch the popup to the blacklist layout and HTML text. Button clicks, cancellation and the
 * timer only record a pending action and URL in shared fields, and nothing runs until the dismiss
 * listener reads them. That listener may open a URL, then either notifies the caller through
 * OnDismissListener after resetting auth memory or finishes the app through Android.finish.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.dialog.HivePopupDialog

/**
 * Each constructor builds the whole popup; show only displays it, and the recorded action runs
 * later from the dismiss callback.
 */
internal class MaintenanceDialog {
    /**
     * Link opened when the final action is OPEN_URL; it starts as the info's url and is
     * overwritten by buttons that carry a link.
     */
    var url: String? = null

    /**
     * Pending action for the V1 flow, defaulting to DONE; click and cancel listeners overwrite it
     * and the dismiss listener dispatches its last value. Only the V1 setup uses this field, and
     * the V4 setup uses actionV4 instead.
     */
    var actionV1: Auth.AuthMaintenanceActionType = Auth.AuthMaintenanceActionType.DONE
    var actionV4: AuthV4.AuthV4MaintenanceActionType = AuthV4.AuthV4MaintenanceActionType.DONE

    /**
     * Stays DEFAULT unless an internal constructor marks it BLACKLIST; it and htmlMessage must be
     * assigned before the setup method runs, because that method reads them while building.
     */
    private var dialogType =
        HivePopupDialog.HivePopupDialogParams.NativeDialogType.DEFAULT
    private var htmlMessage: String? = null

    /**
     * Callback for the owner: onDismiss is used for a DONE result, and onDismissWithButtonAction
     * for the other results when the exit event is enabled.
     */
    interface OnDismissListener : DialogInterface.OnDismissListener {
        fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: Auth.AuthMaintenanceActionType)
    }

    /**
     * Assigned at the end of each setup method by builder.create(); show, dismiss and the listener
     * callbacks all use this instance.
     */
    private lateinit var maintenanceDialog: AuthMaintenancePopupDialog

    constructor(activity: Activity, authMaintenanceInfo: Auth.AuthMaintenanceInfo, listener: OnDismissListener) {
        setMaintenanceDialogAuthV1(activity, authMaintenanceInfo, listener)
    }

    constructor(activity: Activity, authV4MaintenanceInfo: AuthV4.AuthV4MaintenanceInfo, listener: OnDismissListener) {
        setMaintenanceDialogAuthV4(activity, authV4MaintenanceInfo, listener)
    }

    /**
     * Internal variant: copies the HTML text and the blacklist flag into fields first, since
     * setMaintenanceDialogAuthV1 reads them when choosing the layout and message.
     */
    constructor(activity: Activity, authMaintenanceInfoInternal: AuthImpl.AuthMaintenanceInfoInternal, listener: OnDismissListener) {

        htmlMessage = authMaintenanceInfoInternal.htmlMessage

        if (authMaintenanceInfoInternal.dialogType == AuthImpl.AuthMaintenanceInfoInternal.AuthMaintenanceDialogType.BLACKLIST) {
            dialogType =
                HivePopupDialog.HivePopupDialogParams.NativeDialogType.BLACKLIST
        }

        setMaintenanceDialogAuthV1(activity, authMaintenanceInfoInternal, listener)
    }

    /**
     * V4 counterpart of the internal constructor; the same ordering applies before
     * setMaintenanceDialogAuthV4 runs.
     */
    constructor(activity: Activity, authV4MaintenanceInfoInternal: AuthV4Impl.AuthV4MaintenanceInfoInternal, listener: OnDismissListener) {
        htmlMessage = authV4MaintenanceInfoInternal.htmlMessage

        if (authV4MaintenanceInfoInternal.dialogType == AuthV4Impl.AuthV4MaintenanceInfoInternal.AuthV4MaintenanceDialogType.BLACKLIST) {
            dialogType =
                HivePopupDialog.HivePopupDialogParams.NativeDialogType.BLACKLIST
        }

        setMaintenanceDialogAuthV4(activity, authV4MaintenanceInfoInternal, listener)
    }

    /**
     * Seeds the pending action and URL from the info, then picks one of three button layouts: a
     * customer link pair, up to three server-defined exButtons, or a single button. A null action
     * in the info becomes DONE.
     */
    private fun setMaintenanceDialogAuthV1(activity: Activity, authMaintenanceInfo: Auth.AuthMaintenanceInfo, listener: OnDismissListener) {

        actionV1 = authMaintenanceInfo.action ?: Auth.AuthMaintenanceActionType.DONE
        url = authMaintenanceInfo.url
        val builder = AuthMaintenancePopupDialog.Builder(activity)
        builder.setTitle(authMaintenanceInfo.title)
        builder.setMessage(authMaintenanceInfo.message)
        builder.setTimer(authMaintenanceInfo.remainingTime)

        // In blacklist mode the builder gets the blacklist type, and a non-blank HTML message is
        // passed to setMessage after the plain message.
        if (dialogType == HivePopupDialog.HivePopupDialogParams.NativeDialogType.BLACKLIST) {
            builder.setDialogType(dialogType)

            if (!htmlMessage.isNullOrBlank()) {
                builder.setMessage(htmlMessage ?: "")
            }
        }

        // Customer link layout: the sub button switches the result to OPEN_URL with the customer
        // link, while the main button leaves the action and URL taken from the info.
        if (authMaintenanceInfo.customerButton.isNotBlank() && authMaintenanceInfo.customerLink.isNotBlank()) {
            builder.setSubButton(
                authMaintenanceInfo.customerButton,
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        actionV1 = Auth.AuthMaintenanceActionType.OPEN_URL
                        url = authMaintenanceInfo.customerLink
                    }
                },
            )

            builder.setMainButton(
                authMaintenanceInfo.button,
                // the action and url set above are kept
                View.OnClickListener { },
            )
        } else if (!authMaintenanceInfo.exButtons.isNullOrEmpty()) {
            // Layout by list length: a first entry whose action is DONE becomes the close button.
            // Otherwise index 0 is the sub button with two entries or the main button with one.
            // Index 1 is the sub button with three entries and the main button with two, and index
            // 2 is the main button with three. Example: two entries, OPEN_URL then EXIT, give a
            // sub button that opens its link and a main button that exits.
            authMaintenanceInfo.exButtons?.apply {
                if (isNotEmpty()) {
                    val b = authMaintenanceInfo.exButtons?.get(0)
                    if (b?.action == Auth.AuthMaintenanceActionType.DONE) {
                        // Closing through this button records the entry's action but leaves url as
                        // seeded from the info.
                        builder.setCloseButton(
                            b.button,
                            object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    actionV1 =
                                        authMaintenanceInfo.exButtons?.get(0)?.action
                                            ?: Auth.AuthMaintenanceActionType.DONE
                                }
                            },
                        )
                    } else if (authMaintenanceInfo.exButtons?.size == 2) {
                        // Each click handler rereads its entry at click time. Index 0 falls back
                        // to EXIT when its action is null, while indexes 1 and 2 fall back to
                        // DONE.
                        builder.setSubButton(
                            b!!.button,
                            object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    actionV1 =
                                        authMaintenanceInfo.exButtons?.get(0)?.action
                                            ?: Auth.AuthMaintenanceActionType.EXIT
                                    url = authMaintenanceInfo.exButtons?.get(0)?.link
                                }
                            },
                        )
                    } else if (authMaintenanceInfo.exButtons?.size == 1) {
                        builder.setMainButton(
                            b!!.button,
                            object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    actionV1 =
                                        authMaintenanceInfo.exButtons?.get(0)?.action
                                            ?: Auth.AuthMaintenanceActionType.EXIT
                                    url = authMaintenanceInfo.exButtons?.get(0)?.link
                                }
                            },
                        )
                    }
                }

                // Where index 1 goes depends on the total count, because with three entries the
                // main slot is taken by index 2.
                if (authMaintenanceInfo.exButtons!!.size >= 2) {
                    val b1 = authMaintenanceInfo.exButtons?.get(1)

                    if (authMaintenanceInfo.exButtons?.size == 3) {
                        builder.setSubButton(
                            b1!!.button,
                            object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    actionV1 =
                                        authMaintenanceInfo.exButtons?.get(1)?.action
                                            ?: Auth.AuthMaintenanceActionType.DONE
                                    url = authMaintenanceInfo.exButtons?.get(1)?.link
                                }
                            },
                        )
                    } else { // two buttons: the second one is the main button
                        builder.setMainButton(
                            b1!!.button,
                            object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    actionV1 =
                                        authMaintenanceInfo.exButtons?.get(1)?.action
                                            ?: Auth.AuthMaintenanceActionType.DONE
                                    url = authMaintenanceInfo.exButtons?.get(1)?.link
                                }
                            },
                        )
                    }
                }

                if (authMaintenanceInfo.exButtons!!.size == 3) { // three buttons: the third one is the main button
                    val b2 = authMaintenanceInfo.exButtons?.get(2)
                    builder.setMainButton(
                        b2!!.button,
                        object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                actionV1 =
                                    authMaintenanceInfo.exButtons?.get(2)?.action
                                        ?: Auth.AuthMaintenanceActionType.DONE
                                url = authMaintenanceInfo.exButtons?.get(2)?.link
                            }
                        },
                    )
                }
            }
        } else {
            // Single-button layout: with a DONE action the button is a close button, otherwise a
            // main button. Either way a click keeps the action and URL read at the start of this
            // method.
            if (actionV1 == Auth.AuthMaintenanceActionType.DONE) {
                builder.setCloseButton(
                    authMaintenanceInfo.button,
                    // the action and url set above are kept
                    View.OnClickListener { },
                )
            } else {
                builder.setMainButton(
                    authMaintenanceInfo.button,
                    // the action and url set above are kept
                    View.OnClickListener { },
                )
            }
        }

        // On cancel, the result is raised to the largest action, compared by value, among EXIT and
        // the exButtons' actions. A pending action whose value is already at least that large is
        // kept. For example, with no exButtons exitType stays EXIT, so a pending action is
        // replaced only if its value is below EXIT's.
        builder.setCancelListener(
            object : DialogInterface.OnCancelListener {
                override fun onCancel(di: DialogInterface) {
                    LoggerImpl.d("maintenanceDialog", "=== onCancel ===")

                    var exitType = Auth.AuthMaintenanceActionType.EXIT
                    // Null actions are skipped, and exitType only moves to a larger value, so
                    // after the loop it holds the maximum.
                    authMaintenanceInfo.exButtons?.forEach { ex ->
                        ex.action?.let {
                            if (exitType.value < it.value) {
                                exitType = it
                            }
                        }
                    }

                    if (actionV1.value < exitType.value) {
                        actionV1 = exitType
                    }
                }
            },
        )
        builder.setDissmissListener(
            object : DialogInterface.OnDismissListener {
                override fun onDismiss(di: DialogInterface) {
                    LoggerImpl.d("maintenanceDialog", "=== onDismiss ===")

                    // A timer that ran out overrides whatever the buttons or cancel recorded, so
                    // the result becomes TIMEOVER.
                    if (builder.timer == AuthMaintenancePopupDialog.REMAINING_TIME_OVER) {
                        actionV1 = Auth.AuthMaintenanceActionType.TIMEOVER
                    }
                    // Dispatch happens only here, after any button click has updated actionV1 and
                    // url.
                    executeButtonAction(activity, actionV1, url, listener)
                }
            },
        )
        maintenanceDialog = builder.create()
    }

    /**
     * Mirrors the V1 setup, except that the action is taken as given with no null default, and the
     * message gets the maintenance period in front of it when both dates are present.
     */
    private fun setMaintenanceDialogAuthV4(activity: Activity, authV4MaintenanceInfo: AuthV4.AuthV4MaintenanceInfo, listener: OnDismissListener) {

        actionV4 = authV4MaintenanceInfo.action
        url = authV4MaintenanceInfo.url

        val builder = AuthMaintenancePopupDialog.Builder(activity)

        var message: String

        run {
            val stringBuffer = StringBuffer()

            // Period prefix: with startDate S, endDate E and message M the text becomes "S - E", a
            // blank line, then M. If either date is blank, only M is used.
            if (authV4MaintenanceInfo.startDate.isNotBlank() && authV4MaintenanceInfo.endDate.isNotBlank()) {
                stringBuffer.append(authV4MaintenanceInfo.startDate)
                stringBuffer.append(" - ")
                stringBuffer.append(authV4MaintenanceInfo.endDate)
                stringBuffer.append("\n\n")
                stringBuffer.append(authV4MaintenanceInfo.message)
            } else {
                stringBuffer.append(authV4MaintenanceInfo.message)
            }
            message = stringBuffer.toString()
        }

        builder.setTitle(authV4MaintenanceInfo.title)
        builder.setMessage(message)
        builder.setTimer(authV4MaintenanceInfo.remainingTime)

        // Blacklist handling matches the V1 setup: a non-blank HTML message goes to setMessage
        // after the built text.
        if (dialogType == HivePopupDialog.HivePopupDialogParams.NativeDialogType.BLACKLIST) {
            builder.setDialogType(dialogType)

            if (!htmlMessage.isNullOrBlank()) {
                builder.setMessage(htmlMessage ?: "")
            }
        }

        // The customer link pair, exButtons and single-button layouts below follow the same index,
        // placement and fallback rules as the V1 setup.
        if (authV4MaintenanceInfo.customerButton.isNotBlank() && authV4MaintenanceInfo.customerLink.isNotBlank()) {
            builder.setSubButton(
                authV4MaintenanceInfo.customerButton,
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        actionV4 = AuthV4.AuthV4MaintenanceActionType.OPEN_URL
                        url = authV4MaintenanceInfo.customerLink
                    }
                },
            )

            builder.setMainButton(
                authV4MaintenanceInfo.button,
                // the action and url set above are kept
                View.OnClickListener { },
            )
        } else if (!authV4MaintenanceInfo.exButtons.isNullOrEmpty()) {
            authV4MaintenanceInfo.exButtons?.apply {
                if (isNotEmpty()) {
                    val b = authV4MaintenanceInfo.exButtons?.get(0)
                    if (b?.action == AuthV4.AuthV4MaintenanceActionType.DONE) {
                        builder.setCloseButton(
                            b.button,
                            object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    actionV4 =
                                        authV4MaintenanceInfo.exButtons?.get(0)?.action
                                            ?: AuthV4.AuthV4MaintenanceActionType.DONE
                                }
                            },
                        )
                    } else if (authV4MaintenanceInfo.exButtons?.size == 2) {
                        builder.setSubButton(
                            b!!.button,
                            object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    actionV4 =
                                        authV4MaintenanceInfo.exButtons?.get(0)?.action
                                            ?: AuthV4.AuthV4MaintenanceActionType.EXIT
                                    url = authV4MaintenanceInfo.exButtons?.get(0)?.link
                                }
                            },
                        )
                    } else if (authV4MaintenanceInfo.exButtons?.size == 1) {
                        builder.setMainButton(
                            b!!.button,
                            object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    actionV4 =
                                        authV4MaintenanceInfo.exButtons?.get(0)?.action
                                            ?: AuthV4.AuthV4MaintenanceActionType.EXIT
                                    url = authV4MaintenanceInfo.exButtons?.get(0)?.link
                                }
                            },
                        )
                    }
                }

                if (authV4MaintenanceInfo.exButtons!!.size >= 2) {
                    val b1 = authV4MaintenanceInfo.exButtons?.get(1)

                    if (authV4MaintenanceInfo.exButtons?.size == 3) {
                        builder.setSubButton(
                            b1!!.button,
                            object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    actionV4 =
                                        authV4MaintenanceInfo.exButtons?.get(1)?.action
                                            ?: AuthV4.AuthV4MaintenanceActionType.DONE
                                    url = authV4MaintenanceInfo.exButtons?.get(1)?.link
                                }
                            },
                        )
                    } else {
                        builder.setMainButton(
                            b1!!.button,
                            object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    actionV4 =
                                        authV4MaintenanceInfo.exButtons?.get(1)?.action
                                            ?: AuthV4.AuthV4MaintenanceActionType.DONE
                                    url = authV4MaintenanceInfo.exButtons?.get(1)?.link
                                }
                            },
                        )
                    }
                }

                if (authV4MaintenanceInfo.exButtons!!.size == 3) {
                    val b2 = authV4MaintenanceInfo.exButtons?.get(2)
                    builder.setMainButton(
                        b2!!.button,
                        object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                actionV4 =
                                    authV4MaintenanceInfo.exButtons?.get(2)?.action
                                        ?: AuthV4.AuthV4MaintenanceActionType.DONE
                                url = authV4MaintenanceInfo.exButtons?.get(2)?.link
                            }
                        },
                    )
                }
            }
        } else {
            // The info's action is tested directly; it still equals actionV4 here, since nothing
            // has changed actionV4 since it was seeded.
            if (authV4MaintenanceInfo.action == AuthV4.AuthV4MaintenanceActionType.DONE) {
                builder.setCloseButton(
                    authV4MaintenanceInfo.button,
                    // the action and url set above are kept
                    View.OnClickListener { },
                )
            } else {
                builder.setMainButton(
                    authV4MaintenanceInfo.button,
                    // the action and url set above are kept
                    View.OnClickListener { },
                )
            }
        }

        builder.setCancelListener(
            object : DialogInterface.OnCancelListener {
                override fun onCancel(di: DialogInterface) {
                    LoggerImpl.d("maintenanceDialog", "=== onCancel ===")

                    // V4 entries are compared without a null check on their action while the
                    // result is raised to the highest value, as in the V1 cancel listener.
                    var exitType = AuthV4.AuthV4MaintenanceActionType.EXIT
                    authV4MaintenanceInfo.exButtons?.forEach { ex ->
                        if (exitType.value < ex.action.value) {
                            exitType = ex.action
                        }
                    }

                    if (actionV4.value < exitType.value) {
                        actionV4 = exitType
                    }
                }
            },
        )
        builder.setDissmissListener(
            object : DialogInterface.OnDismissListener {
                override fun onDismiss(di: DialogInterface) {
                    LoggerImpl.d("maintenanceDialog", "=== onDismiss ===")

                    // As in V1, a finished timer forces TIMEOVER before dispatch.
                    if (builder.timer == AuthMaintenancePopupDialog.REMAINING_TIME_OVER) {
                        actionV4 = AuthV4.AuthV4MaintenanceActionType.TIMEOVER
                    }

                    executeButtonAction(activity, actionV4, url, listener)
                }
            },
        )
        maintenanceDialog = builder.create()
    }

    /**
     * Posting to the main looper lets callers use show from any thread. The popup appears only
     * when the main thread handles the message, so show returns before the popup is visible.
     */
    fun show() {
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            maintenanceDialog.show()
        }
    }

    /**
     * The isInitialized check avoids UninitializedPropertyAccessException if dismiss runs before
     * the popup was created.
     */
    fun dismiss() {
        if (this::maintenanceDialog.isInitialized) {
            maintenanceDialog.dismiss()
        }
    }

    /**
     * Maps each V4 action to its V1 counterpart so that one dispatcher serves both flows; any
     * other V4 value is ignored, and the listener is not called.
     */
    private fun executeButtonAction(activity: Activity, actionType: AuthV4.AuthV4MaintenanceActionType, url: String?, listener: OnDismissListener) {
        when (actionType) {
            AuthV4.AuthV4MaintenanceActionType.OPEN_URL -> executeButtonAction(activity, Auth.AuthMaintenanceActionType.OPEN_URL, url, listener)
            AuthV4.AuthV4MaintenanceActionType.EXIT -> executeButtonAction(activity, Auth.AuthMaintenanceActionType.EXIT, url, listener)
            AuthV4.AuthV4MaintenanceActionType.DONE -> executeButtonAction(activity, Auth.AuthMaintenanceActionType.DONE, url, listener)
            AuthV4.AuthV4MaintenanceActionType.UNDEFINED -> executeButtonAction(activity, Auth.AuthMaintenanceActionType.UNDEFINED, url, listener)
            AuthV4.AuthV4MaintenanceActionType.TIMEOVER -> executeButtonAction(activity, Auth.AuthMaintenanceActionType.TIMEOVER, url, listener)
            else -> {}
        }
    }

    /**
     * Dispatches the final action. For OPEN_URL, EXIT and any unknown action, the code either
     * resets the in-memory state of AuthImpl and AuthV4Impl and reports to the listener when
     * ConfigurationImpl.exitEventEnabled is set, or finishes the app through Android.finish when
     * it is not.
     */
    private fun executeButtonAction(activity: Activity, actionType: Auth.AuthMaintenanceActionType, url: String?, listener: OnDismissListener) {
        LoggerImpl.w(Auth.TAG, "[MaintenanceDialog] executeButtonAction - actionType : $actionType")
        when (actionType) {
            // The URL is opened only when it is not blank. exitEventEnabled then decides between
            // notifying the listener and finishing, so the app may finish right after launching
            // the viewer activity.
            Auth.AuthMaintenanceActionType.OPEN_URL -> {
                if (!url.isNullOrBlank()) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    // FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task. A failure to
                    // start, such as no app handling the URI, is caught and printed so that
                    // dismissal handling goes on.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        activity.startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // The reset happens before the callback, so the listener runs after both auth
                // implementations have cleared their memory.
                if (ConfigurationImpl.exitEventEnabled && listener != null) {
                    AuthImpl.memoryReset()
                    AuthV4Impl.memoryReset()
                    listener.onDismissWithButtonAction(maintenanceDialog, Auth.AuthMaintenanceActionType.OPEN_URL)
                } else {
                    Android.finish()
                }
            }
            Auth.AuthMaintenanceActionType.EXIT -> {
                if (ConfigurationImpl.exitEventEnabled && listener != null) {
                    AuthImpl.memoryReset()
                    AuthV4Impl.memoryReset()
                    listener.onDismissWithButtonAction(maintenanceDialog, Auth.AuthMaintenanceActionType.EXIT)
                } else {
                    Android.finish()
                }
            }
            // With exitEventEnabled off, a timeout does nothing here and the app is not finished.
            Auth.AuthMaintenanceActionType.TIMEOVER -> {
                if (ConfigurationImpl.exitEventEnabled && listener != null) {
                    AuthImpl.memoryReset()
                    AuthV4Impl.memoryReset()
                    listener.onDismissWithButtonAction(maintenanceDialog, Auth.AuthMaintenanceActionType.TIMEOVER)
                }
            }
            // DONE only reports a plain dismiss; nothing is reset and the app keeps running.
            Auth.AuthMaintenanceActionType.DONE -> listener?.onDismiss(maintenanceDialog)
            else -> {
                if (ConfigurationImpl.exitEventEnabled && listener != null) {
                    AuthImpl.memoryReset()
                    AuthV4Impl.memoryReset()
                    listener.onDismissWithButtonAction(maintenanceDialog, Auth.AuthMaintenanceActionType.EXIT)
                } else {
                    Android.finish()
                }
            }
        }
    }
}
