/*
 * Builds outgoing request objects for login-center and active-user endpoints, filling each
 * `Protocol<T>` with values stored in `Property.INSTANCE`, device details from `Android` and the
 * app id from configuration. Each builder creates a fresh protocol and reads the stored values
 * first. It then sets parameters inside a try block that logs the exception and still returns the
 * protocol, filled up to the failing step. Nothing here sends a request or writes to `Property`,
 * so calls need no particular order. Login, logout and the two id lookups choose account
 * credentials over guest ones, one field at a time.
 */
package com.galvivo.auth

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Platform
import com.prilerex.hivecore.StringUtil
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.activeuser.Agreement
import com.prilerex.hiveprotocol.activeuser.Download
import com.prilerex.hiveprotocol.activeuser.GetAgreement
import com.prilerex.hiveprotocol.activeuser.GetNotice
import com.prilerex.hiveprotocol.activeuser.SessionLog
import com.prilerex.hiveprotocol.activeuser.UpdateDid
import com.prilerex.hiveprotocol.logincenter.GetUid
import com.prilerex.hiveprotocol.logincenter.GetVid
import com.prilerex.hiveprotocol.logincenter.GuestLogin
import com.prilerex.hiveprotocol.logincenter.Login
import com.prilerex.hiveprotocol.logincenter.Logout
import com.prilerex.hiveprotocol.logincenter.PreLogin
import com.prilerex.hiveprotocol.logincenter.Update
import com.galvivo.Auth
import com.galvivo.Configuration
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.social.SocialKeys
import com.galvivo.userengagement.appendQueryParameters

import java.util.ArrayList
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

/**
 * A stateless holder that groups request builders into two nested objects, one for each endpoint
 * family; every call returns a new protocol.
 */
object AuthNetwork {
    /**
     * Builders for login-center requests; each one sets the app id and device id, and most also
     * attach a vid, vid type and session key taken from stored guest or account values.
     */
    object LoginCenter {
        /**
         * Reuses the stored guest identity when one exists; otherwise the request carries only app
         * id, device id and country.
         */
        fun guestLogin(): Protocol<GuestLogin> {
            val protocol = Protocol<GuestLogin>()

            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            val guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
            val guestVidType = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
            val guestSessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)

            // Any exception thrown while setting parameters is logged and swallowed, so the
            // returned protocol keeps every parameter set before the failure.
            try {
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(HiveKeys.KEY_did, did)
                // Only the vid and session key are checked here, so a stored vid "a" with key "k"
                // and no vid type still sends all three, with the vid type as null.
                if (!guestVid.isNullOrBlank() && !guestSessionKey.isNullOrBlank()) {
                    protocol.setParam(HiveKeys.KEY_vid, guestVid)
                    protocol.setParam(HiveKeys.KEY_vid_type, guestVidType)
                    protocol.setParam(HiveKeys.KEY_sessionkey, guestSessionKey)
                }

                val country = Android.country
                protocol.setParam(HiveKeys.KEY_country, country)

                // Runs last, after country is set; among the login-center builders only guestLogin
                // and login take this step.
                protocol.appendQueryParameters(protocol)
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] guestLogin Exception: $e")
            }

