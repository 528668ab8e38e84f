/*
 * Receives the showProfile webview outcome, reports it back to the ShowProfileLifecycle caller and
 * finishes the host activity in every case. When the target is the signed-in player, the profile
 * is fetched again before success is reported. For any other target, a finish task is posted
 * directly. Errors post an error task with a network result.
 */
package com.galvivo.authv4

import android.app.Activity

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

import java.util.ArrayList

internal class ShowProfileWebViewListener(val outer: ShowProfileLifecycle, private val activity: Activity): AuthV4WebViewDialog.AuthV4WebViewDialogListener {

    override fun onWebViewFinish(select: String?) {
        val s = "[showProfile] webView finish: $select"
        LoggerImpl.d(AuthV4.TAG, s)
        // For example, player 100 viewing target 100 fetches profile 100 again, while viewing
        // target 200 skips the fetch.
        if (outer.playerInfo.playerId == outer.targetPlayerId) {
            val targetArray = ArrayList<Long>()
            targetArray.add(outer.targetPlayerId)
            AuthV4Impl.getProfile(targetArray, ShowProfileGetProfileListener(this, s))
        } else {
            AuthV4Impl.mainLooperHandler.post(ShowProfileFinishTask(this, ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, s)))
        }

        // finish() is called without waiting for the fetch or the posted task.
        activity.finish()
    }

    override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
        val s = "[showProfile] webView Error : errorCode : $errorCode decsription : $description failingURL : $failingUrl"
        LoggerImpl.dL(AuthV4.TAG, s)
        // The remote log leaves out the failing URL value and keeps only the label.
        LoggerImpl.dR(AuthV4.TAG, "[showProfile] webView Error : errorCode : $errorCode decsription : $description failingURL")
        AuthV4Impl.mainLooperHandler.post(ShowProfileErrorTask(this,ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4WebviewDialogError, s)))
        activity.finish()
    }
}
