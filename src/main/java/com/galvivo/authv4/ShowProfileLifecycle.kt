/*
 * Shows a player's profile web page inside a hosted activity. When the activity is created, a web
 * view dialog opens on the profile URL for targetPlayerId and is sent postData.
 * ShowProfileWebViewListener receives this lifecycle and the activity for the dialog's web view
 * events. When the activity is destroyed without finish having been called, the dialog is
 * dismissed.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.AuthV4
import com.galvivo.ui.OnActivityLifecycle

/**
 * 프로필 Activity에 대한 라이프 사이클을 제공하는 클래스
 */
internal class ShowProfileLifecycle(
    val targetPlayerId: Long,
    val postData: String,
    val playerInfo: AuthV4.PlayerInfo,
    val fApiName: String,
    val listener: AuthV4.AuthV4ShowProfileListener
) : OnActivityLifecycle() {

    /**
     * Assigned only in onCreate, so onDestroy must not run before onCreate, or reading it throws.
     */
    lateinit var dialog: AuthV4WebViewDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        dialog = AuthV4WebViewDialog(
            activity,
            url = "${UrlManager.ProfileWeb.view}/${targetPlayerId}",
            postData = postData,
            scheme = "",
            host = "",
            buttonType = AuthV4WebViewDialog.CloseButtonType.TYPE_CIRCLE,
            onPostWebViewListener = ShowProfileWebViewListener(this, activity)
        )
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish()) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }

}
