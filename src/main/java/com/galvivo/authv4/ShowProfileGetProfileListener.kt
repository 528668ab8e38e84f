/*
 * Completes showProfile after the signed-in player's own profile is fetched again. It reaches the
 * caller's API name and listener through outer.outer.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

import java.util.ArrayList

internal class ShowProfileGetProfileListener(val outer: ShowProfileWebViewListener, private val logMsg: String): AuthV4.AuthV4GetProfileListener {

    override fun onAuthV4GetProfile(result: ResultAPI, profileInfoList: ArrayList<AuthV4.ProfileInfo>?) {
        LoggerImpl.d(AuthV4.TAG, "[showProfile] getProfile me: $result")
        // The reported result is success with the webview message, even if getProfile failed. The
        // fetch result is only logged.
        val api = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, logMsg)
        // The log and callback are posted to the main looper rather than run on the thread that
        // delivered the profile.
        AuthV4Impl.mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, outer.outer.fApiName, api.toString())
            outer.outer.listener.onAuthV4ShowProfile(api)
        }
    }

}