            return protocol
        }

        /**
         * Sends the app id, plus the device id only when one is stored and not blank; guestLogin
         * sends the device id whether or not it is blank.
         */
        fun preLogin(): Protocol<PreLogin> {
            val protocol = Protocol<PreLogin>()

            val did = Property.INSTANCE.getValue(AuthKeys.DID)

            try {
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                if (!did.isNullOrBlank()) {
                    protocol.setParam(HiveKeys.KEY_did, did)
                }
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] preLogin Exception: $e")
            }

            return protocol
        }

        /**
         * Sends the social uid and token from `SocialKeys`, plus whichever vid credentials resolve
         * from account or guest storage, then takes the same final query-parameter step as
         * guestLogin.
         */
        fun login(): Protocol<Login> {
            val protocol = Protocol<Login>()

            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            var guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
            var guestVidType = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
            var guestSessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)

            var accountVid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
            var accountVidType = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID_TYPE)
            var accountSessionKey = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

            // Prefer the account values, fall back to the guest ones.
            var vid = if (!accountVid.isNullOrBlank()) accountVid else if (!guestVid.isNullOrBlank()) guestVid else null
            // Each field falls back on its own, so the result can mix sources: an account vid "A"
            // with a blank account key and a guest key "G" resolves to vid "A" with session key
            // "G".
            var vidType = if (!accountVidType.isNullOrBlank()) accountVidType else if (!guestVidType.isNullOrBlank()) guestVidType else null
            var sessionKey = if (!accountSessionKey.isNullOrBlank()) accountSessionKey else if (!guestSessionKey.isNullOrBlank()) guestSessionKey else null

            try {
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(HiveKeys.KEY_did, did)
                // The platform is the literal "hub" in the login-center builders that send one,
                // while the ActiveUser builders use `Platform.platform`.
                protocol.setParam(HiveKeys.KEY_platform, "hub")
                // The uid and token are sent even when `Property` holds nothing for them.
                protocol.setParam(HiveKeys.KEY_uid, Property.INSTANCE.getValue(SocialKeys.UID))
                protocol.setParam(HiveKeys.KEY_token, Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN))
                // The credentials are attached only when both the resolved vid and the resolved
                // session key are non-blank; the vid type is not checked.
                if (!vid.isNullOrBlank() && !sessionKey.isNullOrBlank()) {
                    protocol.setParam(HiveKeys.KEY_vid, vid)
                    protocol.setParam(HiveKeys.KEY_vid_type, vidType)
                    protocol.setParam(HiveKeys.KEY_sessionkey, sessionKey)
                }

                protocol.appendQueryParameters(protocol)
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] login Exception: $e")
            }

            return protocol
        }

        /**
         * Unlike login, this always sets the vid, vid type and session key, so they go out as null
         * when neither account nor guest values are stored.
         */
        fun logout(): Protocol<Logout> {
            val protocol = Protocol<Logout>()

            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            val guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
            val guestVidType = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
            val guestSessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)

            val accountVid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
            val accountVidType = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID_TYPE)
            val accountSessionKey = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

            // Prefer the account values, fall back to the guest ones.
            val vid = if (!accountVid.isNullOrBlank()) accountVid else if (!guestVid.isNullOrBlank()) guestVid else null
            val vidType = if (!accountVidType.isNullOrBlank()) accountVidType else if (!guestVidType.isNullOrBlank()) guestVidType else null
            val sessionKey = if (!accountSessionKey.isNullOrBlank()) accountSessionKey else if (!guestSessionKey.isNullOrBlank()) guestSessionKey else null

            try {
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_vid, vid)
                protocol.setParam(HiveKeys.KEY_vid_type, vidType)
                protocol.setParam(HiveKeys.KEY_sessionkey, sessionKey)
            } catch (e: Exception) {
                // Failures here go to the stack trace instead of `LoggerImpl`, so they do not show
                // under `Auth.TAG`.
                e.printStackTrace()
            }

            return protocol
        }

        /**
         * Identifies the caller only by the stored guest credentials, ignoring any account ones,
         * and sends the uid, the token and `updateVid` alongside them.
         */
        fun update(updateVid: String): Protocol<Update> {
            val protocol = Protocol<Update>()

            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            val guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
            val guestVidType = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
            val guestSessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)

            try {
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_vid, guestVid)
                protocol.setParam(HiveKeys.KEY_vid_type, guestVidType)
                protocol.setParam(HiveKeys.KEY_sessionkey, guestSessionKey)
                protocol.setParam(HiveKeys.KEY_platform, "hub")
                protocol.setParam(HiveKeys.KEY_uid, Property.INSTANCE.getValue(SocialKeys.UID))
                protocol.setParam(HiveKeys.KEY_token, Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN))
                protocol.setParam(HiveKeys.KEY_update_vid, updateVid)
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] update Exception: $e")
            }

            return protocol
        }

        /**
         * Looks up vids for a list of uids, identifying the caller by the resolved account or
         * guest credentials, which are always set even when null.
         */
        fun getVid(uidList: ArrayList<String>): Protocol<GetVid> {
            val protocol = Protocol<GetVid>()

            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            val guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
            val guestVidType = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
            val guestSessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)

            val accountVid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
            val accountVidType = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID_TYPE)
            val accountSessionKey = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

            // Prefer the account values, fall back to the guest ones.
            var vid = if (!accountVid.isNullOrBlank()) accountVid else if (!guestVid.isNullOrBlank()) guestVid else null
            var vidType = if (!accountVidType.isNullOrBlank()) accountVidType else if (!guestVidType.isNullOrBlank()) guestVidType else null
            var sessionKey = if (!accountSessionKey.isNullOrBlank()) accountSessionKey else if (!guestSessionKey.isNullOrBlank()) guestSessionKey else null

            try {
                protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_platform, "hub")
                protocol.setParam(HiveKeys.KEY_vid, vid)
                protocol.setParam(HiveKeys.KEY_vid_type, vidType)
                protocol.setParam(HiveKeys.KEY_sessionkey, sessionKey)
                // Wraps the list in a JSON array element by element; an empty list becomes an
                // empty array `[]`, not an absent parameter.
                val uidListArray = JSONArray(uidList)
                protocol.setParam(HiveKeys.KEY_uid_list, uidListArray)
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] getVid Exception: $e")
            }

            return protocol
        }

        /**
         * Mirror of getVid: sends a list of vids under `KEY_vid_list`, with the same credential
         * resolution and the same unconditional credential parameters.
         */
        fun getUid(vidList: ArrayList<String>): Protocol<GetUid> {
            val protocol = Protocol<GetUid>()

            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            val guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
            val guestVidType = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
            val guestSessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)

            val accountVid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
            val accountVidType = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID_TYPE)
            val accountSessionKey = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

            // Prefer the account values, fall back to the guest ones.
            var vid = if (!accountVid.isNullOrBlank()) accountVid else if (!guestVid.isNullOrBlank()) guestVid else null
            var vidType = if (!accountVidType.isNullOrBlank()) accountVidType else if (!guestVidType.isNullOrBlank()) guestVidType else null
            var sessionKey = if (!accountSessionKey.isNullOrBlank()) accountSessionKey else if (!guestSessionKey.isNullOrBlank()) guestSessionKey else null

            try {
                protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_platform, "hub")
                protocol.setParam(HiveKeys.KEY_vid, vid)
                protocol.setParam(HiveKeys.KEY_vid_type, vidType)
                protocol.setParam(HiveKeys.KEY_sessionkey, sessionKey)
                // As in getVid, an empty list is sent as `[]`.
                val vidListArray = JSONArray(vidList)
                protocol.setParam(HiveKeys.KEY_vid_list, vidListArray)
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] getUid Exception: $e")
            }

            return protocol
        }
    }

    /**
     * Builders for active-user requests; each names its operation through `KEY_api` and, apart
     * from sessionLog, reports the platform from `Platform.platform`.
     */
    object ActiveUser {
        /**
         * Sends the full device profile tied to the stored device id: phone number, IMEI, Android
         * id, OS version and API level, model, root and emulator flags, advertising id and
         * limit-ad-tracking state, zone, country and app version.
         */
        fun updateDid(): Protocol<UpdateDid> {
            val protocol = Protocol<UpdateDid>()

            val did = Property.INSTANCE.getValue(AuthKeys.DID)

            try {
                protocol.setParam(HiveKeys.KEY_api, "update_did")
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_platform, Platform.platform)
                protocol.setParam(HiveKeys.KEY_mdn, Android.mobileDeviceNumber)
                protocol.setParam(HiveKeys.KEY_imei, Android.deviceID)
                protocol.setParam(HiveKeys.KEY_android_id, Android.androidId)
                protocol.setParam(HiveKeys.KEY_osversion, Android.OSVersion)
                protocol.setParam(HiveKeys.KEY_device, Android.deviceModel)
                // The root check is sent as the string "1" or "0", while the emulator and
                // ad-tracking flags are passed as whatever their `Android` functions return.
                protocol.setParam(HiveKeys.KEY_hacking, if (Android.isRooting()) "1" else "0")
                protocol.setParam(HiveKeys.KEY_emulator, Android.isEmulator())
                protocol.setParam(HiveKeys.KEY_advertising_id, Android.advertisingId)
                protocol.setParam(HiveKeys.KEY_is_limit_ad_tracking, Android.isLimitAdTracking())
                // Sends the zone's `name` text, not the zone object.
                protocol.setParam(HiveKeys.KEY_zone, ConfigurationImpl.zone.name)
                protocol.setParam(HiveKeys.KEY_country, Android.country)
                protocol.setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode.toString())
                protocol.setParam(HiveKeys.KEY_app_version, Android.appVersion)
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] updateDid Exception: $e")
            }

            return protocol
        }

        /**
         * The device id, both kinds of stored agreement data and the logged-in vid are each added
         * only when non-blank, so a first-time device with nothing stored sends only app, version,
         * platform, MCC and country.
         */
        fun agreement(): Protocol<Agreement> {
            val protocol = Protocol<Agreement>()

            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            val agreementSchemeData = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_SCHEME_DATA)
            val agreementExSchemeData = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_EX_SCHEME_DATA)

            try {
                protocol.setParam(HiveKeys.KEY_api, "agreement")
                protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
                protocol.setParam(HiveKeys.KEY_appversion, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_platform, Platform.platform)
                if (!did.isNullOrBlank()) {
                    protocol.setParam(HiveKeys.KEY_did, did)
                }
                protocol.setParam(HiveKeys.KEY_mcc, Android.mobileCountryCode)
                protocol.setParam(HiveKeys.KEY_country, Android.country)
                if (!agreementSchemeData.isNullOrBlank()) {
                    protocol.setParam(HiveKeys.KEY_agreement, agreementSchemeData)
                }
                if (!agreementExSchemeData.isNullOrBlank()) {
                    protocol.setParam(HiveKeys.KEY_agreement_ex, agreementExSchemeData)
                }
                // `getLoginedVid()` is called twice, once for the check and once for the value.
                if (!AuthImpl.getLoginedVid().isNullOrBlank()) {
                    protocol.setParam(HiveKeys.KEY_vid, AuthImpl.getLoginedVid());
                }
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] agreement Exception: $e")
            }

            return protocol
        }

        /**
         * Sends agreement lookup details; the stored SMS-agreement state is turned into a number
         * or an explicit JSON null before the request is built.
         */
        fun getAgreement(): Protocol<GetAgreement> {
            val protocol = Protocol<GetAgreement>()

            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            val agreementExStateValue = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_EX_STATE)
            // A stored "1" becomes the integer 1. A stored "x" or "" makes `toInt` throw and
            // becomes `JSONObject.NULL`, and so does a missing value. The parameter is therefore
            // always present, as a number or as JSON null, never absent.
            val agreementExState: Any = if (agreementExStateValue != null) {
                try {
                    agreementExStateValue.toInt()
                } catch (e: Exception) {
                    JSONObject.NULL
                }
            } else {
                JSONObject.NULL
            }

            try {
                protocol.setParam(HiveKeys.KEY_api, "get_agreement")
                protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
                protocol.setParam(HiveKeys.KEY_appversion, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_platform, Platform.platform)
                if (!did.isNullOrBlank()) {
                    protocol.setParam(HiveKeys.KEY_did, did)
                }
                protocol.setParam(HiveKeys.KEY_mcc, Android.mobileCountryCode)
                protocol.setParam(HiveKeys.KEY_mdn, Android.mobileDeviceNumber)
                protocol.setParam(HiveKeys.KEY_country, Android.country)
                // The agreement version is always sent as the literal 0.
                protocol.setParam(HiveKeys.KEY_agreement_version, 0)
                protocol.setParam(HiveKeys.KEY_agreement_sms, agreementExState)
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] getAgreement Exception: $e")
            }

            return protocol
        }

        /**
         * Sends the local wall-clock time as epoch seconds, together with the zone offset in
         * seconds.
         */
        fun getNotice(): Protocol<GetNotice> {
            val protocol = Protocol<GetNotice>()

            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            // The UTC epoch milliseconds are shifted by the default time zone's offset at that
            // moment. With an offset of +9 hours (32,400,000 ms) and a clock of 1,000,000,000,000
            // ms, the timestamp becomes 1,000,032,400,000 ms.
            var timestamp = System.currentTimeMillis()
            // The offset is read with a second clock reading, so the two readings differ only
            // across a daylight-saving change between them.
            val timezoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            timestamp += timezoneOffset

            try {
                protocol.setParam(HiveKeys.KEY_api, "get_notice")
                protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
                protocol.setParam(HiveKeys.KEY_appversion, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_platform, Platform.platform)
                if (!did.isNullOrBlank()) {
                    protocol.setParam(HiveKeys.KEY_did, did)
                }
                protocol.setParam(HiveKeys.KEY_mcc, Android.mobileCountryCode)
                protocol.setParam(HiveKeys.KEY_mdn, Android.mobileDeviceNumber)
                protocol.setParam(HiveKeys.KEY_country, Android.country)
                // Long division truncates toward zero; the example above sends 1,000,032,400.
                protocol.setParam(HiveKeys.KEY_timestamp, timestamp / 1000)
                // The offset is an Int in milliseconds, so +9 hours is sent as 32400 and −5 hours
                // as −18000.
                protocol.setParam(HiveKeys.KEY_timezone_offset, timezoneOffset / 1000)
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] getNotice Exception: $e")
            }

            return protocol
        }

        /**
         * Sends the stored session records as a JSON array, together with the app id and the
         * device id when present.
         */
        fun sessionLog(): Protocol<SessionLog> {
            val protocol = Protocol<SessionLog>()

            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            var sessionData: JSONArray? = null
            // A stored string that is not a valid JSON array is ignored without logging, and the
            // sessions parameter is then left out rather than sent empty.
            try {
                val sessionString = Property.INSTANCE.getValue(AuthKeys.SESSION_DATA)
                if (sessionString != null) {
                    sessionData = JSONArray(sessionString)
                }
            } catch (e: Exception) {
            }

            try {
                protocol.setParam(HiveKeys.KEY_api, "session_log")
                protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
                // `StringUtil.isEmptyString` decides here, unlike the `isNullOrBlank` checks in
                // the other builders.
                if (!StringUtil.isEmptyString(did)) {
                    protocol.setParam(HiveKeys.KEY_did, did)
                }
                // Sessions are attached only when parsing produced an array; a stored "[]" still
                // sends an empty array.
                if (sessionData != null) {
                    protocol.setParam(HiveKeys.KEY_sessions, sessionData)
                }
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] sessionLog Exception: $e")
            }

            return protocol
        }

        /**
         * Sends the install report: the device profile, the stored install referrer, a versions
         * object and advertising details. The device id and referrer are set even when null.
         */
        fun download(): Protocol<Download> {
            val protocol = Protocol<Download>()

            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            val referrer = Property.INSTANCE.getValue(AuthKeys.INSTALL_REFERRER)
            // The versions object is built before the main try block, and a failure to fill it is
            // only printed, so `KEY_versions` is still sent, possibly empty.
            val versions = JSONObject()
            try {
                // Both entries are fixed literals: the string "4.14.5KS" under `KEY_hivev4` and
                // "1.0.0" under "core".
                versions.put(HiveKeys.KEY_hivev4, "4.14.5KS")
                versions.put("core", "1.0.0")
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                protocol.setParam(HiveKeys.KEY_api, "download")
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(HiveKeys.KEY_appversion, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_platform, Platform.platform)
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_mdn, Android.mobileDeviceNumber)
                protocol.setParam(HiveKeys.KEY_imei, Android.deviceID)
                protocol.setParam(HiveKeys.KEY_android_id, Android.androidId)
                protocol.setParam(HiveKeys.KEY_osversion, Android.OSVersion)
                protocol.setParam(HiveKeys.KEY_device, Android.deviceModel)
                protocol.setParam(HiveKeys.KEY_country, Android.country)
                // The root flag is sent as "1" or "0", as in updateDid.
                protocol.setParam(HiveKeys.KEY_hacking, if (Android.isRooting()) "1" else "0")
                protocol.setParam(HiveKeys.KEY_emulator, Android.isEmulator())
                protocol.setParam(HiveKeys.KEY_referrer, referrer)
                protocol.setParam(HiveKeys.KEY_versions, versions)
                protocol.setParam(HiveKeys.KEY_advertising_id, Android.advertisingId)
                protocol.setParam(HiveKeys.KEY_is_limit_ad_tracking, Android.isLimitAdTracking())
                protocol.setParam(HiveKeys.KEY_zone, ConfigurationImpl.zone.name)
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] download Exception: $e")
            }

            return protocol
        }
    }

}
