/*
 * Turns a QQ provider logout result into the SocialQQListener answer: a success gets a JSON object
 * tagged social/disconnect with SocialQQImpl.SERVICE_NAME, a failure gets null data.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import org.json.JSONObject

/**
 * Hands the QQ provider's logout result to the SocialQQImpl caller, tagged like connect's answer.
 */
internal class SocialQQDisconnectListener(private val listener: SocialQQImpl.SocialQQListener) :
    AuthV4ProviderAdapter.ProviderLogoutListener {
    override fun onProviderLogoutListener(result: ResultAPI) {
        val json = if (result.isSuccess) {
            JSONObject().apply {
                put("type", "social/disconnect")
                put("service", SocialQQImpl.SERVICE_NAME)
                put("error_code", result.isSuccess)
            }
        } else {
            null
        }
        // Called on whatever thread delivered the logout result; nothing here switches threads.
        listener.onComplete(result, json)
    }
}
