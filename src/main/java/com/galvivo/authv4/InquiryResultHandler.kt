/*
 * Handles the result of a session fetch before showing the inquiry screen. A failure is reported
 * to listener on the main looper, and handling stops there. A success with a non-blank hiveSession
 * stores both session strings in Property and persists them. Any result that is not a failure then
 * goes on to AuthV4Impl.internalShowInquiry with the same fApiName and listener.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.membership.GetSession
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property

internal class InquiryResultHandler(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ShowInquiryListener
) : (ResultAPI, GetSession, String, String) -> Unit {
    override operator fun invoke(
        resultApi: ResultAPI,
        getSession: GetSession,
        hiveSession: String,
        memberSession: String
    ) {
        when {
            resultApi.isFailure -> {
                // GetSession fail
                AuthV4Impl.mainLooperHandler.post(object : Runnable {
                    override fun run() {
                        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultApi.toString())
                        listener.onAuthV4ShowInquiry(resultApi)
                    }
                })
                return
            }
            // A success with a blank hiveSession stores nothing but still reaches
            // internalShowInquiry.
            resultApi.isSuccess && hiveSession.isNotBlank() -> {
                // GetSession success
                Property.INSTANCE.setValue(AuthV4Keys.HIVE_SESSION, hiveSession)
                Property.INSTANCE.setValue(AuthV4Keys.HIVE_MEMBER_SESSION, memberSession)
                Property.INSTANCE.writeProperties()
            }
        }

        // internal showInquiry 호출
        AuthV4Impl.internalShowInquiry(fApiName, listener)
    }
}
