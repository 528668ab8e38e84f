/*
 * Builds and sends push-related requests through the Protocol wrapper: fetching sender IDs,
 * registering a device push token, reporting a notification open, and reading agreement info. Each
 * function creates a typed Protocol, fills its parameters from configuration, device data, stored
 * properties and the account, then calls request and hands the response object to the caller's
 * callback. Errors while filling parameters are caught and logged, and the request is still issued
 * afterwards. Only tokens can skip the request, and it reports that through its Boolean result.
 * The object keeps no state of its own.
 */
package com.galvivo.push

import android.os.Bundle

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.HiveKeys.KEY_agreement
import com.prilerex.hivecore.HiveKeys.KEY_app
import com.prilerex.hivecore.HiveKeys.KEY_appid
import com.prilerex.hivecore.HiveKeys.KEY_country
import com.prilerex.hivecore.HiveKeys.KEY_device
import com.prilerex.hivecore.HiveKeys.KEY_did
import com.prilerex.hivecore.HiveKeys.KEY_game_language
import com.prilerex.hivecore.HiveKeys.KEY_identifier
import com.prilerex.hivecore.HiveKeys.KEY_language
import com.prilerex.hivecore.HiveKeys.KEY_log
import com.prilerex.hivecore.HiveKeys.KEY_market
import com.prilerex.hivecore.HiveKeys.KEY_model
import com.prilerex.hivecore.HiveKeys.KEY_msg
import com.prilerex.hivecore.HiveKeys.KEY_night
import com.prilerex.hivecore.HiveKeys.KEY_notice
import com.prilerex.hivecore.HiveKeys.KEY_os
import com.prilerex.hivecore.HiveKeys.KEY_playerId
import com.prilerex.hivecore.HiveKeys.KEY_sdk_version
import com.prilerex.hivecore.HiveKeys.KEY_senderIds
import com.prilerex.hivecore.HiveKeys.KEY_server_id
import com.prilerex.hivecore.HiveKeys.KEY_timestamp
import com.prilerex.hivecore.HiveKeys.KEY_timezone
import com.prilerex.hivecore.HiveKeys.KEY_token
import com.prilerex.hivecore.HiveKeys.KEY_uid
import com.prilerex.hivecore.HiveKeys.KEY_version
import com.prilerex.hivecore.HiveKeys.KEY_vid
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.pushv4.AgreementInfo
import com.prilerex.hiveprotocol.pushv4.Opens
import com.prilerex.hiveprotocol.pushv4.SenderId
import com.prilerex.hiveprotocol.pushv4.Tokens
import com.galvivo.Configuration
import com.galvivo.Push.RemotePush
import com.galvivo.Push.TAG
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Impl.AccountV4
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.push.PushImpl.RemotePushType

import org.json.JSONArray
import org.json.JSONObject

object PushNetwork {

    /**
     * The callback receives both the whole SenderId response and its senderIds list, read from
     * response when the request completes.
     */
    fun senderId(callback: (SenderId, ArrayList<String>) -> Unit) {
        val protocol = Protocol<SenderId> { SenderId::class.java.newInstance() }
        try {
            // If setting the app id throws, the error is only logged and the request below still
            // goes out without that parameter.
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "[PushNetwork] sender Exception: $e")
        }

