/*
 * Builds and sends the authentication, provisioning, profile and membership requests, and turns
 * their server replies into ResultAPI values and maintenance data. Each request function creates a
 * Protocol of the matching type and fills its parameters from several sources. These are persisted
 * Property values (DID, stored agreement JSON, install referrer), device facts from Android and
 * AuthV4Verifier, and settings from ConfigurationImpl. It then calls request with a handler that
 * wraps the caller's lambda. Parameter setup sits inside try blocks that only log, so a request is
 * still sent with whatever parameters were set before an exception. Only Provision.addDownload
 * returns its Protocol unsent. The handlers reach back into this object through the plain
 * toResultAPI, getBlacklistData, showBlacklistDialog and getMaintenanceInfoList forwards.
 */
package com.galvivo.authv4

import android.util.Base64

import com.prilerex.hivecore.HiveKeys.*
import com.prilerex.hivecore.Platform
import com.prilerex.hivecore.Result
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.authv4.AuthV4
import com.prilerex.hiveprotocol.authv4.Blacklist
import com.prilerex.hiveprotocol.authv4.Connect
import com.prilerex.hiveprotocol.authv4.Disconnect
import com.prilerex.hiveprotocol.authv4.GetIdpUid
import com.prilerex.hiveprotocol.authv4.GetPolicy
import com.prilerex.hiveprotocol.authv4.Idp
import com.prilerex.hiveprotocol.authv4.SelectIdp
import com.prilerex.hiveprotocol.authv4.SignIn
import com.prilerex.hiveprotocol.authv4.SignInIdp
import com.prilerex.hiveprotocol.authv4.SignInPlayer
import com.prilerex.hiveprotocol.membership.GetSession
import com.prilerex.hiveprotocol.profileapi.GetPlayer
import com.prilerex.hiveprotocol.profileapi.Upload
import com.prilerex.hiveprotocol.profileapi.UploadFile
import com.prilerex.hiveprotocol.provision.AddDownload
import com.prilerex.hiveprotocol.provision.AddSetInfo
import com.prilerex.hiveprotocol.provision.GetAgreement
import com.prilerex.hiveprotocol.provision.GetBlockedCountry
import com.prilerex.hiveprotocol.provision.GetMaintenance
import com.prilerex.hiveprotocol.provision.Integration
import com.galvivo.AuthV4.AuthV4MaintenanceActionType
import com.galvivo.AuthV4.AuthV4MaintenanceExtraButton
import com.galvivo.AuthV4.AuthV4MaintenanceInfo
import com.galvivo.AuthV4.AuthV4MaintenanceListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProfileInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.AuthV4.TAG
import com.galvivo.Const
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderTwitter
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.HiveUiActivity

import java.util.ArrayList
import java.util.HashMap
import java.util.TimeZone
import java.util.concurrent.CountDownLatch

import org.json.JSONArray
import org.json.JSONObject

/**
 * The request builders read their shared settings each time they run, so a value stored in
 * Property after a request is built does not change that request.
 */
internal object AuthV4Network {

    /** Authv4 API **/
    fun AuthV4.AuthV4Response.toResultAPI(): ResultAPI = toResultAPI(result, resultCode, resultMsg)
    /**
     * Each response type gets the same mapping: its result, resultCode and resultMsg go to the
     * private toResultAPI below, so all four protocol families share one code table.
     */
    fun com.prilerex.hiveprotocol.provision.Provision.ProvisionResponse.toResultAPI(): ResultAPI = toResultAPI(result, resultCode, resultMsg)
    fun com.prilerex.hiveprotocol.profileapi.ProfileApi.ProfileApiResponse.toResultAPI(): ResultAPI = toResultAPI(result, resultCode, resultMsg)
    fun com.prilerex.hiveprotocol.membership.Membership.MembershipResponse.toResultAPI(): ResultAPI = toResultAPI(result, resultCode, resultMsg)

    // The callbacks beside this file call these as plain functions (AuthV4Network.toResultAPI(r)):
    // member extensions can't be called that way from outside the object.
    // On the JVM these would have the extensions' signatures, hence the other names there.
    @JvmName("toResultAPIOf") fun toResultAPI(response: AuthV4.AuthV4Response): ResultAPI = response.toResultAPI()
    @JvmName("toResultAPIOf") fun toResultAPI(response: com.prilerex.hiveprotocol.provision.Provision.ProvisionResponse): ResultAPI = response.toResultAPI()
    @JvmName("toResultAPIOf") fun toResultAPI(response: com.prilerex.hiveprotocol.profileapi.ProfileApi.ProfileApiResponse): ResultAPI = response.toResultAPI()
    @JvmName("toResultAPIOf") fun toResultAPI(response: com.prilerex.hiveprotocol.membership.Membership.MembershipResponse): ResultAPI = response.toResultAPI()
    /**
     * Plain-function forms of the blacklist and maintenance helpers, for the same reason as the
     * toResultAPI forwards above; each one only delegates to the member extension.
     */
    @JvmName("getBlacklistDataOf") fun getBlacklistData(response: AuthV4.AuthV4Response): AuthV4Impl.AuthV4MaintenanceInfoInternal? = response.getBlacklistData()
    /**
     * The extension either opens the blacklist dialog or reports to the listener at once.
     */
    @JvmName("showBlacklistDialogOf") fun showBlacklistDialog(response: AuthV4.AuthV4Response, resultApi: ResultAPI, listener: AuthV4MaintenanceListener) =
        response.showBlacklistDialog(resultApi, listener)
    /**
     * The extension parses the array into AuthV4MaintenanceInfo entries.
     */
    @JvmName("getMaintenanceInfoListOf") fun getMaintenanceInfoList(response: com.prilerex.hiveprotocol.provision.Provision.ProvisionResponse, maintenanceInfoJSONArray: JSONArray) =
        response.getMaintenanceInfoList(maintenanceInfoJSONArray)

