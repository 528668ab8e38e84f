/*
 * Handles the session fetch that comes before showing the chatbot inquiry. A failure is logged and
 * reported to the listener on the main looper. Any other result goes on to
 * AuthV4Impl.internalShowChatbotInquiry with the stored additionalInfo. First, though, a success
 * with a non-blank hive session stores both sessions and writes them to disk.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.membership.GetSession
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property

internal class ShowChatbotInquirySessionCallback(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ShowChatbotInquiryListener,
    private val additionalInfo: String
): Function4<ResultAPI, GetSession, String, String, Unit> {
    override fun invoke(resultApi: ResultAPI, getSession: GetSession, hiveSession: String, memberSession: String) {
        if (resultApi.isFailure()) {
            AuthV4Impl.mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultApi.toString())
                listener.onAuthV4ShowChatbotInquiry(resultApi)
            }
        } else {
            // A non-failure result that is not a success, or has a blank hive session, skips
            // storing the sessions but still opens the inquiry.
            if (resultApi.isSuccess() && hiveSession.isNotBlank()) {
                Property.INSTANCE.setValue(AuthV4Keys.HIVE_SESSION, hiveSession)
                Property.INSTANCE.setValue(AuthV4Keys.HIVE_MEMBER_SESSION, memberSession)
                Property.INSTANCE.writeProperties()
                AuthV4Impl.internalShowChatbotInquiry(fApiName, additionalInfo, listener)
            } else {
                AuthV4Impl.internalShowChatbotInquiry(fApiName, additionalInfo, listener)
            }
        }
    }
}
