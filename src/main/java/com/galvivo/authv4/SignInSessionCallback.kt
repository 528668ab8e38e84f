package com.galvivo.authv4

import com.prilerex.hiveprotocol.membership.GetSession
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property

/**
 * Handles the session response of a sign-in. Only failures are reported to the listener here, on
 * the main thread.
 */
class SignInSessionCallback(val fApiName: String, val listener: AuthV4.AuthV4SignInListener?) :
    ((ResultAPI, GetSession, String, String) -> Unit) {

    override fun invoke(
        result: ResultAPI,
        getSession: GetSession,
        hiveSession: String,
        memberSession: String
    ) {
        // A blank hive session counts as a failure even when the result reports success: it is
        // never stored and is answered as invalid response data.
        if (!result.isSuccess || hiveSession.isBlank()) {
            AuthV4Impl.mainLooperHandler.post(Runnable {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                val failure = if (result.isSuccess) ResultAPI(ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.AuthV4InvalidResponseData, "hive session is blank") else result
                listener?.onAuthV4SignIn(failure, null)
            })
        } else {
            // Both sessions are set first and then flushed by one writeProperties call.
            Property.INSTANCE.setValue(AuthV4Keys.HIVE_SESSION, hiveSession)
            Property.INSTANCE.setValue(AuthV4Keys.HIVE_MEMBER_SESSION, memberSession)
            Property.INSTANCE.writeProperties()
        }
    }
}
