package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.GuestLogin
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Property
import com.galvivo.push.PushImpl

/**
 * Guest Login 요청에 대한 응답을 처리하는 Callback
 */
internal class GuestLoginCallback constructor(private val listener: SocialHive.AsyncRequestListener) :
    (ResultAPI, GuestLogin) -> Unit {

    override fun invoke(result: ResultAPI, guestLoginParam: GuestLogin) {
        // Guest Login 결과 검증에 성공한다면 Property 에 Login Guest 세션 정보에 저장한다.
        var answered = false
        if (result.isSuccess) {
            try {
                // optString stores an empty string when the response has no guest value.
                Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST,
                    guestLoginParam.response.jsonResponseData.optString(SocialKeys.PEPPERMINT_GUEST))

                // 현재 게스트 로그인 정보를 이용해서 저장된 현재 사용자의 UID 정보가 있다면 추가한다.
                if (AuthImpl.peppermintCurrentUid.isNullOrEmpty().not()) {
                    Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST_UID, AuthImpl.peppermintCurrentUid)
                    if (guestLoginParam.response.jsonResponseData.has(SocialKeys.PEPPERMINT_GUEST)) {
                        AuthImpl.peppermintCurrentSession =
                            guestLoginParam.response.jsonResponseData.optString(SocialKeys.PEPPERMINT_GUEST)
                        // The guest session is kept in AuthImpl and removed from the data passed
                        // to the listener.
                        guestLoginParam.response.jsonResponseData.remove(SocialKeys.PEPPERMINT_GUEST)
                    }
                    answered = true
                    listener.onComplete(result, guestLoginParam.response.jsonResponseData)

                    // 현재 Account V4 로 Push Manager 초기화를 수행한다.
                    val accountV4 = AuthV4Impl.getAccountV4()
                    PushImpl.initialize(PushImpl.senderIDsList, accountV4)
                } else {
                    // Without a current uid there is nothing to attach the session to; the
                    // caller still gets the answer.
                    answered = true
                    listener.onComplete(result, guestLoginParam.response.jsonResponseData)
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
                // Answer once: an exception after the listener ran (push start) is only logged.
                if (!answered) listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestLogin, exception.toString()), null)
            }
        } else {
            // Failure replaces the result with a guest-login network error and passes no data.
            listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestLogin, ""), null)
        }
    }
}