    /**
     * A failed core Result is checked first and wins over resultCode, taking its message from the
     * core Result. Only otherwise is the server's resultCode classified and resultMsg carried into
     * the ResultAPI.
     */
    private fun toResultAPI(coreResult: Result, resultCode: Int, resultMsg: String): ResultAPI {
        if (coreResult.isFailure) return ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4NetworkError, coreResult.message)
        val resultIntCode: Int
        val resultCodeEnum: ResultAPI.Code
        // The thousands digit of resultCode picks the category. For example, 0 and 999 give
        // success, 1002 gives a conflicting player, 1500 gives already authorized, 2100 gives
        // blacklist and 7001 gives an invalid session. A negative code is a server error.
        when (if (resultCode < 0) -1 else resultCode / 1000) {
            0 -> {
                resultIntCode  = ResultAPI.SUCCESS
                resultCodeEnum = ResultAPI.Code.Success
            }
            // Within the 1000s only 1002 means a conflicting player; any other code from 1000 to
            // 1999, for example 1001 or 1999, is treated as already authorized.
            1 -> {
                if (resultCode == 1002) {
                    resultIntCode  = ResultAPI.CONFLICT_PLAYER
                    resultCodeEnum = ResultAPI.Code.AuthV4ConflictPlayer
                } else {
                    resultIntCode  = ResultAPI.AUTHORIZED
                    resultCodeEnum = ResultAPI.Code.AuthV4AlreadyAuthorized
                }
            }
            2 -> {
                resultIntCode  = ResultAPI.BLACKLIST
                resultCodeEnum = ResultAPI.Code.AuthV4UserInBlacklist
            }
            // Only the 7000s mean an invalid session; 3000 to 6999 and 8000 upward, for example
            // 5000 or 8001, fall to the generic server response error below.
            7 -> {
                resultIntCode  = ResultAPI.INVALID_SESSION
                resultCodeEnum = ResultAPI.Code.AuthV4InvalidSession
            }
            else -> {
                // Also reached by negative codes, which the when maps to -1. For example, -3 gives
                // RESPONSE_FAIL with the server's message.
                resultIntCode  = ResultAPI.RESPONSE_FAIL
                resultCodeEnum = ResultAPI.Code.AuthV4ServerResponseError
            }
        }
        return ResultAPI(resultIntCode, resultCodeEnum, resultMsg)
    }

    /**
     * Builds the blacklist dialog data from the response's block fields when setBlacklistData()
     * returns true, and returns null otherwise. An unknown blockAction maps to EXIT, while
     * maintenance entries default to DONE. Start and end dates are not taken from the response
     * here.
     */
    fun AuthV4.AuthV4Response.getBlacklistData(): AuthV4Impl.AuthV4MaintenanceInfoInternal? {
        if (setBlacklistData()) return AuthV4Impl.AuthV4MaintenanceInfoInternal(
            title = blockTitle,
            message = blockMsg,
            htmlMessage = blockHtmlMsg,
            button = blockButton,
            action = AuthV4MaintenanceActionType.findValue(blockAction) ?: AuthV4MaintenanceActionType.EXIT,
            url = blockUrl,
            remainingTime = remainingTime,
            startDate = "",
            endDate = "",
            customerButton = blockCustomerButton,
            customerLink = blockCustomerLink)
        // Null tells showBlacklistDialog to skip the dialog.
        return null
    }

    fun AuthV4.AuthV4Response.showBlacklistDialog(resultApi: ResultAPI, listener: AuthV4MaintenanceListener) {
        // With data, the dialog is launched on the most recent activity, and the lifecycle object
        // carries the data, the listener and the original resultApi. Without data, the listener is
        // called at once with a default ResultAPI and no maintenance info, so the listener hears
        // back either way.
        getBlacklistData()?.let { data ->
            HiveUiActivity.launch(HiveActivity.recentActivity, AuthV4NetworkBlacklistDialogLifecycle(data, listener, resultApi))
        } ?: listener.onAuthV4Maintenance(ResultAPI(), null)
    }

    /**
     * Turns the maintenance array into a list with one entry per readable element, keeping array
     * order. Missing fields get the opt defaults, an empty string or 0.
     */
    fun com.prilerex.hiveprotocol.provision.Provision.ProvisionResponse.getMaintenanceInfoList(maintenanceInfoJSONArray : JSONArray) : ArrayList<AuthV4MaintenanceInfo> {
        // Built fresh on each call; an empty input array returns an empty list.
        val maintenanceInfoList = arrayListOf<AuthV4MaintenanceInfo>()
        for (index in 0 until maintenanceInfoJSONArray.length()) {
            // Non-object elements are skipped, so an array of three with a string in the middle
            // yields two entries.
            val maintenanceInfo = maintenanceInfoJSONArray.optJSONObject(index) ?: continue
            try {
                val maintenanceTitle: String = maintenanceInfo.optString("title")
                val maintenanceMessage: String = maintenanceInfo.optString("message")
                val maintenanceButton: String = maintenanceInfo.optString("button")
                // A missing action reads as 0 through optInt; any number findValue does not match
                // becomes DONE.
                val maintenanceActionType: AuthV4MaintenanceActionType = AuthV4MaintenanceActionType.findValue(maintenanceInfo.optInt("action")) ?: AuthV4MaintenanceActionType.DONE
                val maintenanceUrl: String = maintenanceInfo.optString("url")
                val maintenanceRemainingTime: Int = maintenanceInfo.optInt("remaining_time")
                val maintenanceStartDate: String = maintenanceInfo.optString("start_date")
                val maintenanceEndDate: String = maintenanceInfo.optString("end_date")
                // isNull is true both for a missing key and for an explicit JSON null, so either
                // gives no extra buttons. A value that is present but not an array makes
                // getJSONArray throw, and the catch below drops the whole entry.
                val buttonList = (if(maintenanceInfo.isNull("button_list")) null else maintenanceInfo.getJSONArray("button_list"))
                // An empty button_list is treated like a missing one and uses the constructor
                // without a button list.
                if (buttonList == null || buttonList.length() < 1) {
                    maintenanceInfoList.add(AuthV4MaintenanceInfo(maintenanceTitle, maintenanceMessage, maintenanceButton, maintenanceActionType, maintenanceUrl, maintenanceRemainingTime, maintenanceStartDate, maintenanceEndDate))
                } else {
                    val maintenanceExtraButtonList = arrayListOf<AuthV4MaintenanceExtraButton>()
                    for (index in 0 until buttonList.length()) {
                        // getJSONObject throws on a non-object element instead of returning null,
                        // so one bad button drops the whole maintenance entry through the outer
                        // catch.
                        val maintenanceExtraButton = buttonList.getJSONObject(index) ?: continue
                        val action: AuthV4MaintenanceActionType = AuthV4MaintenanceActionType.findValue(maintenanceExtraButton.optInt("action")) ?: AuthV4MaintenanceActionType.DONE
                        val url: String = maintenanceExtraButton.optString("url")
                        val button: String = maintenanceExtraButton.optString("button")
                        maintenanceExtraButtonList.add(AuthV4MaintenanceExtraButton(action, url, button))
                    }
                    maintenanceInfoList.add(AuthV4MaintenanceInfo(maintenanceTitle, maintenanceMessage, maintenanceButton, maintenanceActionType, maintenanceUrl, maintenanceRemainingTime, maintenanceStartDate, maintenanceEndDate, maintenanceExtraButtonList))
                }
            } catch (e: Exception) {
                // A failing entry is logged and skipped; the loop goes on with the next index.
                LoggerImpl.w(TAG, "ResponseProvisionMaintenance data exception: ${e}")
            }
        }
        return maintenanceInfoList
    }

    /**
     * Asks the server about blacklist status for this device, and for the player if one is given.
     * Without playerInfo the request carries only device and app fields and no Authorization
     * header.
     */
    fun blacklist(playerInfo: PlayerInfo?, callback: (ResultAPI, Blacklist, AuthV4MaintenanceInfo?) -> Unit) {
        Protocol<Blacklist>().also { protocol ->
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            try {
                // These nine common fields (app id, DID, SDK version, OS version, API level, OS,
                // model, country, game language) also open connect, disconnect, idp, selectIdp,
                // the three sign-in calls, upload and uploadFile. getIdpUid leaves out
                // os_api_level, and getSession leaves out game_language.
                protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(KEY_did, did)
                protocol.setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
                protocol.setParam(KEY_os_version, Android.OSVersion)
                protocol.setParam(KEY_os_api_level, Android.OSVersionCode)
                protocol.setParam(KEY_os, Platform.platform)
                protocol.setParam(KEY_device_model, Android.deviceModel)
                protocol.setParam(KEY_country, Android.country)
                protocol.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
                // The player id and its token travel together; the token goes in the Authorization
                // header, not in the body.
                playerInfo?.also {
                    protocol.setParam(KEY_player_id, it.playerId)
                    protocol.setHeader(KEY_Authorization, it.playerToken)
                }
            } catch (e: Exception) {
                // Setup errors are only logged; the request is still sent afterwards with the
                // parameters set up to that point.
                LoggerImpl.w(TAG, "[AuthV4Network] blacklist Exception: $e")
            }
        }.request(AuthV4NetworkBlacklistCallback(callback))
    }


    /**
     * Links the provider account held by the adapter to the given player. The provider type, user
     * id, token and app id come from the adapter, and the player's token authorizes the call.
     */
    fun connect(playerInfo: PlayerInfo, provider: AuthV4ProviderAdapter, callback: (ResultAPI, Connect, PlayerInfo?) -> Unit) {
        Protocol<Connect>().also { protocol ->
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            try {
                protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(KEY_did, did)
                protocol.setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
                protocol.setParam(KEY_os_version, Android.OSVersion)
                protocol.setParam(KEY_os_api_level, Android.OSVersionCode)
                protocol.setParam(KEY_os, Platform.platform)
                protocol.setParam(KEY_device_model, Android.deviceModel)
                protocol.setParam(KEY_country, Android.country)
                protocol.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
                protocol.setParam(KEY_idp_id, provider.idpType.value)
                protocol.setParam(KEY_idp_user_id, provider.userId)
                protocol.setParam(KEY_idp_token, provider.userToken)
                protocol.setParam(KEY_player_id, playerInfo.playerId)
                protocol.setParam(KEY_idp_appid, provider.idpAppId)
                // An AuthV4ProviderTwitter also sends its token secret and its consumer key pair,
                // which the other adapters here do not send.
                if (provider is AuthV4ProviderTwitter) {
                    protocol.setParam(KEY_idp_token_secret, provider.userTokenSecret)
                    protocol.setParam(KEY_consumer_key, provider.CONSUMER_KEY)
                    protocol.setParam(KEY_consumer_secret, provider.CONSUMER_SECRET)
                }
                // The header is set last, so an exception in any earlier setParam also leaves the
                // request without Authorization.
                protocol.setHeader(KEY_Authorization, playerInfo.playerToken)
            } catch (e: Exception) {
                LoggerImpl.w(TAG, "[AuthV4Network] connect Exception: $e")
            }
        }.request(AuthV4NetworkConnectCallback(callback))
    }

    /**
     * Unlinks a provider from the player. Unlike connect, it sends no provider token, only the
     * stored ProviderInfo type, user id and app id.
     */
    fun disconnect(playerInfo: PlayerInfo, providerInfo: ProviderInfo, callback: (ResultAPI, Disconnect) -> Unit) {
        Protocol<Disconnect>().also { protocol ->
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            try {
                protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(KEY_did, did)
                protocol.setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
                protocol.setParam(KEY_os_version, Android.OSVersion)
                protocol.setParam(KEY_os_api_level, Android.OSVersionCode)
                protocol.setParam(KEY_os, Platform.platform)
                protocol.setParam(KEY_device_model, Android.deviceModel)
                protocol.setParam(KEY_country, Android.country)
                protocol.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
                protocol.setParam(KEY_idp_id, providerInfo.providerType.value)
                protocol.setParam(KEY_idp_user_id, providerInfo.providerUserId)
                protocol.setParam(KEY_player_id, playerInfo.playerId)
                protocol.setParam(KEY_idp_appid, providerInfo.providerAppId)
                protocol.setHeader(KEY_Authorization, playerInfo.playerToken)
            } catch (e: Exception) {
                LoggerImpl.w(TAG, "[AuthV4Network] disconnect Exception: $e")
            }
        }.request(AuthV4NetworkDisconnectCallback(callback))
    }

    /**
     * Kotlin lets this object and the function below share a name: AuthV4Network.getIdpUid names
     * the object, while getIdpUid(...) calls the function. loopLatch starts null, and nothing in
     * this object sets it.
     */
    object getIdpUid {
        var loopLatch: CountDownLatch? = null
    }
    /**
     * Sends the given provider's user ids as a single string under idp_user_id. The callback
     * receives a map from String keys to Long values.
     */
    fun getIdpUid(playerInfo: PlayerInfo, providerType: ProviderType, providerUserIds: String, callback: (ResultAPI, GetIdpUid, Map<String, Long>) -> Unit) {
        Protocol<GetIdpUid>().also { protocol ->
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            try {
                protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(KEY_did, did)
                protocol.setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
                protocol.setParam(KEY_os_version, Android.OSVersion)
                protocol.setParam(KEY_os, Platform.platform)
                protocol.setParam(KEY_device_model, Android.deviceModel)
                protocol.setParam(KEY_country, Android.country)
                protocol.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
                protocol.setParam(KEY_player_id, playerInfo.playerId)
                protocol.setParam(KEY_idp_id, providerType.value)
                protocol.setParam(KEY_idp_user_id, providerUserIds)
                protocol.setHeader(KEY_Authorization, playerInfo.playerToken)
            } catch (e: Exception) {
                LoggerImpl.w(TAG, "[AuthV4Network] getIdpUid Exception: $e")
            }
        }.request(AuthV4NetworkGetIdpUidCallback(callback))
    }

    /**
     * Sends only the app id, player id and policy type, with the player token in the header; there
     * are no device fields and no DID.
     */
    fun getPolicy(playerInfo: PlayerInfo, policyType: String, callback: (ResultAPI, GetPolicy) -> Unit) {
        Protocol<GetPolicy>().also { protocol ->
            try {
                protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(KEY_player_id, playerInfo.playerId)
                protocol.setParam(KEY_policy_type, policyType)
                protocol.setHeader(KEY_Authorization, playerInfo.playerToken)
            } catch (e: Exception) {
                LoggerImpl.w(TAG, "[AuthV4Network] getPolicy Exception: $e")
            }
        }.request(AuthV4NetworkGetPolicyCallback(callback))
    }

    /**
     * Requests the provider list for this device, attaching the stored agreement data when there
     * is any; no player is named.
     */
    fun idp(callback: (ResultAPI, Idp, ArrayList<ProviderType>) -> Unit) {
        Protocol<Idp>().also { protocol ->
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            // AGREEMENT_AGREED_DATA is stored as a JSON array string; it is parsed here so it goes
            // out as an array, not as text.
            val savedAgreeData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)

            var agreedData: JSONArray? = null
            try {
                // A null, blank or unparsable stored value leaves agreedData null, and the request
                // then sends agreement as JSON null rather than leaving the key out.
                if (savedAgreeData != null && !savedAgreeData.isBlank()) {
                    agreedData = JSONArray(savedAgreeData)
                }
            } catch (e: Exception) { LoggerImpl.w(TAG, "agreed data parse exception: $e") }

            try {
                protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(KEY_did, did)
                protocol.setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
                protocol.setParam(KEY_os_version, Android.OSVersion)
                protocol.setParam(KEY_os_api_level, Android.OSVersionCode)
                protocol.setParam(KEY_os, Platform.platform)
                protocol.setParam(KEY_device_model, Android.deviceModel)
                protocol.setParam(KEY_country, Android.country)
                protocol.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
                // JSONObject.NULL keeps the key present with a JSON null value.
                protocol.setParam(KEY_agreement, agreedData ?: JSONObject.NULL)
            } catch (e: Exception) {
                LoggerImpl.w(TAG, "[AuthV4Network] idp Exception: $e")
            }
        }.request(AuthV4NetworkIdpCallback(callback))
    }

    /**
     * Resolves a conflict in which the provider account is tied to conflictPlayer. The top level
     * names the current player, and the nested player object names the conflicting one with the
     * same provider. The handler also receives playerInfo.
     */
    fun selectIdp(playerInfo: PlayerInfo, conflictPlayer: PlayerInfo, providerInfo: ProviderInfo, callback: (ResultAPI, SelectIdp, PlayerInfo) -> Unit) {
        Protocol<SelectIdp>().also { protocol ->
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            try {
                protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(KEY_did, did)
                protocol.setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
                protocol.setParam(KEY_os_version, Android.OSVersion)
                protocol.setParam(KEY_os_api_level, Android.OSVersionCode)
                protocol.setParam(KEY_os, Platform.platform)
                protocol.setParam(KEY_device_model, Android.deviceModel)
                protocol.setParam(KEY_country, Android.country)
                protocol.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
                protocol.setParam(KEY_idp_id, providerInfo.providerType.value)
                protocol.setParam(KEY_idp_user_id, providerInfo.providerUserId)
                protocol.setParam(KEY_player_id, playerInfo.playerId)
                // The provider fields appear both at the top level and inside the nested object,
                // so both describe the same provider account.
                JSONObject().also {
                    it.put(KEY_player_id, conflictPlayer.playerId)
                    it.put(KEY_idp_id, providerInfo.providerType.value)
                    it.put(KEY_idp_user_id, providerInfo.providerUserId)
                    protocol.setParam(KEY_player, it)
                }
                protocol.setHeader(KEY_Authorization, playerInfo.playerToken)
            } catch (e: Exception) {
                LoggerImpl.w(TAG, "[AuthV4Network] selectIdp Exception: $e")
            }
        }.request(AuthV4NetworkSelectIdpCallback(callback, playerInfo))
    }

    /**
     * Signs in with device fields and the stored agreement only. It sends no player id, no
     * provider fields and no Authorization header.
     */
    fun signIn(callback: (ResultAPI, SignIn, PlayerInfo?) -> Unit) {
        Protocol<SignIn>().also { protocol ->
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            val savedAgreeData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
            var agreedData: JSONArray? = null
            try {
                if (savedAgreeData != null && !savedAgreeData.isBlank()) {
                    agreedData = JSONArray(savedAgreeData)
                }
            } catch (e: Exception) { LoggerImpl.w(TAG, "agreed data parse exception: $e") }

            try {
                protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(KEY_did, did)
                protocol.setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
                protocol.setParam(KEY_os_version, Android.OSVersion)
                protocol.setParam(KEY_os_api_level, Android.OSVersionCode)
                protocol.setParam(KEY_os, Platform.platform)
                protocol.setParam(KEY_device_model, Android.deviceModel)
                protocol.setParam(KEY_country, Android.country)
                protocol.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
                protocol.setParam(KEY_agreement, agreedData ?: JSONObject.NULL)
            } catch (e: Exception) {
                LoggerImpl.w(TAG, "[AuthV4Network] agreement Exception: $e")
            }
        }.request(AuthV4NetworkSignInCallback(callback))
    }


    /**
     * Signs in with a provider account without any player token, so there is no Authorization
     * header. The PlayerInfo passed to the callback may be null.
     */
    fun signInIdp(provider: AuthV4ProviderAdapter, callback: (ResultAPI, SignInIdp, PlayerInfo?) -> Unit) {
        Protocol<SignInIdp>().also { protocol ->
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            val savedAgreeData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
            // Same parse rule as in idp, written as an expression: a null or blank value and a
            // parse error both give null.
            val agreedData: JSONArray? = try {
                if (savedAgreeData.isNullOrBlank()) {
                    null
                } else {
                    JSONArray(savedAgreeData)
                }
            } catch (e: Exception) {
                LoggerImpl.w(TAG, "agreed data parse exception: $e")
                null
            }
            try {
                protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(KEY_did, did)
                protocol.setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
                protocol.setParam(KEY_os_version, Android.OSVersion)
                protocol.setParam(KEY_os_api_level, Android.OSVersionCode)
                protocol.setParam(KEY_os, Platform.platform)
                protocol.setParam(KEY_device_model, Android.deviceModel)
                protocol.setParam(KEY_country, Android.country)
                protocol.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
                protocol.setParam(KEY_idp_id, provider.idpType.value)
                protocol.setParam(KEY_idp_user_id, provider.userId)
                protocol.setParam(KEY_idp_token, provider.userToken)
                protocol.setParam(KEY_idp_appid, provider.idpAppId)
                if (provider is AuthV4ProviderTwitter) {
                    protocol.setParam(KEY_idp_token_secret, provider.userTokenSecret)
                    protocol.setParam(KEY_consumer_key, provider.CONSUMER_KEY)
                    protocol.setParam(KEY_consumer_secret, provider.CONSUMER_SECRET)
                }
                // Agreement is set after the provider fields, so an earlier exception leaves it
                // unset rather than JSON null.
                protocol.setParam(KEY_agreement, agreedData ?: JSONObject.NULL)
            } catch (e: Exception) {
                LoggerImpl.w(TAG, "[AuthV4Network] signInIdp Exception: $e")
            }
        }.request(AuthV4NetworkSignInIdpCallback(callback))
    }


    /**
     * Signs in an existing player with its token. Unlike the other calls, the request is issued
     * inside the also block. The handler also receives the protocol object and the original
     * playerInfo.
     */
    fun signInPlayer(playerInfo: PlayerInfo, callback: (ResultAPI, SignInPlayer, PlayerInfo) -> Unit) {
        Protocol<SignInPlayer>().also { protocol ->
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            val savedAgreeData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
            val agreedData: JSONArray? = try {
                if (savedAgreeData.isNullOrBlank()) {
                    null
                } else {
                    JSONArray(savedAgreeData)
                }
            } catch (e: Exception) {
                LoggerImpl.w(TAG, "agreed data parse exception: $e")
                null
            }
            try {
                protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(KEY_did, did)
                protocol.setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
                protocol.setParam(KEY_os_version, Android.OSVersion)
                protocol.setParam(KEY_os_api_level, Android.OSVersionCode)
                protocol.setParam(KEY_os, Platform.platform)
                protocol.setParam(KEY_device_model, Android.deviceModel)
                protocol.setParam(KEY_country, Android.country)
                protocol.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
                protocol.setParam(KEY_player_id, playerInfo.playerId)
                protocol.setParam(KEY_agreement, agreedData ?: JSONObject.NULL)
                protocol.setHeader(KEY_Authorization, playerInfo.playerToken)
            } catch (e: Exception) {
                LoggerImpl.w(TAG, "[AuthV4Network] authSignInPlayer Exception: $e")
            }
            // The request is made after setup, as elsewhere, and the same protocol instance is
            // handed to the handler.
            protocol.request(AuthV4NetworkSignInPlayerCallback(playerInfo, protocol, callback))
        }
    }


    /**
     * Provisioning requests; getAgreement, getBlockedCountry, getMaintenance and integration hand
     * their callbacks a parsed maintenance list.
     */
    internal object Provision {

        /**
         * Builds the download registration request but does not send it; the caller gets the
         * configured Protocol and must call request itself. Because also is inline, the return
         * inside its lambda returns from addDownload.
         */
        fun addDownload(): Protocol<AddDownload> {
            Protocol<AddDownload>().also { protocol ->
                val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
                // The install referrer is passed through as stored, with no parsing.
                val installReferrer = Property.INSTANCE.getValue(AuthKeys.INSTALL_REFERRER)

                try {
                    protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                    protocol.setParam(KEY_did, did)
                    protocol.setParam(KEY_app_version, Android.appVersion)
                    protocol.setParam(KEY_os, Platform.platform)
                    protocol.setParam(KEY_os_version, Android.OSVersion)
                    protocol.setParam(KEY_os_api_level, Android.OSVersionCode)
                    protocol.setParam(KEY_device_model, Android.deviceModel)
                    protocol.setParam(KEY_country, Android.country)
                    protocol.setParam(KEY_language, Android.language)
                    protocol.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
                    protocol.setParam(KEY_referrer, installReferrer)
                    // module_version is a nested object with fixed strings; the same literals are
                    // built again in addSetInfo and integration.
                    protocol.setParam(KEY_module_version, JSONObject().also { it.put(KEY_hivev4, "4.14.5KS"); it.put("core", "1.0.0") })
                } catch (e: Exception) {
                    LoggerImpl.w(TAG, "[AuthV4Network] addDownload Exception: $e")
                }

                return protocol
            }
        }

        /**
         * Reports device, download and agreement state to the server. The device and download
         * blocks are sent only before login finishes. The agreement is sent only when the stage
         * flag says it was not sent and the player is not already on the sent list.
         */
        fun addSetInfo(playerInfo: PlayerInfo?, isFinishLogined: Boolean, callback: (ResultAPI, AddSetInfo) -> Unit) {
            Protocol<AddSetInfo>().also { protocol ->
                val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
                // checkDeviceChanged and checkDownload(false) decide below whether the device and
                // download blocks are sent.
                val checkDevice = AuthV4Verifier.checkDeviceChanged()
                val isDownload = AuthV4Verifier.checkDownload(false)
                // The defaults differ by stage. After login, a missing AGREEMENT_IS_SENT reads
                // "false", so checkAgreement starts true. Before login, a missing
                // AGREEMENT_IS_SENT_BEFORE_LOGIN reads "true", so it starts false. toBoolean is
                // true only for "true" in any letter case.
                var checkAgreement = if (isFinishLogined)  {
                    !(Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_IS_SENT, "false").toBoolean())
                } else {
                    !(Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_IS_SENT_BEFORE_LOGIN, "true").toBoolean())
                }
                // After login both flags are false, so device and download go as JSON null
                // whatever the checks returned.
                var isFirstLoggined = checkDevice && !isFinishLogined
                var isFirstDownload = isDownload && !isFinishLogined
                val savedAgreeData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_SENT_PLAYER_LIST)

                // AGREEMENT_SENT_PLAYER_LIST is a JSON object keyed by player id; a missing or
                // unparsable value becomes an empty object, which suppresses nothing.
                val agreedPlayerList: JSONObject = try {
                    if (savedAgreeData.isNullOrBlank()) {
                        JSONObject()
                    } else {
                        JSONObject(savedAgreeData)
                    }
                } catch (e: Exception) {
                    JSONObject()
                }
                // If the player's id in string form is a key, for example playerId 12345 and key
                // "12345", agreement is not sent for that player. Only the keys are compared,
                // never the values.
                playerInfo?.also {
                    val keys = agreedPlayerList.keys()
                    while(keys.hasNext()) {
                        val keyValue = keys.next()
                        // The loop keeps going after a match; further matches just leave
                        // checkAgreement false.
                        if(keyValue == it.playerId.toString()) {
                            checkAgreement = false
                        }
                    }
                }
                // A null osApiLevel becomes 0, which is sent as JSON null in the device and
                // download blocks.
                val osApiLevelInt = if(AuthV4Verifier.osApiLevel != null) AuthV4Verifier.osApiLevel!!.toInt() else 0
                val installReferrer = Property.INSTANCE.getValue(AuthKeys.INSTALL_REFERRER)
                val savedAgreedData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
                var agreedData: JSONArray? = null
                try {
                    if(savedAgreedData != null && !savedAgreedData.isBlank()) {
                        agreedData = JSONArray(savedAgreedData)
                    }
                }catch (e: Exception) { LoggerImpl.w(TAG, "agreed data parse exception: $e") }
                try {
                    protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                    protocol.setParam(KEY_did, did)
                    // player_id is sent only after login; before login, or with no playerInfo, the
                    // key carries JSON null.
                    if(isFinishLogined && playerInfo != null) {
                        protocol.setParam(KEY_player_id, playerInfo.playerId)
                    } else {
                        protocol.setParam(KEY_player_id, JSONObject.NULL)
                    }
                    // The device block takes its values from AuthV4Verifier fields, not from
                    // Android as most of the other requests do.
                    if(isFirstLoggined) {
                        JSONObject().also {
                            it.put(KEY_app_version, AuthV4Verifier.curVersion)
                            it.put(KEY_country, AuthV4Verifier.country)
                            it.put(KEY_language, AuthV4Verifier.language)
                            it.put(KEY_game_language, AuthV4Verifier.gameLanguage)
                            it.put(KEY_device_model, AuthV4Verifier.deviceModel)
                            it.put(KEY_os_version, AuthV4Verifier.osVersion)
                            it.put(KEY_os_api_level, if(osApiLevelInt == 0) JSONObject.NULL else osApiLevelInt)
                            it.put(KEY_is_hack, AuthV4Verifier.isRooting)
                            it.put(KEY_emulator, AuthV4Verifier.emulator)
                            it.put(KEY_advertising_id, AuthV4Verifier.advertisingId)
                            it.put(KEY_imei, AuthV4Verifier.deviceId)
                            it.put(KEY_android_id, AuthV4Verifier.androidId)
                            it.put(KEY_mdn, AuthV4Verifier.mdn)
                            it.put(KEY_zone, AuthV4Verifier.zone)
                            it.put(KEY_did, AuthV4Verifier.did)
                            // The block is attached only after all its fields are put, so an
                            // exception in a put leaves device unset instead of partly filled.
                            protocol.setParam(KEY_device, it)
                        }
                    } else {
                        protocol.setParam(KEY_device, JSONObject.NULL)
                    }
                    // The download block sends the verifier country as both country and
                    // device_country, and sends vendor_id and device_token as JSON null.
                    if(isFirstDownload) {
                        JSONObject().also {
                            it.put(KEY_app_version, AuthV4Verifier.curVersion)
                            it.put(KEY_os, Platform.platform)
                            it.put(KEY_os_version, AuthV4Verifier.osVersion)
                            it.put(KEY_os_api_level, if(osApiLevelInt == 0) JSONObject.NULL else osApiLevelInt)
                            it.put(KEY_device_model, AuthV4Verifier.deviceModel)
                            it.put(KEY_country, AuthV4Verifier.country)
                            it.put(KEY_device_country, AuthV4Verifier.country)
                            it.put(KEY_language, AuthV4Verifier.language)
                            it.put(KEY_game_language, AuthV4Verifier.gameLanguage)
                            it.put(KEY_referrer, installReferrer)
                            it.put(KEY_advertising_id, AuthV4Verifier.advertisingId)
                            it.put(KEY_imei, AuthV4Verifier.deviceId)
                            it.put(KEY_android_id, AuthV4Verifier.androidId)
                            it.put(KEY_mdn, AuthV4Verifier.mdn)
                            it.put(KEY_vendor_id, JSONObject.NULL)
                            it.put(KEY_device_token, JSONObject.NULL)
                            it.put(KEY_is_hack, AuthV4Verifier.isRooting)
                            it.put(KEY_emulator, AuthV4Verifier.emulator)
                            it.put(KEY_module_version, JSONObject().also { it.put("hivev4", "4.14.5KS"); it.put("core", "1.0.0") })
                            // As with device, a failing put leaves download unset, and the outer
                            // catch then skips the agreement step too.
                            protocol.setParam(KEY_download, it)
                        }
                    } else {
                        protocol.setParam(KEY_download, JSONObject.NULL)
                    }
                    // Unlike the other requests, agreement is left out entirely, instead of being
                    // sent as JSON null, when it is suppressed or nothing is stored.
                    if(checkAgreement && agreedData != null) {
                        protocol.setParam(KEY_agreement, agreedData)
                    }
                } catch (e: Exception) {
                    LoggerImpl.w(TAG, "[AuthV4Network] addSetInfo Exception: $e")
                }
            }.request(ProvisionAddSetInfoHandler(callback))
        }


        /**
         * Sends the stored agreement together with a flag for whether a mobile device number
         * exists and the number itself.
         */
        fun getAgreement(callback: (ResultAPI, GetAgreement, ArrayList<AuthV4MaintenanceInfo>) -> Unit) {
            Protocol<GetAgreement>().also { protocol ->
                val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
                val savedAgreeData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
                var agreedData: JSONArray? = null

                try {
                    if(savedAgreeData != null && !savedAgreeData.isBlank()) {
                        agreedData = JSONArray(savedAgreeData)
                    }
                } catch (e: Exception) { LoggerImpl.w(TAG, "agreed data parse exception: $e") }
                try {
                    protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                    protocol.setParam(KEY_did, did)
                    // is_exist_mdn is computed from internalGetMobileDeviceNumber, while the mdn
                    // value itself comes from mobileDeviceNumber.
                    protocol.setParam(KEY_is_exist_mdn, !(Android.internalGetMobileDeviceNumber().isNullOrBlank()))
                    protocol.setParam(KEY_mdn, Android.mobileDeviceNumber)
                    protocol.setParam(KEY_agreement, agreedData ?: JSONObject.NULL)
                } catch (e: Exception) {
                    LoggerImpl.w(TAG, "[AuthV4Network] getAgreement Exception: $e")
                }
            }.request(ProvisionGetAgreementHandler(callback))
        }

        /**
         * Sends the app id with a local wall-clock timestamp and its UTC offset, both in seconds.
         */
        fun getBlockedCountry(callback: (ResultAPI, GetBlockedCountry, ArrayList<AuthV4MaintenanceInfo>) -> Unit) {
            Protocol<GetBlockedCountry>().also { protocol ->
                val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
                var curServerTime: Long = System.currentTimeMillis()
                // getOffset is taken at the current instant, so it includes daylight saving. For
                // example, an offset of 32,400,000 ms and a clock of 1,000,000,000,000 ms give a
                // timestamp of 1,000,032,400 and a timezone_offset of 32400.
                val utcTimeZoneOffset: Int = TimeZone.getDefault().getOffset(System.currentTimeMillis())
                curServerTime += utcTimeZoneOffset
                try {
                    protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                    // Integer division truncates to whole seconds; the timestamp is local
                    // wall-clock seconds, not UTC epoch seconds.
                    protocol.setParam(KEY_timestamp, curServerTime / 1000)
                    protocol.setParam(KEY_timezone_offset, utcTimeZoneOffset / 1000)
                } catch (e: Exception) {
                    LoggerImpl.w(TAG, "[AuthV4Network] getMaintenance Exception: $e")
                }
            }.request(ProvisionGetBlockedCountryHandler(callback))
        }

        /**
         * Uses the same time fields as getBlockedCountry, plus the app version, DID, server id,
         * country and both languages.
         */
        fun getMaintenance(callback: (ResultAPI, GetMaintenance, ArrayList<AuthV4MaintenanceInfo>) -> Unit ) {
            Protocol<GetMaintenance>().also { protocol ->
                val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
                var curServerTime: Long = System.currentTimeMillis()
                val utcTimeZoneOffset: Int = TimeZone.getDefault().getOffset(System.currentTimeMillis())
                curServerTime += utcTimeZoneOffset
                try {
                    protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                    protocol.setParam(KEY_app_version, Android.appVersion)
                    protocol.setParam(KEY_did, did)
                    protocol.setParam(KEY_server_id, ConfigurationImpl.serverId)
                    protocol.setParam(KEY_country, Android.country)
                    protocol.setParam(KEY_language, Android.language)
                    protocol.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
                    protocol.setParam(KEY_timestamp, curServerTime / 1000)
                    protocol.setParam(KEY_timezone_offset, utcTimeZoneOffset / 1000)
                } catch (e: Exception) {
                    LoggerImpl.w(TAG, "[AuthV4Network] getMaintenance Exception: $e")
                }
            }.request(AuthV4NetworkProvisionGetMaintenanceCallback(callback))
        }

        /**
         * Combined provisioning request with full device data, the stored agreement and, when a
         * download is detected, download details.
         */
        fun integration(callback: (ResultAPI, Integration, ArrayList<AuthV4MaintenanceInfo>) -> Unit) {
            Protocol<Integration>().also { protocol ->
                val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
                val utcTimeZoneOffset: Int = TimeZone.getDefault().getOffset(System.currentTimeMillis())
                val osVersionCode = Android.OSVersionCode

                // A missing flag reads "false" here, so the stored agreement is sent until the
                // flag reads true; addSetInfo reads the same key with the default "true".
                val isSentBeforeLoginStr = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_IS_SENT_BEFORE_LOGIN, "false")
                val isSentBeforeLogin = isSentBeforeLoginStr.toBoolean()

                val agreedData =
                if(!isSentBeforeLogin) {
                    val savedAgreeData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
                    try {
                        if(savedAgreeData.isNullOrBlank()) {
                            null
                        } else {
                            JSONArray(savedAgreeData)
                        }
                    } catch (e: Exception) {
                        LoggerImpl.w(TAG, "agreed data parse exception: $e")
                        null
                    }
                } else {
                    null
                }

                val installReferrer = Property.INSTANCE.getValue(AuthKeys.INSTALL_REFERRER)
                var jObj: JSONObject? = null
                // The download object is built only when checkDownload(false) returns true. If
                // building it throws, jObj goes back to null and download is sent as JSON null.
                if(AuthV4Verifier.checkDownload(false)) {
                    try {
                        jObj = JSONObject()
                        jObj.put(KEY_referrer, installReferrer)
                        jObj.put(KEY_is_hack, AuthV4Verifier.isRooting)
                        jObj.put(KEY_emulator, AuthV4Verifier.emulator)
                        jObj.put(KEY_module_version, JSONObject().also { it.put(KEY_hivev4, "4.14.5KS"); it.put("core", "1.0.0") })
                    } catch (e: Exception) {
                        e.printStackTrace()
                        jObj = null
                    }
                }

                try {
                    protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                    protocol.setParam(KEY_did, did)
                    protocol.setParam(KEY_app_version, Android.appVersion)
                    protocol.setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
                    protocol.setParam(KEY_os, Platform.platform)
                    protocol.setParam(KEY_os_version, Android.OSVersion)
                    // An OS version code of 0 is sent as JSON null.
                    protocol.setParam(KEY_os_api_level, if(osVersionCode == 0) JSONObject.NULL else osVersionCode)
                    protocol.setParam(KEY_device_model, Android.deviceModel)
                    // Advertising and device identifiers come straight from Android here, whereas
                    // addSetInfo reads them from AuthV4Verifier.
                    protocol.setParam(KEY_advertising_id, Android.advertisingId)
                    protocol.setParam(KEY_is_limit_ad_tracking, Android.isLimitAdTracking())
                    protocol.setParam(KEY_imei, Android.deviceID)
                    protocol.setParam(KEY_android_id, Android.androidId)
                    protocol.setParam(KEY_mdn, Android.mobileDeviceNumber)
                    protocol.setParam(KEY_mcc, Android.mobileCountryCode)
                    // Only the offset, in whole seconds, is sent here; there is no timestamp.
                    protocol.setParam(KEY_timezone_offset, utcTimeZoneOffset / 1000)
                    protocol.setParam(KEY_agreement, agreedData ?: JSONObject.NULL)
                    protocol.setParam(KEY_download, jObj ?: JSONObject.NULL)
                } catch (e: Exception) {
                    LoggerImpl.w(TAG, "[AuthV4Network] integration Exception: $e")
                }
            }.request(AuthV4NetworkProvisionIntegrationCallback(callback))
        }
    }


    /**
     * Profile requests: batch player lookup, and profile upload either by URL or by image bytes.
     */
    internal object ProfileApi {
        /**
         * Looks up profiles for several players at once. The ids go as one JSON array under
         * player_id, with no DID, token or device fields, and an empty list sends an empty array.
         */
        fun getPlayer(playerIdList: ArrayList<Long>, callback: (ResultAPI, ArrayList<ProfileInfo>?) -> Unit) {
            Protocol<GetPlayer>().also { protocol ->
                val playerIdArray = JSONArray()
                try {
                    // A failure while copying leaves the array holding the ids copied so far.
                    playerIdList.forEach { playerIdArray.put(it) }
                } catch (e: Exception) { e.printStackTrace() }
                try {
                    protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                    protocol.setParam(KEY_country, Android.country)
                    protocol.setParam(KEY_player_id, playerIdArray)
                } catch (e: Exception) {
                    LoggerImpl.w(TAG, "[ProfileNetwork] getPlayer Exception: $e")
                }
            }.request(ProfileApiGetPlayerHandler(callback))
        }

        /**
         * Sets the player's profile from an image URL and a name; the provider type is sent as
         * idp_id.
         */
        fun upload(playerInfo: PlayerInfo, providerType: ProviderType, profileImageUrl: String, profileName: String, callback: (ResultAPI, Upload) -> Unit) {
            Protocol<Upload>().also { protocol ->
                val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
                try {
                    protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                    protocol.setParam(KEY_did, did)
                    protocol.setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
                    protocol.setParam(KEY_os_version, Android.OSVersion)
                    protocol.setParam(KEY_os_api_level, Android.OSVersionCode)
                    protocol.setParam(KEY_os, Platform.platform)
                    protocol.setParam(KEY_device_model, Android.deviceModel)
                    protocol.setParam(KEY_country, Android.country)
                    protocol.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
                    protocol.setParam(KEY_player_id, playerInfo.playerId)
                    protocol.setParam(KEY_idp_id, providerType.value)
                    protocol.setParam(KEY_profile_img, profileImageUrl)
                    protocol.setParam(KEY_profile_name, profileName)
                    protocol.setHeader(KEY_Authorization, playerInfo.playerToken)
                } catch (e: Exception) {
                    LoggerImpl.w(TAG, "[ProfileNetwork] upload Exception: $e")
                }
            }.request(ProfileApiUploadHandler(callback))
        }

        /**
         * Works like upload, but sends image bytes instead of a URL.
         */
        fun uploadFile(playerInfo: PlayerInfo, providerType: ProviderType, profileImageData: ByteArray, profileName: String, callback: (ResultAPI, UploadFile) -> Unit) {
            Protocol<UploadFile>().also { protocol ->
                val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
                // Android's CRLF flag wraps the Base64 output into lines ending in CR LF, and the
                // text is about four thirds of the input size plus line breaks. Encoding runs
                // before the try, so the log-only handling below does not cover it.
                val base64Image = Base64.encodeToString(profileImageData, Base64.CRLF)
                try {
                    protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                    protocol.setParam(KEY_did, did)
                    protocol.setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
                    protocol.setParam(KEY_os_version, Android.OSVersion)
                    protocol.setParam(KEY_os_api_level, Android.OSVersionCode)
                    protocol.setParam(KEY_os, Platform.platform)
                    protocol.setParam(KEY_device_model, Android.deviceModel)
                    protocol.setParam(KEY_country, Android.country)
                    protocol.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
                    protocol.setParam(KEY_player_id, playerInfo.playerId)
                    protocol.setParam(KEY_idp_id, providerType.value)
                    // image_data carries the Base64 text, not the raw bytes.
                    protocol.setParam(KEY_image_data, base64Image)
                    protocol.setParam(KEY_profile_name, profileName)
                    protocol.setHeader(KEY_Authorization, playerInfo.playerToken)
                } catch (e: Exception) {
                    LoggerImpl.w(TAG, "[ProfileNetwork] uploadFile Exception: $e")
                }
            }.request(ProfileApiUploadFileHandler(callback))
        }
    }

    /**
     * Membership request for a player's session.
     */
    internal object Membership {
        /**
         * Requests session data for a player; the callback receives two strings besides the
         * response. The player token is sent both as a body parameter and in the Authorization
         * header.
         */
        fun getSession(playerInfo: PlayerInfo, callback: (ResultAPI, GetSession, String, String) -> Unit) {
            Protocol<GetSession>().also { protocol ->
                val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
                try {
                    protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                    protocol.setParam(KEY_did, did)
                    protocol.setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
                    protocol.setParam(KEY_os_version, Android.OSVersion)
                    protocol.setParam(KEY_os_api_level, Android.OSVersionCode)
                    protocol.setParam(KEY_os, Platform.platform)
                    protocol.setParam(KEY_device_model, Android.deviceModel)
                    protocol.setParam(KEY_country, Android.country)
                    protocol.setParam(KEY_player_id, playerInfo.playerId)
                    protocol.setParam(KEY_player_token, playerInfo.playerToken)
                    protocol.setHeader(KEY_Authorization, playerInfo.playerToken)
                } catch (e: Exception) {
                    LoggerImpl.w(TAG, "[ProfileNetwork] getSession Exception: $e")
                }
            }.request(MembershipGetSessionHandler(callback))
        }
    }
}