        protocol.request { senderId ->
            callback(senderId, senderId.response.senderIds)
        }
    }

    /**
     * Returns false only from the two checks below (blank regId, or no vid, uid or did), and then
     * no request is made; in every other case, including a caught exception while building
     * parameters, the request is sent and true is returned.
     */
    fun tokens(accountV4: AccountV4?, remotePush: RemotePush?, remotePushType: RemotePushType , logMessage: String, callback: (Tokens) -> Unit): Boolean {
        val protocol = Protocol<Tokens> { Tokens::class.java.newInstance() }
        try {
            val context = Configuration.context
            // A null argument falls back to the current account; the same applies to remotePush on
            // the next line.
            val accountV4 = accountV4 ?: AuthV4Impl.getAccountV4()
            // The default agreement comes from stored properties read with parseBoolean, so a
            // missing value ("false") or anything other than "true" in any letter case gives
            // false.
            val remotePush = remotePush ?: RemotePush(
                java.lang.Boolean.parseBoolean(Property.INSTANCE.getValue(PushKeys.IS_AGREE_NOTICE, "false")),
                java.lang.Boolean.parseBoolean(Property.INSTANCE.getValue(PushKeys.IS_AGREE_NIGHT, "false"))
            )

            val market: String?
            val regId: String?
            val senderIds: JSONArray?

            when (remotePushType) {
                RemotePushType.FCM -> {
                    market = "google"
                    regId = Property.INSTANCE.getValue(PushKeys.REGID_FCM)
                    // Sender IDs are sent only for FCM; for example a loaded list ["a","b"]
                    // becomes the JSON array ["a","b"], while a null list leaves senderIds null.
                    val senderIdList = PushConfig.loadSenderIDs(context)
                    senderIds = senderIdList?.let {
                        JSONArray().apply { it.forEach { sid -> put(sid) } }
                    }
                }
                RemotePushType.ADM -> {
                    market = "amazon"
                    regId = Property.INSTANCE.getValue(PushKeys.REGID_AMAZON)
                    senderIds = null
                }
                else -> {
                    market = null
                    regId = null
                    senderIds = null
                }
            }
            if (regId.isNullOrBlank()) {
                LoggerImpl.w(TAG, "[PushNetwork.tokens] Push (${remotePushType}) regId is empty.")
                return false
            }

            // Each parameter group has its own try, so a failure in one leaves that object partly
            // filled while the other groups are still built.
            val deviceParams = JSONObject().apply {
                try {
                    put(KEY_country, Android.country)
                    put(KEY_language, Android.language)
                    put(KEY_model, Android.deviceModel)
                } catch (e: Exception) {
                    LoggerImpl.w(TAG, "[PushNetwork] tokens (device) Exception: $e")
                }
            }

            val identifierParams = JSONObject().apply {
                try {
                    // The same vid value is sent under KEY_vid for "v1" accounts and under
                    // KEY_playerId for "v4"; other vidType values send no vid key.
                    if ("v1" == accountV4.vidType) {
                        put(KEY_vid, accountV4.vid)
                    } else if ("v4" == accountV4.vidType) {
                        put(KEY_playerId, accountV4.vid)
                    }
                    if(!accountV4.uid.isNullOrBlank()) {
                        put(KEY_uid, accountV4.uid)
                    }
                    if(!accountV4.did.isNullOrBlank()) {
                        put(KEY_did, accountV4.did)
                    } else {
                        // Fall back to the stored DID and keep it on the account
                        Property.INSTANCE.getValue(AuthKeys.DID)?.let { did ->
                            if (did.isNotBlank()) {
                                put(KEY_did, did)
                                accountV4.did = did
                            }
                        }
                    }
                } catch (e: Exception) {
                    LoggerImpl.w(TAG, "[PushNetwork] tokens (identifier) Exception: $e")
                }
            }
            // This check runs after the DID fallback above, so a DID found only in storage still
            // lets the request go ahead. It tests for null only, so blank strings pass it.
            if (accountV4.vid == null && accountV4.uid == null && accountV4.did == null) {
                LoggerImpl.w(TAG, "[PushNetwork.tokens] Push (${remotePushType}) identifier is empty.")
                return false
            }

            val agreementParams = JSONObject().apply {
                try {
                    // Agreement flags are sent as integers; for example notice agreed and night
                    // not agreed gives notice 1 and night 0.
                    put(KEY_notice, if (remotePush.isAgreeNotice) 1 else 0)
                    put(KEY_night, if (remotePush.isAgreeNight) 1 else 0)
                } catch (e: Exception) {
                    LoggerImpl.w(TAG, "[PushNetwork] tokens (agreement) Exception: $e")
                }
            }

            val appParams = JSONObject().apply {
                try {
                    put(KEY_appid, ConfigurationImpl.appId)
                    put(KEY_version, Android.appVersion)
                    put(KEY_sdk_version, Configuration.hiveSDKVersion)
                    put(KEY_game_language, ConfigurationImpl.getHiveLanguage())
                    put(KEY_server_id, ConfigurationImpl.serverId)
                } catch (e: Exception) {
                    LoggerImpl.w(TAG, "[PushNetwork] tokens (app) Exception: $e")
                }
            }

            val timezone = ConfigurationImpl.hiveTimeZone
            val logParams = JSONObject().apply {
                try {
                    // Converts milliseconds to whole seconds by integer division; for example
                    // 12345678 ms becomes 12345.
                    val time = System.currentTimeMillis() / 1000
                    put(KEY_msg, logMessage)
                    put(KEY_timestamp, time)
                } catch (e: Exception) {
                    LoggerImpl.w(TAG, "[PushNetwork] tokens (log) Exception: $e")
                }
            }



            // All parameters are set only after every group is built, so an exception in an
            // earlier step skips the rest of these calls, yet the request below is still sent.
            protocol.setParam(KEY_os, "android")
            protocol.setParam(KEY_market, market)
            protocol.setParam(KEY_token, regId)
            protocol.setParam(KEY_senderIds, senderIds)
            protocol.setParam(KEY_device, deviceParams)
            protocol.setParam(KEY_identifier, identifierParams)
            protocol.setParam(KEY_agreement, agreementParams)
            protocol.setParam(KEY_app, appParams)
            protocol.setParam(KEY_timezone, timezone)
            protocol.setParam(KEY_log, logParams)
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "[PushNetwork] tokens Exception: $e")
        }

        protocol.request { callback(it) }
        return true
    }

    /**
     * The "open" extra is expected to be a JSON object string whose top-level keys are copied as
     * they are into the request body; for example {"a":1,"b":"x"} adds keys a and b.
     */
    fun opens(data: Bundle, callback: (Opens) -> Unit) {
        val protocol = Protocol<Opens> { Opens::class.java.newInstance() }

        try {
            val getOpen = data.getString("open")
            // When the extra is absent, nothing is added and the request is sent with its default
            // body.
            getOpen?.let {
                val openData = JSONObject(it)
                val iterator = openData.keys()
                while (iterator.hasNext()) {
                    val key = iterator.next()
                    // Keys go straight into the request's JSON body rather than through setParam,
                    // so the payload's own key names are used. If a put fails part way, keys
                    // already copied stay in the body.
                    protocol.protocolRequest.jsonBody.put(key, openData.get(key))
                }
            }

        } catch (e: Exception) {
            LoggerImpl.w(TAG, "[PushNetwork] opens Exception: $e")
        }

        protocol.request { callback(it) }
    }

    @Deprecated(
        message = "4.14.0",
    )
    /**
     * Sends the same identifier and app groups as tokens, but it has no regId or identifier
     * checks, so the request is always made.
     */
    fun agreementInfo(accountV4: AccountV4?, callback: (AgreementInfo) -> Unit) {
        val protocol = Protocol<AgreementInfo> { AgreementInfo::class.java.newInstance() }

        val identifierParams = JSONObject().apply {
            try {
                // Resolving the account happens inside the try, so if it throws, the identifier
                // object is sent empty.
                val accountV4 = accountV4 ?: AuthV4Impl.getAccountV4()
                if ("v1" == accountV4.vidType) {
                    put(KEY_vid, accountV4.vid)
                } else if ("v4" == accountV4.vidType) {
                    put(KEY_playerId, accountV4.vid)
                }
                if(!accountV4.uid.isNullOrBlank()) {
                    put(KEY_uid, accountV4.uid)
                }
                if(!accountV4.did.isNullOrBlank()) {
                    put(KEY_did, accountV4.did)
                } else {
                    // Fall back to the stored DID and keep it on the account
                    Property.INSTANCE.getValue(AuthKeys.DID)?.let { did ->
                        if (did.isNotBlank()) {
                            put(KEY_did, did)
                            // As in tokens, the stored DID is copied onto the account object it
                            // was read for.
                            accountV4.did = did
                        }
                    }
                }
            } catch (e: Exception) {
                LoggerImpl.w(TAG, "[PushNetwork] tokens (identifier) Exception: $e")
            }
        }

        val appParams = JSONObject().apply {
            try {
                put(KEY_appid, ConfigurationImpl.appId)
                put(KEY_version, Android.appVersion)
                put(KEY_sdk_version, Configuration.hiveSDKVersion)
                put(KEY_game_language, ConfigurationImpl.getHiveLanguage())
                put(KEY_server_id, ConfigurationImpl.serverId)
            } catch (e: Exception) {
                LoggerImpl.w(TAG, "[PushNetwork] tokens (app) Exception: $e")
            }
        }

        // If either setParam call throws, the error is logged and the request still goes out with
        // whatever was set before it.
        try {
            protocol.setParam(KEY_identifier, identifierParams)
            protocol.setParam(KEY_app, appParams)
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "[PushNetwork] agreementInfo Exception: $e")
        }

        protocol.request { callback(it) }
    }
}
