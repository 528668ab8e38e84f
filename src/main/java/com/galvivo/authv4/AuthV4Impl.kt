/*
 * Runs the AuthV4 account lifecycle as one process-wide object. setup() starts a chain of numbered
 * steps: provision download, runtime permissions, blocked country, agreement fetch and UI,
 * maintenance dialogs, integration, and the identity-provider list. The chain ends when
 * processSignInType joins its two branches and reports through onSetupFinish or onSetupFail. After
 * setup, the sign-in, sign-out, connect, disconnect and conflict APIs share the isInProgressSign
 * guard and the in-memory playerInfo, which mirrors the serialized player stored under
 * PLAYER_INFO_SERIALIZE. Most public calls first require isSetup and deliver results to listeners
 * through the onXxxFinish helpers, which post to the main looper.
 */
package com.galvivo.authv4

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.view.Window
import com.facebook.FacebookSdk
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Platform
import com.prilerex.hivecore.StringUtil
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hiveprotocol.provision.GetAgreement
import com.prilerex.hiveprotocol.provision.Integration
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.TAG
import com.galvivo.Configuration
import com.galvivo.Const
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.Push
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.auth.AuthImpl
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.base.EmulatorDetector
import com.galvivo.base.Property
import com.galvivo.base.Resource
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.permission.CheckPermission
import com.galvivo.permission.PermissionImpl
import com.galvivo.promotion.PromotionImpl
import com.galvivo.push.PushImpl
import com.galvivo.social.HiveGraph
import com.galvivo.social.SocialFacebookImpl
import com.galvivo.social.SocialKeys
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import java.util.concurrent.CountDownLatch
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

object AuthV4Impl {
    /**
     * Read by getAccountV4 to choose the "v4" account branch, and checked first by nearly every
     * public API, which fails with AuthV4NotInitialized while it is false.
     */
    var isSetup: Boolean = false
        internal set
    /**
     * One half of the two-way join in processSignInType: the agreement branch and the IDP-list
     * branch each complete on their own, and sign-in type processing runs only when this flag and
     * isExecutedGetIDPList are both true.
     */
    internal var isExecutedAgreement: Boolean = false
    /**
     * Providers returned by the identity-provider request; processSignInType fails setup when this
     * list is empty and no cached player exists, and derives hasGoogleProvider from it.
     */
    var idpList: ArrayList<AuthV4.ProviderType> = ArrayList()
        internal set
    var hasGoogleProvider: Boolean = false
        internal set
    /**
     * Every listener result that is posted here runs on the main thread, whichever network or
     * worker thread produced it.
     */
    internal val mainLooperHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Partner of isExecutedAgreement; processSignInType resets both to false once it proceeds, so
     * a later setup must satisfy both again.
     */
    internal var isExecutedGetIDPList: Boolean = false
    /**
     * Shared busy flag for signIn, signOut, connect, disconnect, selectConflict, resolveConflict,
     * showSignIn and showConflictSelection; any of them started while it is true gets
     * AuthV4InProgress, and onSignInFinish clears it before reporting.
     */
    internal var isInProgressSign: Boolean = false

    /**
     * Becomes the setup result's auto-sign-in value in onSetupFinish, true after a successful
     * onSignInFinish, and false on a successful sign-out or memoryReset.
     */
    var isAutoSignIn: Boolean = false
        private set

    /**
     * The custom setter pushes a fresh getAccountV4 snapshot to HiveLifecycle on every assignment,
     * including null, so the lifecycle module sees sign-out and conflict switches as soon as the
     * field changes.
     */
    var playerInfo: AuthV4.PlayerInfo? = null
        internal set(value) {
            field = value
            HiveLifecycle.setAccount(getAccountV4())
        }

    val AUTHV4_AGREEMENT_ACTION: String = "com.galvivo.authv4.AUTHV4_AGREEMENT"
    val AUTHV4_AGREEMENT_REQUEST_CODE: Int = 28947

    /**
     * Replaced only through setProviderChangedListener, which ignores null, so once a listener is
     * installed that path cannot clear it.
     */
    var checkProviderListener: AuthV4.AuthV4CheckProviderListener? = null
        set(value) {
            field = value
        }

    /**
     * Blocks re-entrant setup: a second setup() while this is true only posts setupInProgress to
     * its own listener and starts nothing.
     */
    internal var isInProgressSetup: Boolean = false

    /**
     * Wraps the caller's setup listener together with the captured API name; it is installed in
     * setup before any provisioning request goes out, so the chain's completion has a listener to
     * report to.
     */
    internal var internalAuthV4SetupListener: AuthV4.AuthV4SetupListener? = null

    /**
     * Set by showTerms just before launching the terms UI; while it stays true, further showTerms
     * calls are answered immediately with AuthV4InProgress.
     */
    internal var isInProgressTerms: Boolean = false

    /**
     * The player that collided during a sign-in or connect; selectConflict, resolveConflict and
     * showConflictSelection need it and read their provider from its first non-null ProviderInfo,
     * and it is cleared by the switch path and memoryReset.
     */
    internal var recentConflictPlayerInfo: AuthV4.PlayerInfo? = null

    /**
     * Builds a fresh account snapshot on each call from whichever auth system is active. A legacy
     * AuthImpl that is initialized wins and yields vidType "v1". Otherwise a finished setup yields
     * "v4", with fields taken from playerInfo. With neither, every field including vidType is
     * null, which tells "nothing set up" apart from "v4 but signed out", where only vidType is
     * set.
     */
    fun getAccountV4(): AccountV4 {
        val accountV4: AccountV4 = AccountV4()
        if (AuthImpl.isInitialize()) {
            accountV4.vidType = "v1"
            if (AuthImpl.accountV1 != null) {
                accountV4.vid = AuthImpl.accountV1!!.vid
                accountV4.accessToken = AuthImpl.accountV1!!.accessToken
                accountV4.uid = AuthImpl.accountV1!!.uid
                accountV4.did = AuthImpl.accountV1!!.did
                accountV4.uidSession = AuthImpl.accountV1!!.uidSession
            } else {
                accountV4.vid = null
                accountV4.accessToken = null
                accountV4.uid = null
                accountV4.did = null
                accountV4.uidSession = null
            }
        } else {
            if (isSetup) {
                accountV4.vidType = "v4"
                if (playerInfo != null) {
                    // A player id of 0 counts as no player, so vid stays null; id 12345 becomes
                    // the string "12345".
                    accountV4.vid =
                        if (playerInfo!!.getPlayerId() == 0L) null else playerInfo!!.getPlayerId()
                            .toString()
                    accountV4.accessToken = playerInfo!!.getPlayerToken()
                    accountV4.did = playerInfo!!.getDid()
                    // Only the HIVE provider entry supplies uid, and its session is read from the
                    // stored HIVE_SESSION property instead of from the player object.
                    val provider: AuthV4.ProviderInfo? =
                        playerInfo!!.getProviderInfoData().get(AuthV4.ProviderType.HIVE)
                    if (provider != null) {
                        accountV4.uid = provider.getProviderUserId()
                        accountV4.uidSession =
                            Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION)
                    }
                    // A missing or blank user id clears uidSession as well, so the snapshot never
                    // reports a session without its user; a HIVE entry whose id is "  " ends with
                    // both fields null.
                    if (accountV4.uid == null || accountV4.uid!!.isBlank()) {
                        accountV4.uid = null
                        accountV4.uidSession = null
                    }
                } else {
                    accountV4.vid = null
                    accountV4.accessToken = null
                    accountV4.uid = null
                    accountV4.did = null
                    accountV4.uidSession = null
                }
            } else {
                // Neither auth system is ready, so vidType is null too, unlike the signed-out v4
                // case above.
                accountV4.vidType = null
                accountV4.vid = null
                accountV4.accessToken = null
                accountV4.uid = null
                accountV4.did = null
                accountV4.uidSession = null
            }
        }
        return accountV4
    }

    /**
     * Captures the calling API's name and forwards the request to PermissionImpl, wrapping the
     * listener so the result is reported under that name.
     */
    @Deprecated("kotlin version")
    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        val fApiName: String = LoggerImpl.getCallMethodName(2)
        PermissionImpl.requestPermissionViewData(requestPermissionViewDataCallback(fApiName, listener))
    }

    /**
     * Maps a provider type to its localized display name from string resources. A missing resource
     * and any type not listed, such as GUEST, AUTO or WEIBO, both yield an empty string, so
     * callers never receive null.
     */
    fun providerTypeToString(context: Context, type: AuthV4.ProviderType): String {
        return when (type) {
            AuthV4.ProviderType.APPLE -> Resource.getString("hive_authv4impl_provider_type_apple") ?: ""
            AuthV4.ProviderType.FACEBOOK -> Resource.getString("hive_authv4impl_provider_type_facebook") ?: ""
            AuthV4.ProviderType.GOOGLE -> Resource.getString("hive_authv4impl_provider_type_googleplay") ?: ""
            AuthV4.ProviderType.HIVE -> Resource.getString("hive_authv4impl_provider_type_hive") ?: ""
            AuthV4.ProviderType.LINE -> Resource.getString("hive_authv4impl_provider_type_line") ?: ""
            AuthV4.ProviderType.QQ -> Resource.getString("hive_authv4impl_provider_type_qq") ?: ""
            AuthV4.ProviderType.TWITTER -> Resource.getString("hive_authv4impl_provider_type_twitter") ?: ""
            AuthV4.ProviderType.VK -> Resource.getString("hive_authv4impl_provider_type_vk") ?: ""
            AuthV4.ProviderType.WECHAT -> Resource.getString("hive_authv4impl_provider_type_wechat") ?: ""
            else -> ""
        }
    }

    // region SETUP


    @Synchronized
    fun setup(listener: AuthV4.AuthV4SetupListener?) {
        // Setup is refused while the legacy AuthImpl is initialized: getAccountV4 would keep
        // reporting the "v1" account, so the two systems are not run together.
        if (AuthImpl.isInitialize()) {
            mainLooperHandler.post(setupAlreadyInitialized(listener))
            return
        }

        // Checked before anything else is touched, so a duplicate call cannot reset shared state
        // or start a second provisioning chain.
        if (isInProgressSetup) {
            mainLooperHandler.post(setupInProgress(listener))
            return
        }


        // Set before config parsing and logging, so the flag covers the whole chain; the
        // parse-failure path below is the only place in this method that clears it.
        isInProgressSetup = true

        // Captured once and passed into every callback and finish helper, so each result of this
        // setup is logged under the public API the caller used.
        val fApiName: String = LoggerImpl.getCallMethodName(2)
        val sb: StringBuilder = java.lang.StringBuilder()

        // The same version banner is written at info level now and again at verbose level once the
        // configuration file has parsed.
        sb.append("\n\n=== HIVE Core Version ===\n")
        sb.append("HIVE Core = ").append("14.5.0").append("\n")
        sb.append("HIVE Protocol = ").append("14.5.0").append("\n")
        sb.append("\n=== SDK Version ===\n\n")
        sb.append("HIVE SDK = ").append(Configuration.hiveSDKVersion)
        val referenceSdkVersion: String = Configuration.referenceSDKVersion
        if (referenceSdkVersion.isNotEmpty()) sb.append("\n").append(referenceSdkVersion)
        sb.append("\n")
        LoggerImpl.i("HIVE", sb.toString())

        // A configuration file that fails to parse ends setup at once with a posted failure; no
        // network request has been sent yet.
        if (ConfigurationImpl.parseXmlConfigurationFile() == false) {
            // Cleared here: SetupResultListener, which clears it otherwise, is not installed yet.
            isInProgressSetup = false
            mainLooperHandler.post(setupParseFailed(listener))
            return
        }

        LoggerImpl.v(sb.toString())

        // Only a true value is copied into ConfigurationImpl; false leaves whatever
        // ConfigurationImpl already holds, and the agreement step may later set it to true from
        // server data.
        val ageGateU13: Boolean = com.prilerex.hivecore.Configuration.ageGateU13
        try {
            if (ageGateU13) {
                LoggerImpl.i(TAG, "Saved AgeGateU13 : $ageGateU13")
                ConfigurationImpl.ageGateU13 = ageGateU13
            }
        } catch (e: Exception) {
            // nop
        }

        // The advertising id is used here only for the verbose log; a null id logs the fixed
        // notice string instead.
        val advertisingId: String? = Android.advertisingId

        val sbTemp: java.lang.StringBuilder = java.lang.StringBuilder()
        sbTemp.append("\n=== Advertising ID in setup ===\n")
        if (advertisingId != null) sbTemp.append(advertisingId) else sbTemp.append("It could not obtained Advertising Id from com.galvivo.base.Androidddd.getAdvertisingId()")
        sbTemp.append("\n=== Advertising ID ===\n\n")
        LoggerImpl.v(sbTemp.toString())

        Android.isEmulator()

        // AnalyticsImpl is initialized ahead of requestProvisionDownload, and so ahead of steps 4,
        // 6 and 8, which send funnel logs through it.
        AnalyticsImpl.initialize()

        RemoteLoggerV2.remoteLoggingValidation(HiveActivity.recentActivity)

        // Storage permission is enabled only when the configured entry is a Boolean true; a
        // missing or non-Boolean entry casts to null and is skipped.
        val permissionStorage: Boolean? =
            Configuration.permissions.get(Configuration.HIVEPermissionType.SDWRITE) as? Boolean
        if (permissionStorage == true) {
            CheckPermission.setEnableRequestStoragePermission()
        }

        // The wrapper is installed before the network chain starts, because the chain's later
        // steps end in onSetupFinish or onSetupFail rather than calling the caller's listener
        // directly.
        internalAuthV4SetupListener = SetupResultListener(fApiName, listener)

        LoggerImpl.i(
            TAG,
            "[API_CALL] ===  %s() ===\nlistener = %s".format("AuthV4.setup()", listener)
        )
        // The download request is started first and does not block; checkPermission then drives
        // steps 2 to 3 and onward, so the two run side by side.
        requestProvisionDownload()
        checkPermission()

        // Emulator detection results persist across launches as a name and a cause, and analytics
        // is sent only when the new result differs from what was stored; the empty-string default
        // means "never detected".
        val oldEmulatorDetector: String = Property.INSTANCE.getValue("EmulatorDetector", "")
        val oldEmulatorCause: String = Property.INSTANCE.getValue("EmulatorCause", "")
        val recentActivity: Activity = HiveActivity.recentActivity
        val detector: EmulatorDetector =
            EmulatorDetector(recentActivity)
        try {
            var emulatorResult: EmulatorDetector.Emulator? = null
            emulatorResult = detector.checkEmulator()
            if (emulatorResult != null) {
                if (Configuration.useLog) {
                    // The toast about a detected emulator is shown only when logging is enabled,
                    // and it is posted to the main thread because setup may be running on another
                    // thread.
                    Android.runOnMainThread(EmulatorToastRunnable(recentActivity, emulatorResult))
                }
            }

            // Four cases follow. In the first, nothing is stored and an emulator is now detected,
            // so both the name and the cause are saved and reported.
            if (oldEmulatorDetector.isEmpty() && emulatorResult != null) {
                val emulatorName: String = emulatorResult.emulatorName
                val cause: String = emulatorResult.cause
                Property.INSTANCE.setValue("EmulatorDetector", emulatorName)
                Property.INSTANCE.setValue("EmulatorCause", cause)
                AnalyticsImpl.sendClientEmulatorBaseDataLog(emulatorName, cause)

            } else if (oldEmulatorDetector.isNotEmpty() && emulatorResult == null) {
                Property.INSTANCE.setValue("EmulatorCause", "")
                AnalyticsImpl.sendClientEmulatorBaseDataLog(oldEmulatorDetector, "")
                Property.INSTANCE.setValue("EmulatorDetector", oldEmulatorDetector)
            } else if (oldEmulatorDetector.isNotEmpty() && emulatorResult != null) {
                // Same emulator as before: only a changed cause is saved and reported. Stored
                // "A"/"x" and a new result "A"/"y" update just the cause; "A"/"x" again sends
                // nothing.
                if (oldEmulatorDetector == emulatorResult.emulatorName) {
                    if (oldEmulatorCause != emulatorResult.cause) {
                        val cause: String = emulatorResult.cause
                        Property.INSTANCE.setValue("EmulatorCause", cause)
                        AnalyticsImpl.sendClientEmulatorBaseDataLog(oldEmulatorDetector, cause)
                    }
                } else {
                    val emulatorName: String = emulatorResult.emulatorName
                    val cause: String = emulatorResult.cause
                    Property.INSTANCE.setValue("EmulatorDetector", emulatorName)
                    Property.INSTANCE.setValue("EmulatorCause", cause)
                    AnalyticsImpl.sendClientEmulatorBaseDataLog(emulatorName, cause)
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    // Setup 1. provision/download 통신
    private fun requestProvisionDownload() {
        // Step 1 is sent only when AuthV4Verifier.checkDownload(true) returns true; otherwise
        // nothing is requested and the chain continues from checkPermission alone.
        LoggerImpl.i(TAG, "[Setup 1. requestProvisionDownload]")
        if (AuthV4Verifier.checkDownload(true)) {
            AuthV4Network.Provision.addDownload().request(requestProvisionDownloadCallback())
        }
    }

    // Setup 2. Android 6.0 이상 default 권한 check
    private fun checkPermission() {
        // Version Check
        LoggerImpl.i(TAG, "[Setup 2. Android permission check]")

        // Runtime permissions exist from API 23. On older devices the step is skipped and step 3
        // runs at once; on newer ones the listener is installed before requesting, so it is in
        // place when the permission result arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LoggerImpl.i(TAG, "[Setup 2. Android 6.0 permission check]")
            CheckPermission.setListener(checkPermissionListener())

            // The request goes out without the description screen when permissions were already
            // checked, the app has already asked for permission view data, or the HIVE permission
            // view is switched off in configuration; only otherwise is the description shown
            // first.
            if (CheckPermission.isChecked()
                || PermissionImpl.hasCalledRequestPermissionViewData()
                || !ConfigurationImpl.hivePermissionViewOn
            ) {
                CheckPermission.requestPermissionWithoutPermissionDescription(Configuration.context)
            } else {
                LoggerImpl.i(TAG, "[Setup 2. Android 6.0 permission check]")
                CheckPermission.requestPermission(Configuration.context)
            }
        } else {
            LoggerImpl.i(TAG, "[Setup 2. Android 6.0 permission check ...PASS]")
            requestProvisionBlockedCountry()
        }
    }

    // Setup 3. provision/get-blocked-country 통신
    internal fun requestProvisionBlockedCountry() {
        // Step 3 hands the blocked-country result to the shared ProvisionBlockedCountryCallback
        // object, so this request carries no per-call state.
        LoggerImpl.i(TAG, "[Setup 3. provision/get-blocked-country 통신]")
        AuthV4Network.Provision.getBlockedCountry(ProvisionBlockedCountryCallback)
    }

    // Setup 4. provision/get-agreement 통신
    internal fun requestProvisionGetAgreement() {
        // The PERMISSION_POPUP funnel entry is sent when step 4 begins, once the permission step
        // is over, and is followed by the agreement request.
        LoggerImpl.i(TAG, "[Setup 4. provision/get-agreement 통신]")
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.PERMISSION_POPUP)
        AuthV4Network.Provision.getAgreement(ProvisionGetAgreementCallback)
    }

    // Setup 5. process agreement maintenance
    internal fun processAgreementMaintenance(
        responseProvisionGetAgreement: GetAgreement.GetAgreementResponse,
        maintenanceInfoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>
    ) {
        // Maintenance notices are shown only for a successful response that carries at least one
        // notice. The dialogs start at entry 0 on the main thread, and their dismiss listener
        // takes the flow on to processAgreement. Empty or failed responses go straight to
        // processAgreement.
        LoggerImpl.i(TAG, "[Setup 5. process agreement maintenance]")

        if (responseProvisionGetAgreement.isSuccess) {
            if (!maintenanceInfoList.isEmpty()) {
                mainLooperHandler.post(
                    createMaintenanceRunnable(
                        0,
                        maintenanceInfoList,
                        processAgreementMaintenanceDialog(responseProvisionGetAgreement)
                    )
                )
            } else {
                processAgreement(responseProvisionGetAgreement)
            }
        } else {
            processAgreement(responseProvisionGetAgreement)
        }
    }

    /**
     * Wraps the list, a start index and a dismiss listener into a runnable for mainLooperHandler;
     * every caller in this object passes index 0.
     */
    internal fun createMaintenanceRunnable(
        index: Int,
        maintenanceInfoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>,
        listener: MaintenanceDialog.OnDismissListener
    ): Runnable {
        LoggerImpl.i(
            TAG,
            "[Setup : $index. process Maintenance : create Maintenance Runnable]"
        )
        return MaintenanceRunnable(maintenanceInfoList, index, listener)
    }

    // Setup 6. process agreement
    internal fun processAgreement(responseProvisionGetAgreement: GetAgreement.GetAgreementResponse) {
        // Step 6: the NOTICE_POPUP funnel is logged, and the agreement entries from the response
        // are turned into Agreement objects. Only those worth showing are kept, and they are
        // opened in the agreement UI; with nothing to show, or a failed response, the flow jumps
        // to onAgreementFinish with the stored agreements.
        LoggerImpl.i(TAG, "[Setup 6. process Agreement]")
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.NOTICE_POPUP)

        val agreementAgreedData: String? =
            Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        val agreementAgreedEver: String = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_EVER) ?: "false"
        val agreementAgreedDataFlag: Boolean = agreementAgreedData != null && agreementAgreedData.isNotBlank()
        val agreementAgreedEverFlag: Boolean = agreementAgreedEver.toBoolean()

        if (responseProvisionGetAgreement.isSuccess) {
            val agreementList: ArrayList<Agreement> = ArrayList<Agreement>()
            val agreementJsonArray: JSONArray? = responseProvisionGetAgreement.agreementJSONArray
            if (agreementJsonArray != null) {
                for (i in 0 until agreementJsonArray.length()) {
                    // Entries that are not JSON objects are skipped silently; entries that fail
                    // validation inside the try are dropped with a warning, and the rest of the
                    // list is still processed.
                    val agreementObject: JSONObject? = agreementJsonArray.optJSONObject(i)
                    var viewMode: Agreement.ViewMode? =
                        Agreement.ViewMode.OPTION
                    if (agreementObject != null) {
                        try {
                            val show: Boolean = agreementObject.optBoolean("show")

                            // An absent or unknown view_mode gives null from getViewMode, which
                            // falls back to OPTION; "require" maps to REQUIRE.
                            viewMode = Agreement.ViewMode.getViewMode(
                                agreementObject.optString("view_mode")
                            )
                            if (viewMode == null) viewMode =
                                Agreement.ViewMode.OPTION

                            val type: String = agreementObject.optString("type")
                            // A blank type throws into the catch below, which drops only this
                            // entry; version defaults to -1 when absent.
                            if (type.isBlank()) throw Exception("invalid agreement type: $type")

                            val url: String = agreementObject.optString("url")

                            val groupCode: String = agreementObject.optString("group_code")

                            val version: Int = agreementObject.optInt("version", -1)

                            val reviewUrl: String = agreementObject.optString("review_url")

                            val scheme: String = agreementObject.optString("scheme")
                            // did is always empty here, and country comes from the response's
                            // hiveCountry rather than the device.
                            agreementList.add(
                                Agreement(
                                    "", responseProvisionGetAgreement.hiveCountry,
                                    show, viewMode, type, url, groupCode, version, reviewUrl, scheme
                                )
                            )
                        } catch (e: Exception) {
                            LoggerImpl.w("ResponseProvisionGetAgreement agreement data exception: $e")
                        }
                    }
                }
            }
            // An entry with show=true and a non-blank url is kept. An entry with show=false, a url
            // and a blank scheme is dropped. An entry with show=false and a non-blank scheme is
            // still kept, because the scheme test does not look at show.
            if (!agreementList.isEmpty()) {
                // show 이면서 url 이 있거나, scheme 이 있는 약관만 노출
                val filteredAgreementList: ArrayList<Agreement> =
                    ArrayList<Agreement>()
                for (agreement in agreementList) {
                    val url: String? = agreement.url
                    if (agreement.show && url != null && !url.isBlank()) {
                        filteredAgreementList.add(agreement)
                        continue
                    }
                    val scheme: String? = agreement.scheme
                    if (scheme != null && !scheme.isBlank()) {
                        filteredAgreementList.add(agreement)
                        continue
                    }
                }
                // When nothing survives the filter, no UI is launched and onAgreementFinish
                // continues from whatever agreements were stored before.
                if (!filteredAgreementList.isEmpty()) {
                    HiveUiActivity.launch(
                        HiveActivity.recentActivity,
                        AgreementLifecycle(filteredAgreementList)
                    )
                } else {
                    onAgreementFinish()
                }
            } else {
                onAgreementFinish()
            }
        } else {
            // 응답 실패 시 다음 스탭으로 이동
            onAgreementFinish()
        }
    }

    // Setup 7. on agreement result & finish
    internal fun onAgreementResult(agreementList: ArrayList<Agreement>?) {
        // Step 7 merges the agreements the user confirmed into the JSON array stored under
        // AGREEMENT_AGREED_DATA. Missing or unparsable stored data starts from an empty array. A
        // null list skips the merge but still marks AGREED_EVER and finishes.
        LoggerImpl.d(TAG, "[Setup 7. on agreement result & finish}")
        val agreedData: String? =
            Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        var agreedArray: JSONArray? = null
        agreedArray = if (agreedData == null || agreedData.isBlank()) {
            JSONArray()
        } else {
            try {
                JSONArray(agreedData)
            } catch (e: Exception) {
                JSONArray()
            }
        }
        if (agreementList != null) {
            var isModify = false
            try {
                for (agreement in agreementList) {
                    LoggerImpl.d(TAG, "[onAgreementResult] $agreement")
                    // Items with both type and scheme blank carry nothing to store and are
                    // skipped.
                    if (agreement.type.isNullOrBlank() && agreement.scheme.isNullOrBlank()) {
                        continue
                    }

                    // Each stored record pairs the agreement's type and scheme with the app
                    // version, mobile country code, device number, agreement country, device
                    // language and game language.
                    val data: JSONObject = JSONObject()
                    put(data, HiveKeys.KEY_type, agreement.type)
                    put(data, HiveKeys.KEY_scheme, agreement.scheme)
                    put(data, HiveKeys.KEY_app_version, Android.appVersion)
                    put(data, HiveKeys.KEY_mcc, Android.mobileCountryCode)
                    put(data, HiveKeys.KEY_mdn, Android.mobileDeviceNumber)
                    put(data, HiveKeys.KEY_country, agreement.country)
                    put(data, HiveKeys.KEY_language, Android.language)
                    put(
                        data,
                        HiveKeys.KEY_game_language,
                        ConfigurationImpl.getHiveLanguage()
                    )
                    // Deduplication replaces in place. A non-terms type matches on type alone.
                    // "terms" must also match the country, so terms are kept per country. Stored
                    // {terms, KR} plus new {terms, JP} appends a second record; a new "privacy"
                    // record overwrites a stored "privacy" one.
                    var duplicated = false
                    for (i in 0 until agreedArray.length()) {
                        val jsonObj: JSONObject = agreedArray.optJSONObject(i) ?: continue
                        // type이 중복이면 해당 index 교체
                        if (jsonObj.optString("type") == agreement.type) {
                            if (agreement.type != "terms") {
                                duplicated = true
                                agreedArray.put(i, data)
                                isModify = true
                                break
                            } else { // type이 terms 이면
                                // country까지 체크해야 중복 인식
                                if (jsonObj.optString("country") == agreement.country) {
                                    duplicated = true
                                    agreedArray.put(i, data)
                                    isModify = true
                                    break
                                }
                            }
                        }
                    }
                    // 중복이 아니면 새로 Add
                    if (!duplicated) {
                        isModify = true
                        agreedArray.put(data)
                    }

                    // The scheme's "agreement" query value is base64 JSON. When its item has a
                    // "push" key, the push and night_push flags are passed on with the agreement's
                    // show flag. A parse failure here is only logged; the record was already
                    // merged above.
                    try {
                        val scheme = Uri.parse(agreement.scheme)
                        val jsonObject = scheme.getQueryParameter("agreement")?.let {
                            val decoded =
                                StringUtil.toBase64Decode(it.toByteArray())
                                    ?.toString(Charsets.UTF_8)
                            if (null != decoded) JSONObject(
                                decoded
                            )
                            else null
                        }
                        if (null != jsonObject) {
                            val item = jsonObject.optJSONObject("item")
                            if (null != item) {
                                if (item.has("push")) {
                                    val isPushOn = item.optBoolean("push", false)
                                    val isNightOn = item.optBoolean("night_push", false)
                                    PushImpl.onAgreement(
                                        agreement.show,
                                        Push.RemotePush(isPushOn, isNightOn)
                                    )
                                }
                            }
                        }
                    } catch (nse: Exception) {
                        LoggerImpl.i(
                            TAG,
                            "AUTHV4_AGREEMENT_REQUEST scheme parsing failed. - $nse"
                        )
                    }
                }
                // The merged array is saved only when it changed and is non-empty. The sent-player
                // list and both sent flags are cleared at the same time, so the stored markers no
                // longer count the new data as sent.
                if (agreedArray.length() > 0 && isModify) {
                    Property.INSTANCE.setValue(
                        AuthV4Keys.AGREEMENT_AGREED_DATA,
                        agreedArray.toString()
                    )
                    Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_SENT_PLAYER_LIST, "")
                    Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_IS_SENT, "false")
                    Property.INSTANCE.setValue(
                        AuthV4Keys.AGREEMENT_IS_SENT_BEFORE_LOGIN,
                        "false"
                    )
                    Property.INSTANCE.writeProperties()
                    LoggerImpl.i(TAG, "AUTHV4_AGREEMENT_REQUEST added.")
                } else {
                    LoggerImpl.w(
                        TAG,
                        "AUTHV4_AGREEMENT_REQUEST in onAgreementResult, agreement JsonArray length is ZERO"
                    )
                }
            } catch (e: java.lang.Exception) {
                LoggerImpl.w(TAG, "AUTHV4_AGREEMENT_REQUEST exception in onAgreementResult: $e")
            }
        }
        // AGREED_EVER becomes true on every path through this method, including a null list and a
        // failed merge.
        Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_AGREED_EVER, "true")
        Property.INSTANCE.writeProperties()
        onAgreementFinish(agreedArray)
    }

    /**
     * Reloads the stored agreement array for the paths that reach step 8 without a UI result;
     * blank or unparsable data becomes an empty array, so step 8 then skips scheme processing.
     */
    private fun onAgreementFinish() {
        val agreedData: String? =
            Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        var agreedArray: JSONArray? = null
        agreedArray = if (agreedData == null || agreedData.isBlank()) {
            JSONArray()
        } else {
            try {
                JSONArray(agreedData)
            } catch (e: Exception) {
                JSONArray()
            }
        }
        onAgreementFinish(agreedArray)
    }

    /**
     * Step 8 finds the first "terms" record whose country equals ConfigurationImpl.hiveCountry and
     * decodes the JSON in its scheme's "agreement" parameter. From it, the under-13 age gate and
     * the device-id privacy flags are applied. It then restores the window decor and always moves
     * on to step 9, whatever failed before.
     */
    private fun onAgreementFinish(agreementJsonArray: JSONArray) {
        LoggerImpl.i(TAG, "[Setup 8. save privacy list (age_gate_u13) & initialize 3rd party tracker]")
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.AGREEMENT_POPUP)

        val country: String? = ConfigurationImpl.hiveCountry
        var schemeTemp: String? = null
        for (i in 0 until agreementJsonArray.length()) {
            val jsonObj: JSONObject? = agreementJsonArray.optJSONObject(i)
            // optString returns "" for a missing country, so a null hiveCountry never matches and
            // the decoding below is skipped entirely.
            if (jsonObj != null && jsonObj.optString("type") == "terms" && jsonObj.optString("country") == country) {
                schemeTemp = jsonObj.optString("scheme")
                break
            }
        }

        if (schemeTemp != null && !schemeTemp.isBlank()) {
            try {
                val scheme: Uri = Uri.parse(schemeTemp)
                val agreement: String? = scheme.getQueryParameter("agreement")
                if (agreement != null) {
                    val script: String? =
                        StringUtil.toBase64Decode(
                            agreement.toByteArray(),
                            4
                        )
                            ?.toString(Charsets.UTF_8)
                    if (script != null) {
                        val agreementObj: JSONObject = JSONObject(script)
                        LoggerImpl.iL(
                            TAG,
                            "[Setup 8-1. Agreement Scheme (" + country + ") ] : \n" + agreementObj.toString(
                                4
                            ) + "\n"
                        )
                        LoggerImpl.iR(TAG, "[Setup 8-1. Agreement Scheme (" + country + ") ]")

                        val item = agreementObj.optJSONObject("item")

                        if (item != null) {
                            // Only age_gate_u13 == 1 changes anything, and only to true; 0 or a
                            // missing key leaves the earlier value in place.
                            if (item.optInt("age_gate_u13") == 1) {
                                ConfigurationImpl.ageGateU13 = true
                            }
                        }

                        if (item != null) {
                            val privacyList = item.optJSONObject("privacy_list")
                            if (privacyList != null) {
                                // Each id flag is copied into Android.hwIds, and a key missing
                                // from privacy_list is stored as false.
                                Android.hwIds
                                    .put(Android.HW_IDS_ANDROID_ID, privacyList.optBoolean(Android.HW_IDS_ANDROID_ID, false))
                                Android.hwIds.put(Android.HW_IDS_IMEI, privacyList.optBoolean(Android.HW_IDS_IMEI, false))
                                Android.hwIds
                                    .put(Android.HW_IDS_ADVERTISING_ID, privacyList.optBoolean(Android.HW_IDS_ADVERTISING_ID, false))
                                Android.hwIds
                                    .put(Android.HW_IDS_IS_LIMIT_AD_TRACKING, privacyList.optBoolean(Android.HW_IDS_IS_LIMIT_AD_TRACKING, false))
                                Android.hwIds.put(Android.HW_IDS_VENDOR_ID, privacyList.optBoolean(Android.HW_IDS_VENDOR_ID, false))
                                Android.hwIds.put(Android.HW_IDS_DEVICE_TOKEN, privacyList.optBoolean(Android.HW_IDS_DEVICE_TOKEN, false))
                                Android.hwIds.put(Android.HW_IDS_DEVICE_MODEL, privacyList.optBoolean(Android.HW_IDS_DEVICE_MODEL, false))
                                Android.hwIds.put(Android.HW_IDS_MDN, privacyList.optBoolean(Android.HW_IDS_MDN, false))
                                Android.hwIds.put(Android.HW_IDS_MCC, privacyList.optBoolean(Android.HW_IDS_MCC, false))
                                Android.hwIds.put(Android.HW_IDS_MNC, privacyList.optBoolean(Android.HW_IDS_MNC, false))

                                LoggerImpl.dL(
                                    TAG, "${"Setup 8-2. save privacy list : \n" + Android.hwIds}"
                                )
                                LoggerImpl.dR(TAG, "Setup 8-2. save privacy list")
                            }
                        }
                    } else {
                        // Both throws land in the catch below, which logs the scheme and lets
                        // setup continue without the decoded settings.
                        throw Exception("onAgreementFinish, Query Parameter 'agreement' is empty.")
                    }
                } else {
                    throw Exception("onAgreementFinish, Query Parameter 'agreement' is empty.")
                }
            } catch (e: Exception) {
                LoggerImpl.w(
                    TAG,
                    "[Setup 8. onAgreementFinish exception]\n    Target Scheme : $schemeTemp\n    $e\n"
                )
            }
        }


        // The decor runnable is queued on the UI thread only when the recent activity has a window
        // and decor view; otherwise this is just logged, and step 9 starts either way without
        // waiting for it.
        val window: Window? = HiveActivity.recentActivity.window
        if (window != null) {
            val rootView: View? = window.decorView
            if (rootView != null) {
                HiveActivity.recentActivity.runOnUiThread(onAgreementFinishDecorRunnable(rootView))
            } else {
                LoggerImpl.i(TAG, "setSystemUiVisibility is not call.")
            }
        } else {
            LoggerImpl.i(TAG, "setSystemUiVisibility is not call.")
        }

        requestProvisionIntegration()
    }

    // Setup 9.
    private fun requestProvisionIntegration() {
        // Step 9 hands the integration response to the shared ProvisionIntegrationCallback object.
        LoggerImpl.i(TAG, "[Setup 9. request Provision Integration]")
        AuthV4Network.Provision.integration(ProvisionIntegrationCallback)
    }

    /**
     * Asks PromotionImpl for download info, tagged "v4".
     */
    internal fun requestPromotionDownloadInfo() {
        LoggerImpl.i(TAG, "[Setup 10-1. request promotion download info, for CPI")
        PromotionImpl.requestDownloadInfo("v4")
    }

    internal fun processProvisionIntegrationMaintenance(
        responseProvisionIntegration: Integration.IntegrationResponse,
        maintenanceInfoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>
    ) {
        // Integration notices are shown as chained dialogs from entry 0; with no notices the flow
        // goes straight to step 11, the identity-provider list.
        LoggerImpl.i(TAG, "[Setup 10-2. Provision Integration Maintenance]")
        if (!maintenanceInfoList.isEmpty()) {
            mainLooperHandler.post(
                createMaintenanceRunnable(
                    0,
                    maintenanceInfoList,
                    processProvisionIntegrationMaintenanceDialog()
                )
            )
        } else {
            requestGetIDPList()
        }
    }
    // endregion

    // region IDP List

    // Setup 6. provision/get-agreement 통신 실패로 인한 Setup process 종료
    internal fun onAgreementFail(resultAPI: ResultAPI) {
        // Agreement fetch failure ends setup through onSetupFail; the code carried by resultAPI
        // decides whether memory is reset.
        LoggerImpl.i(TAG, "[Setup 6. Agreement Fail, Skip all processes remained]")
        onSetupFail(resultAPI)
    }

    // Setup 3,5,10. maintenance dialog 버튼 선택으로 인한 Setup process 종료
    internal fun onMaintenanceFail(buttonAction: Auth.AuthMaintenanceActionType) {
        // Maps the maintenance dialog button to a setup result. TIMEOVER, OPEN_URL, EXIT and any
        // unlisted action get *_DoExit codes, which make onSetupFail reset memory. DONE maps to
        // AuthV4MaintenanceActionDone, which leaves state alone.
        LoggerImpl.i(
            TAG,
            "[Setup 3, 5 or 10. Maintenance Fail, Skip all processes remained]"
        )
        var resultAPI: ResultAPI? = null
        resultAPI = when (buttonAction) {
            Auth.AuthMaintenanceActionType.TIMEOVER -> ResultAPI(
                Code.AuthV4MaintenanceTimeover_DoExit,
                ""
            )
            Auth.AuthMaintenanceActionType.OPEN_URL -> ResultAPI(
                Code.AuthV4MaintenanceActionOpenURL_DoExit,
                ""
            )
            Auth.AuthMaintenanceActionType.EXIT -> ResultAPI(
                Code.AuthV4MaintenanceActionExit_DoExit,
                ""
            )
            Auth.AuthMaintenanceActionType.DONE -> ResultAPI(
                Code.AuthV4MaintenanceActionDone, ""
            )
            else -> ResultAPI(
                Code.AuthV4MaintenanceActionDefault_DoExit, ""
            )
        }
        onSetupFail(resultAPI)
    }

    // Setup 11. identity-provider/get 통신
    internal fun requestGetIDPList(): Boolean {
        // Always returns true; the outcome arrives only through requestGetIDPListCallback.
        LoggerImpl.i(TAG, "[Setup 11. request Get IDP List]")
        AuthV4Network.idp(requestGetIDPListCallback())
        return true
    }

    @Synchronized
    internal fun processSignInType() {
        // Synchronized join point for the agreement branch and the IDP-list branch. Whichever
        // caller finds one flag still false only logs and returns; the call that finds both true
        // clears them and computes the final setup result exactly once.
        LoggerImpl.i(TAG, "[Setup 12. processSignInType]")

        if (isExecutedGetIDPList && isExecutedAgreement) { // 두 스레드의 값이 다 true면 실행
            isExecutedGetIDPList = false // flag 초기화
            isExecutedAgreement = false // flag 초기화

            var result: ResultAPI = ResultAPI()
            val did: String? = Property.INSTANCE.getValue(AuthV4Keys.DID)
            // A missing device id marks the result as failed, but processing continues so
            // onSetupFinish still receives the IDP list and cached player.
            if (did == null || did.isBlank()) {
                result = ResultAPI(
                    ResultAPI.NETWORK,
                    Code.AuthV4InvalidParamDid,
                    "did is null"
                )
            }

            // A stored player that does not deserialize counts as no auto sign-in, and the stored
            // value is blanked and written, so a bad payload is not read again on later calls.
            val cachedPlayerInfo: AuthV4.PlayerInfo? =
                PlayerInfo.deserialize(
                    Property.INSTANCE.getValue(
                        AuthV4Keys.PLAYER_INFO_SERIALIZE
                    )
                )
            var isAutoSign: Boolean = cachedPlayerInfo != null
            if (!isAutoSign) {
                Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, "")
                Property.INSTANCE.writeProperties()
            }

            // 자동로그인 페이로드가 없고, ID리스트가 비어있으면 실패처리
            if (!isAutoSign && idpList.isEmpty()) {
                result = ResultAPI(
                    ResultAPI.RESPONSE_FAIL, Code.AuthV4InvalidResponseData
                )
            }

            // Computed whatever the result, so the flag is current even after a failed setup.
            hasGoogleProvider = idpList.contains(AuthV4.ProviderType.GOOGLE)

            onSetupFinish(result, isAutoSign, did, idpList, cachedPlayerInfo)
        } else {
            LoggerImpl.w(
                TAG,
                "processSignInType - In Progress thread" +
                        "\nisExecutedGetIDPList: $isExecutedGetIDPList" +
                        "\nisExecutedAgreement: $isExecutedAgreement"
            )
        }
    }
    // endregion


    @Synchronized
    fun signIn(providerType: AuthV4.ProviderType, listener: AuthV4.AuthV4SignInListener?) {
        // Guards run in a fixed order: a null listener returns with only an error log, then the
        // setup check, the busy check and the session check follow, and only then is the busy flag
        // set. Each rejection goes through onSignInFinish, which clears the busy flag and posts
        // the result.
        val fApiName: String = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            // 정상적인 작업을 위한 리스너 이므로 널일경우 함수 사용불가 (예외처리안함)
            LoggerImpl.e(TAG, "[SignIn] AuthV4SignInListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[SignIn] Need AuthV4 setup first")

            val resultAPI: ResultAPI = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                Code.AuthV4NotInitialized,
                "[SignIn] Need AuthV4 setup first"
            )

            onSignInFinish(resultAPI, null, fApiName, listener)
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(TAG, "[SignIn] Sign is already in progress")

            val resultAPI: ResultAPI = ResultAPI(
                ResultAPI.IN_PROGRESS, Code.AuthV4InProgress,
                "[SignIn] Sign is already in progress"
            )

            onSignInFinish(resultAPI, null, fApiName, listener)
            return
        }


        // Read again from storage on every call. AUTO needs a stored player and every other type
        // needs none: AUTO with nothing stored gets AuthV4SessionNotExist, and GUEST with a stored
        // player gets AuthV4SessionExist.
        val cachedPlayerInfo: AuthV4.PlayerInfo? =
            PlayerInfo.deserialize(
                Property.INSTANCE.getValue(
                    AuthV4Keys.PLAYER_INFO_SERIALIZE
                )
            )
        //자동 로그인이 되어있으면(저장된 플레이어정보가 있는가)
        if (cachedPlayerInfo != null && providerType != AuthV4.ProviderType.AUTO) {
            LoggerImpl.w(TAG, "[SignIn] Exist remain session. please SignOut first.")

            val resultAPI: ResultAPI = ResultAPI(
                ResultAPI.INVALID_PARAM, Code.AuthV4SessionExist,
                "[SignIn] Exist remain session. please SignOut first."
            )

            onSignInFinish(resultAPI, null, fApiName, listener)
            return
        } else if (cachedPlayerInfo == null && providerType == AuthV4.ProviderType.AUTO) {
            LoggerImpl.w(
                TAG,
                "[SignIn] Does not exist remain session. please SignIn Provider."
            )

            val resultAPI: ResultAPI = ResultAPI(
                ResultAPI.INVALID_PARAM,
                Code.AuthV4SessionNotExist,
                "[SignIn] Does not exist remain session. please SignIn Provider."
            )

            onSignInFinish(resultAPI, null, fApiName, listener)
            return
        }

        // Set only after all checks pass, so a rejected call never leaves the flag stuck.
        isInProgressSign = true

        // The explicit list and the else branch reach the same method, so any type other than
        // GUEST or AUTO is tried as a provider and fails with AuthV4NotSupportedProviderType when
        // no adapter exists.
        when (providerType) {
            AuthV4.ProviderType.GUEST -> internalSignInGuest(fApiName, listener)
            AuthV4.ProviderType.AUTO -> internalSignInPlayer(fApiName, listener)
            AuthV4.ProviderType.HIVE,
            AuthV4.ProviderType.FACEBOOK,
            AuthV4.ProviderType.GOOGLE,
            AuthV4.ProviderType.QQ,
            AuthV4.ProviderType.WEIBO,
            AuthV4.ProviderType.VK,
            AuthV4.ProviderType.WECHAT,
            AuthV4.ProviderType.APPLE -> signInProvider(fApiName, providerType, listener)
            else -> signInProvider(fApiName, providerType, listener)
        }
    }

    // Guest의 경우 다른건 필요없이 바로 player, playerToken을 요청
    private fun internalSignInGuest(fApiName: String, listener: AuthV4.AuthV4SignInListener) {

        LoggerImpl.i(TAG, "internalSignInGuest")

        // A guest needs no provider login; the network sign-in runs right away, and its handler
        // receives the caller's listener.
        AuthV4Network.signIn(SignInGuestHandler(fApiName, listener))
    }

    // 자동로그인
    private fun internalSignInPlayer(fApiName: String, listener: AuthV4.AuthV4SignInListener) {
        // The stored player is read again here, so this path does not rely on the earlier check in
        // signIn. If it is gone it is blanked and written, and the sign-in fails with
        // AuthV4InvalidSavedPlayerInfo.
        LoggerImpl.i(TAG, "internalSignInPlayer")
        // 값이 있으면
        val cachedPlayerInfo: AuthV4.PlayerInfo? = PlayerInfo.deserialize(
            Property.INSTANCE.getValue(
                AuthV4Keys.PLAYER_INFO_SERIALIZE
            )
        )
        if (cachedPlayerInfo != null) {
            AuthV4Network.signInPlayer(
                cachedPlayerInfo,
                SignInPlayerHandler(
                    cachedPlayerInfo,
                    fApiName,
                    listener
                )
            )
        } else {
            Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, "")
            Property.INSTANCE.writeProperties()

            val result: ResultAPI = ResultAPI(
                ResultAPI.INVALID_PARAM, Code.AuthV4InvalidSavedPlayerInfo,
                "invalid param (not exist saved player info."
            )

            onSignInFinish(result, null, fApiName, listener)
        }
    }

    private fun signInProvider(
        fApiName: String,
        providerType: AuthV4.ProviderType,
        listener: AuthV4.AuthV4SignInListener
    ) {
        // 이전 playerInfo가 있는가?
        val cachedPlayerInfo: AuthV4.PlayerInfo? =
            PlayerInfo.deserialize(
                Property.INSTANCE.getValue(
                    AuthV4Keys.PLAYER_INFO_SERIALIZE
                )
            )

        // Unlike signIn, this also rejects a player that is only in memory; the code is
        // AuthV4SessionExist with the RESPONSE_FAIL category.
        if (cachedPlayerInfo != null || playerInfo != null) {
            LoggerImpl.w(
                TAG,
                "[SignInProvider] Already sign in or Exist remain session. please SignOut or SignIn first."
            )
            val result: ResultAPI = ResultAPI(
                ResultAPI.RESPONSE_FAIL, Code.AuthV4SessionExist,
                "[SignInProvider] Already sign in or Exist remain session. please SignOut or SignIn first."
            )

            onSignInFinish(result, null, fApiName, listener)
            return
        }

        // 1st. provider 객체 생성
        val provider: AuthV4ProviderAdapter? =
            AuthV4ProviderAdapter.getInstance(providerType)
        // 2nd. login
        if (provider == null) {
            val message =
                "[signIn] this provider type is invalid. : $providerType"
            LoggerImpl.w(TAG, message)

            val result: ResultAPI = ResultAPI(
                ResultAPI.INVALID_PARAM,
                Code.AuthV4NotSupportedProviderType, message
            )

            onSignInFinish(result, null, fApiName, listener)
            return
        }
        // The adapter's login result goes to SignInProviderLoginListener, which holds the adapter
        // and the caller's listener for the server step in internalSignInProvider.
        provider.login(SignInProviderLoginListener(provider, fApiName, listener))
    }

    // Provider 로그인 이후 IdP 로그인 요청
    internal fun internalSignInProvider(
        provider: AuthV4ProviderAdapter,
        fApiName: String,
        listener: AuthV4.AuthV4SignInListener
    ) {
        // Runs after the provider login: signInIdp sends the adapter's credentials to the server,
        // and SignInProviderHandler receives the player or conflict in response.
        LoggerImpl.i(TAG, "internalSignInProvider")

        AuthV4Network.signInIdp(
            provider,
            SignInProviderHandler(
                provider,
                fApiName,
                listener
            )
        )
    }

    @Synchronized
    fun signOut(listener: AuthV4.AuthV4SignOutListener?) {
        // Same guard order as signIn. The in-memory and stored player are cleared before any
        // provider logs out, so the local session is gone even if a provider logout fails.
        // Clearing playerInfo also pushes an empty account to HiveLifecycle through its setter.
        val fApiName: String = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            // 정상적인 작업을 위한 리스너 이므로 널일경우 함수 사용불가 (예외처리안함)
            LoggerImpl.e(TAG, "[signOut] AuthV4SignOutListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[signOut] Need AuthV4 setup first")

            val resultAPI = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                Code.AuthV4NotInitialized,
                "[signOut] Need AuthV4 setup first"
            )

            onSignOutFinish(resultAPI, fApiName, listener)
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(TAG, "[signOut] Sign is already in progress")

            val resultAPI = ResultAPI(
                ResultAPI.IN_PROGRESS, Code.AuthV4InProgress,
                "[signOut] Sign is already in progress"
            )

            onSignOutFinish(resultAPI, fApiName, listener)
            return
        }

        isInProgressSign = true
        playerInfo = null
        Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, "")
        Property.INSTANCE.writeProperties()

        // One callback covers the logout of every provider adapter, and it carries the caller's
        // listener.
        AuthV4ProviderAdapter.allLogout(signOutCallback(fApiName, listener))
    }

    /**
     * 하나의 플레이어 정보에 다른 Provider를 추가하기 위함.
     *
     * @param providerType
     * @param listener
     */
    @Synchronized
    fun connect(
        providerType: AuthV4.ProviderType?,
        listener: AuthV4.AuthV4ConnectListener?
    ) {
        // Adds a provider to the signed-in player. playerInfo is copied once, before the checks,
        // so every check and the later network call see the same player even if the field changes
        // meanwhile.
        val fApiName: String = LoggerImpl.getCallMethodName(2)
        val localPlayerInfo: AuthV4.PlayerInfo? = playerInfo

        if (listener == null) {
            // 정상적인 작업을 위한 리스너 이므로 널일경우 함수 사용불가 (예외처리안함)
            LoggerImpl.e(TAG, "[connect] AuthV4ConnectListener is null.")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[connect] Need AuthV4 setup first.")

            val resultAPI = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                Code.AuthV4NotInitialized, "[connect] Need AuthV4 setup first."
            )

            onConnectFinish(resultAPI, null, fApiName, listener)
            return
        }

        if (providerType == null) {
            LoggerImpl.w(TAG, "[connect] ProviderType is null.")

            val resultAPI = ResultAPI(
                ResultAPI.INVALID_PARAM,
                Code.AuthV4InvalidProviderType, "[connect] ProviderType is null."
            )

            onConnectFinish(resultAPI, null, fApiName, listener)
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(TAG, "[connect] Sign is already in progress.")

            val resultAPI = ResultAPI(
                ResultAPI.IN_PROGRESS, Code.AuthV4InProgress,
                "[connect] Sign is already in progress."
            )

            onConnectFinish(resultAPI, null, fApiName, listener)
            return
        }

        if (localPlayerInfo == null) {
            LoggerImpl.w(TAG, "[connect] Need sign in first.")

            val resultAPI = ResultAPI(
                ResultAPI.INVALID_SESSION,
                Code.AuthV4NeedSignIn, "[connect] Need sign in first."
            )

            onConnectFinish(resultAPI, null, fApiName, listener)
            return
        }

        // The player's provider map is keyed by type, so each type can be connected only once;
        // connecting an existing type fails with AuthV4ProviderAlreadyConnected.
        if (localPlayerInfo.getProviderInfoData().get(providerType) != null) {
            LoggerImpl.w(
                TAG,
                "[connect] this provider type is already connected, disconnect first."
            )

            val resultAPI = ResultAPI(
                ResultAPI.INVALID_PARAM,
                Code.AuthV4ProviderAlreadyConnected,
                "[connect] this provider type is already connected, disconnect first."
            )

            onConnectFinish(resultAPI, null, fApiName, listener)
            return
        }

        val provider: AuthV4ProviderAdapter? =
            AuthV4ProviderAdapter.getInstance(providerType)
        if (provider == null) {
            val message =
                "[connect] this provider type is invalid. : $providerType"
            LoggerImpl.w(TAG, message)

            val resultAPI = ResultAPI(
                ResultAPI.INVALID_PARAM,
                Code.AuthV4InvalidProviderType, message
            )
            isInProgressSign = false
            onConnectFinish(resultAPI, null, fApiName, listener)
            return
        }

        // The flag is set only after all checks pass; the provider login result goes to
        // connectCallback, which holds the player snapshot and the adapter.
        isInProgressSign = true
        provider.login(connectCallback(localPlayerInfo, provider, fApiName, listener))
    }

    internal fun internalConnect(
        localPlayerInfo: AuthV4.PlayerInfo,
        provider: AuthV4ProviderAdapter,
        fApiName: String,
        listener: AuthV4.AuthV4ConnectListener
    ) {
        // Sends the connect request for the snapshot player and the logged-in adapter;
        // ConnectResultHandler receives both, so a conflicting player can be matched to the
        // request that caused it.
        LoggerImpl.i(TAG, "[internalConnect]")
        AuthV4Network.connect(
            localPlayerInfo, provider,
            ConnectResultHandler(
                provider, localPlayerInfo,
                fApiName, listener
            )
        )
    }

    /**
     * 하나의 플레이어 정보에 특정 Provider를 삭제하기 위함.
     *
     * @param providerType
     * @param listener
     */
    @Synchronized
    fun disconnect(
        providerType: AuthV4.ProviderType?,
        listener: AuthV4.AuthV4DisconnectListener?
    ) {
        // Mirrors connect, except that no provider login is needed. The ProviderInfo already
        // stored for the type is sent, and a type with no entry fails with
        // AuthV4ProviderAlreadyDisconnected.
        val fApiName: String = LoggerImpl.getCallMethodName(2)

        val localPlayerInfo: AuthV4.PlayerInfo? = playerInfo

        if (listener == null) {
            // 정상적인 작업을 위한 리스너 이므로 널일경우 함수 사용불가 (예외처리안함)
            LoggerImpl.e(TAG, "[disconnect] AuthV4DisconnectListener is null.")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[disconnect] Need AuthV4 setup first.")

            val resultAPI = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                Code.AuthV4NotInitialized, "[disconnect] Need AuthV4 setup first."
            )

            onDisconnectFinish(resultAPI, fApiName, listener)
            return
        }

        if (providerType == null) {
            LoggerImpl.w(TAG, "[disconnect] ProviderType is null.")

            val resultAPI = ResultAPI(
                ResultAPI.INVALID_PARAM,
                Code.AuthV4InvalidProviderType, "[disconnect] ProviderType is null."
            )

            onDisconnectFinish(resultAPI, fApiName, listener)
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(TAG, "[disconnect] Sign is already in progress.")

            val resultAPI = ResultAPI(
                ResultAPI.IN_PROGRESS, Code.AuthV4InProgress,
                "[disconnect] Sign is already in progress."
            )

            onDisconnectFinish(resultAPI, fApiName, listener)
            return
        }

        if (localPlayerInfo == null) {
            LoggerImpl.w(TAG, "[disconnect] Need sign in first.")

            val resultAPI = ResultAPI(
                ResultAPI.INVALID_SESSION,
                Code.AuthV4NeedSignIn, "[disconnect] Need sign in first."
            )

            onDisconnectFinish(resultAPI, fApiName, listener)
            return
        }

        val providerInfo: AuthV4.ProviderInfo? =
            localPlayerInfo.getProviderInfoData().get(providerType)

        if (providerInfo == null) {
            LoggerImpl.w(
                TAG,
                "[disconnect] this provider type is already disconnected, connect first."
            )

            val resultAPI = ResultAPI(
                ResultAPI.INVALID_PARAM,
                Code.AuthV4ProviderAlreadyDisconnected,
                "[disconnect] this provider type is already disconnected, connect first."
            )

            onDisconnectFinish(resultAPI, fApiName, listener)
            return
        }

        isInProgressSign = true

        // The type itself is passed on, so DisconnectCallback knows which entry to drop from the
        // snapshot player.
        AuthV4Network.disconnect(
            localPlayerInfo,
            providerInfo,
            DisconnectCallback(localPlayerInfo, providerType, fApiName, listener)
        )
    }

    fun selectConflict(selectedPlayerId: Long, listener: AuthV4.AuthV4SignInListener?) {
        // Resolves a pending conflict by player id and reports like a sign-in. The signed-in
        // player and the stored conflict player are both copied first. The conflict player must
        // hold at least one ProviderInfo, and the first non-null one names the provider involved.
        val fApiName: String = LoggerImpl.getCallMethodName(2)

        val localPlayerInfo: AuthV4.PlayerInfo? = playerInfo
        val localRecentConflictPlayerInfo: AuthV4.PlayerInfo? = recentConflictPlayerInfo


        if (listener == null) {
            // 정상적인 작업을 위한 리스너 이므로 널일경우 함수 사용불가 (예외처리안함)
            LoggerImpl.e(TAG, "[selectConflict] AuthV4SignInListener is null.")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[selectConflict] Need AuthV4 setup first.")

            val resultAPI = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                Code.AuthV4NotInitialized, "[selectConflict] Need AuthV4 setup first."
            )

            onSignInFinish(resultAPI, null, fApiName, listener)
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(TAG, "[selectConflict] Sign is already in progress.")

            val resultAPI = ResultAPI(
                ResultAPI.IN_PROGRESS, Code.AuthV4InProgress,
                "[selectConflict] Sign is already in progress."
            )

            onSignInFinish(resultAPI, null, fApiName, listener)
            return
        }

        if (localPlayerInfo == null) {
            LoggerImpl.w(TAG, "[selectConflict] Need sign in first.")

            val resultAPI = ResultAPI(
                ResultAPI.INVALID_SESSION,
                Code.AuthV4NeedSignIn, "[selectConflict] Need sign in first."
            )

            onSignInFinish(resultAPI, null, fApiName, listener)
            return
        }

        if (localRecentConflictPlayerInfo == null || localRecentConflictPlayerInfo.getProviderInfoData().isEmpty()) {
            LoggerImpl.w(TAG, "[selectConflict] Conflict PlayerInfo is null.")

            val resultAPI = ResultAPI(
                ResultAPI.INVALID_PARAM,
                Code.AuthV4InvalidConflictInfo, "[selectConflict] Conflict PlayerInfo is null."
            )

            onSignInFinish(resultAPI, null, fApiName, listener)
            return
        }

        // A map that holds only null values leaves this null, which is rejected below as
        // AuthV4InvalidConflictInfo.
        var conflictProviderInfo: AuthV4.ProviderInfo? = null
        for (info: AuthV4.ProviderInfo? in localRecentConflictPlayerInfo.getProviderInfoData()
            .values) {
            if (info != null) {
                conflictProviderInfo = info
                break
            }
        }

        if (conflictProviderInfo == null) {
            LoggerImpl.w(TAG, "[selectConflict] Conflict ProviderInfo is null. ")

            val resultAPI = ResultAPI(
                ResultAPI.INVALID_PARAM,
                Code.AuthV4InvalidConflictInfo, "[selectConflict] Conflict ProviderInfo is null. "
            )

            onSignInFinish(resultAPI, null, fApiName, listener)
            return
        }

        // Busy is set before branching. The switch path clears it again itself before calling
        // signIn, whose busy check would otherwise reject the call.
        isInProgressSign = true

        // 현재 플레이어를 선택하면 bind, 아니면 switch
        if (localPlayerInfo.getPlayerId() == selectedPlayerId) {
            // With local player 100, choosing 100 binds the conflicting provider to player 100,
            // while choosing any other id, such as 200, takes the switch path.
            internalSelectConflictBind(
                localPlayerInfo,
                localRecentConflictPlayerInfo,
                conflictProviderInfo,
                fApiName,
                listener
            )
        } else {
            internalSelectConflictSwitch(
                localPlayerInfo,
                conflictProviderInfo,
                fApiName,
                listener
            )
        }
    }

    // 계정을 Select 하였을 때 처리
    private fun internalSelectConflictBind(
        localPlayerInfo: AuthV4.PlayerInfo,
        localRecentConflictPlayerInfo: AuthV4.PlayerInfo,
        conflictProviderInfo: AuthV4.ProviderInfo,
        fApiName: String,
        listener: AuthV4.AuthV4SignInListener
    ) {
        LoggerImpl.i(TAG, "internalSelectConflictBind")
        // The bind request carries both players and the conflicting provider, so the handler can
        // report the provider it bound.
        AuthV4Network.selectIdp(
            localPlayerInfo,
            localRecentConflictPlayerInfo,
            conflictProviderInfo,
            SelectConflictBindHandler(conflictProviderInfo, fApiName, listener)
        )
    }

    // 로컬의 playerId와 conflictPlayerId가 다를 때 로그아웃 후
    // signIn(conflict의ProviderType)을 재호출한다.
    private fun internalSelectConflictSwitch(
        localPlayerInfo: AuthV4.PlayerInfo,
        conflictProviderInfo: AuthV4.ProviderInfo,
        fApiName: String,
        listener: AuthV4.AuthV4SignInListener
    ) {
        LoggerImpl.i(TAG, "internalSelectConflictSwitch")

        // Every provider of the current player except the conflicting one is logged out. The loop
        // does not wait for any logout callback before it clears the session and signs in again.
        for (types in localPlayerInfo.getProviderInfoData().keys) {
            if (types == conflictProviderInfo.getProviderType()) continue  //충돌난 계정은 로그아웃 할 필요가없다


            val adapter: AuthV4ProviderAdapter? =
                AuthV4ProviderAdapter.getInstance(types)
            // A type without an adapter stops the switch before the session is cleared, and
            // onSignInFinish releases the busy flag.
            if (adapter == null) {
                val message =
                    "[internalSelectConflictSwitch] this provider type is invalid. : $types"
                LoggerImpl.w(TAG, message)
                val resultAPI = ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    Code.AuthV4InvalidProviderType, message
                )
                onSignInFinish(resultAPI, null, fApiName, listener)
                return
            }

            // 1. logout
            adapter.logout(internalSelectConflictSwitchCallback())
        }

        // Clearing both the memory and stored player is required: signIn rejects a non-AUTO
        // provider while a stored player exists.
        playerInfo = null
        Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, "")
        Property.INSTANCE.writeProperties()

        // 2. remove to Value
        recentConflictPlayerInfo = null

        // 3. signIn
        isInProgressSign = false
        // Signs in again with the conflicting provider type; the new result goes to the caller's
        // original listener.
        signIn(conflictProviderInfo.getProviderType(), listener)
    }

    fun resolveConflict(listener: AuthV4.AuthV4ResolveConflictListener?) {
        // Gives up the conflicting login instead of choosing a player: only the conflicting
        // provider is logged out. Every early failure is delivered through Android.runOnMainThread
        // with its own runnable instead of mainLooperHandler.
        LoggerImpl.i(TAG, "resolveConflict")

        val fApiName: String = LoggerImpl.getCallMethodName(2)

        val localPlayerInfo: AuthV4.PlayerInfo? = playerInfo

        val localRecentConflictPlayerInfo: AuthV4.PlayerInfo? = recentConflictPlayerInfo


        if (listener == null) {
            // 정상적인 작업을 위한 리스너 이므로 널일경우 함수 사용불가 (예외처리안함)
            LoggerImpl.e(TAG, "[resolveConflict] AuthV4ResolveConflictListener is null.")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[resolveConflict] Need AuthV4 setup first.")

            val resultAPI = ResultAPI(ResultAPI.NEED_INITIALIZE,
                    Code.AuthV4NotInitialized,
                    "[resolveConflict] Need AuthV4 setup first.")

            Android.runOnMainThread(resolveConflictNotSetup(listener, resultAPI))
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(TAG, "[resolveConflict] Sign is already in progress.")

            val resultAPI = ResultAPI(ResultAPI.IN_PROGRESS, Code.AuthV4InProgress,
                    "[resolveConflict] Sign is already in progress.")

            Android.runOnMainThread(resolveConflictInProgress(listener, resultAPI))
            return
        }

        if (localPlayerInfo == null) {
            LoggerImpl.w(TAG, "[resolveConflict] Need sign in first.")

            val resultAPI = ResultAPI(ResultAPI.INVALID_SESSION, Code.AuthV4NeedSignIn,
                    "[resolveConflict] Need sign in first.")

            Android.runOnMainThread(resolveConflictNeedSignIn(listener, resultAPI))
            return
        }

        if (localRecentConflictPlayerInfo == null || localRecentConflictPlayerInfo.getProviderInfoData().isEmpty()) {
            LoggerImpl.w(TAG, "[resolveConflict] Conflict PlayerInfo is null.")

            val resultAPI = ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4InvalidConflictInfo,
                    "[resolveConflict] Conflict PlayerInfo is null.")

            Android.runOnMainThread(resolveConflictNoConflict(listener, resultAPI))
            return
        }

        var conflictProviderInfo: AuthV4.ProviderInfo? = null
        for (info: AuthV4.ProviderInfo? in localRecentConflictPlayerInfo.getProviderInfoData().values) {
            if (info != null) {
                conflictProviderInfo = info
                break
            }
        }

        if (conflictProviderInfo == null) {
            LoggerImpl.w(TAG, "[resolveConflict] Conflict ProviderInfo is null. ")

            val resultAPI = ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4InvalidConflictInfo,
                    "[resolveConflict] Conflict ProviderInfo is null. ")

            Android.runOnMainThread(resolveConflictNullInfo(listener, resultAPI))
            return
        }

        val providerType: AuthV4.ProviderType = conflictProviderInfo.getProviderType()
        // Busy is set before the adapter lookup, and it is cleared again only on the
        // missing-adapter path; otherwise ResolveConflictLogoutListener receives the type and the
        // listener.
        isInProgressSign = true

        val provider: AuthV4ProviderAdapter? = AuthV4ProviderAdapter.getInstance(providerType)
        if (provider == null) {
            val message: String = "[resolveConflict] this provider type is invalid. : $providerType"
            LoggerImpl.w(TAG, message)

            val resultAPI = ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4InvalidProviderType,
                    message)

            isInProgressSign = false
            Android.runOnMainThread(resolveConflictInvalidProvider(listener, resultAPI))
            return
        }

        provider.logout(ResolveConflictLogoutListener(providerType, listener))
    }

    // 프로파일
    /**
     * 플레이어 아이디 목록으로 프로파일을 조회한다.
     *
     * @param playerIdList
     * @param listener
     */
    fun getProfile(playerIdList: ArrayList<Long>?, listener: AuthV4.AuthV4GetProfileListener?) {
        // Looks up profiles for a list of player ids. It needs setup and a signed-in player; the
        // not-setup and null-list failures are posted to the main thread.
        val fApiName: String = LoggerImpl.getCallMethodName(2)
        val cachedPlayerInfo: AuthV4.PlayerInfo? = playerInfo

        if (listener == null) {
            // 정상적인 작업을 위한 리스너 이므로 널일경우 함수 사용불가 (예외처리안함)
            LoggerImpl.e(TAG, "[getProfile] AuthV4GetProfileListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[getProfile] Need AuthV4 setup first")

            val resultAPI = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                Code.AuthV4NotInitialized,
                "[getProfile] Need AuthV4 setup first"
            )

            mainLooperHandler.post(getProfileNotSetup(fApiName, resultAPI, listener))
            return
        }

        if (cachedPlayerInfo == null) {
            LoggerImpl.w(TAG, "[connect] Need sign in first.")

            val resultAPI = ResultAPI(
                ResultAPI.INVALID_SESSION,
                Code.AuthV4NeedSignIn, "[connect] Need sign in first."
            )

            // This failure is delivered at once on the caller's thread, not through
            // mainLooperHandler.
            listener.onAuthV4GetProfile(resultAPI, null)
            return
        }

        if (playerIdList == null) {
            LoggerImpl.w(TAG, "[getProfile] player id list is null.")

            val resultAPI = ResultAPI(
                ResultAPI.INVALID_PARAM,
                Code.AuthV4InvalidPlayeridList, "[getProfile] player id list is null."
            )

            mainLooperHandler.post(getProfileNoIdList(fApiName, resultAPI, listener))
            return
        }
        // The signed-in player goes to GetProfileCallback with the list; onSignInFinish and
        // onConnectFinish use this with a one-element list holding the player's own id.
        AuthV4Network.ProfileApi.getPlayer(
            playerIdList,
            GetProfileCallback(cachedPlayerInfo, fApiName, listener)
        )
    }

    // webview
    /**
     * showSignIn WebView를 통하여 한번에 로그인 한다.
     *
     * @param listener
     */
    fun showSignIn(listener: AuthV4.AuthV4SignInListener?) {
        // Opens the sign-in web view with a JSON payload. It uses the same guards as signIn, but
        // rejects an in-memory or stored player of any kind, because this path always starts a
        // fresh sign-in.
        val fApiName: String = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(TAG, "[showSignIn] AuthV4SignInListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[showSignIn] Need AuthV4 setup first")

            val resultAPI = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                Code.AuthV4NotInitialized, "[showSignIn] Need AuthV4 setup first"
            )

            onSignInFinish(resultAPI, null, fApiName, listener)
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(TAG, "[showSignIn] Sign is already in progress")

            val resultAPI = ResultAPI(
                ResultAPI.IN_PROGRESS, Code.AuthV4InProgress,
                "[showSignIn] Sign is already in progress"
            )

            onSignInFinish(resultAPI, null, fApiName, listener)
            return
        }

        if (PlayerInfo.deserialize(Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE)) != null || playerInfo != null) {
            LoggerImpl.w(
                TAG,
                "[showSignIn] Already sign in or Exist remain session. please SignOut or SignIn first."
            )

            val resultAPI = ResultAPI(
                ResultAPI.RESPONSE_FAIL,
                Code.AuthV4SessionExist,
                "[showSignIn] Already sign in or Exist remain session. please SignOut or SignIn first."
            )

            onSignInFinish(resultAPI, null, fApiName, listener)
            return
        }

        isInProgressSign = true

        val did: String? = Property.INSTANCE.getValue(AuthV4Keys.DID)

        val data: JSONObject = JSONObject()

        // putCI fills the payload's common fields first; the keys below are added to the same
        // object.
        putCI(data)

        // agreement
        val agreementAgreedData: JSONArray?
        agreementAgreedData = try {
            val agreementAgreedData: String? =
                Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
            if (agreementAgreedData != null && !agreementAgreedData.isBlank()) {
                JSONArray(agreementAgreedData)
            } else {
                null
            }
        } catch (e: java.lang.Exception) {
            LoggerImpl.w(TAG, "agreed data parse exception: $e")
            null
        }
        try {
            put(data, HiveKeys.KEY_appid, ConfigurationImpl.appId)
            put(data, HiveKeys.KEY_did, did)
            put(data, HiveKeys.KEY_sdk_version, Const.HIVE_SDK_VERSION)
            put(data, HiveKeys.KEY_os_version, Android.OSVersion)
            put(data, HiveKeys.KEY_os_api_level, Android.OSVersionCode.toString())
            put(data, HiveKeys.KEY_os, Platform.getPlatform())
            put(data, HiveKeys.KEY_device_model, Android.deviceModel)
            put(data, HiveKeys.KEY_country, Android.country)
            put(
                data,
                HiveKeys.KEY_game_language,
                ConfigurationImpl.getHiveLanguage()
            )
            put(data, HiveKeys.KEY_agreement, agreementAgreedData ?: JSONObject.NULL)
        } catch (e: Exception) {

            val message = "[showSignIn] invalid post data. $e"
            LoggerImpl.w(TAG, message)

            val resultAPI = ResultAPI(
                ResultAPI.INVALID_PARAM,
                Code.AuthV4JsonException, message
            )

            // A payload error is reported through onSignInFinish, which also releases the busy
            // flag set above.
            onSignInFinish(resultAPI, null, fApiName, listener)
            return
        }

        val response: String = data.toString()

        // The payload travels to SignInLifecycle as a serialized string, together with the
        // caller's listener for the final result.
        HiveUiActivity.launch(
            HiveActivity.recentActivity,
            SignInLifecycle(response, fApiName, listener)
        )
    }

    /**
     * showConflictSelection WebView를 통하여 한번에 로그인 한다.
     *
     * @param listener
     */
    fun showConflictSelection(
        currentPlayerData: Map<String, Any>?,
        conflictPlayerData: Map<String, Any>?,
        listener: AuthV4.AuthV4SignInListener?
    ) {
        // Opens the conflict-choice web view. Each supplied map is placed as current or conflict
        // by matching its "player_id" against the signed-in player and the stored conflict player.
        // At least one map must be given, and the resulting pair decides the view_id.
        val fApiName: String = LoggerImpl.getCallMethodName(2)
        val localPlayerInfo: AuthV4.ProfileInfo? = playerInfo
        val localRecentConflictPlayerInfo: AuthV4.PlayerInfo? = recentConflictPlayerInfo

        if (listener == null) {
            LoggerImpl.e(TAG, "[showConflictSelection] AuthV4SignInListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[showConflictSelection] Need AuthV4 setup first")

            val resultAPI = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                Code.AuthV4NotInitialized, "[showConflictSelection] Need AuthV4 setup first"
            )

            onSignInFinish(resultAPI, null, fApiName, listener)
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(TAG, "[showConflictSelection] Sign is already in progress")

            val resultAPI = ResultAPI(
                ResultAPI.IN_PROGRESS, Code.AuthV4InProgress,
                "[showConflictSelection] Sign is already in progress"
            )

            onSignInFinish(resultAPI, null, fApiName, listener)
            return
        }

        if (localPlayerInfo == null) {
            LoggerImpl.w(TAG, "[showConflictSelection] Need sign in first.")

            val resultAPI = ResultAPI(
                ResultAPI.INVALID_SESSION,
                Code.AuthV4NeedSignIn, "[showConflictSelection] Need sign in first."
            )

            onSignInFinish(resultAPI, null, fApiName, listener)
            return
        }

        if (localRecentConflictPlayerInfo == null) {
            LoggerImpl.w(TAG, "[showConflictSelection] Conflict PlayerInfo is null.")

            val resultAPI = ResultAPI(
                ResultAPI.INVALID_PARAM,
                Code.AuthV4InvalidConflictInfo,
                "[showConflictSelection] Conflict PlayerInfo is null."
            )

            onSignInFinish(resultAPI, null, fApiName, listener)
            return
        }

        if (currentPlayerData == null && conflictPlayerData == null) {
            LoggerImpl.w(
                TAG,
                "[showConflictSelection] currentPlayerData, conflictPlayerData is null."
            )

            val resultAPI = ResultAPI(
                ResultAPI.INVALID_PARAM,
                Code.AuthV4InvalidConflictInfo,
                "[showConflictSelection] currentPlayerData, conflictPlayerData is null."
            )

            onSignInFinish(resultAPI, null, fApiName, listener)
            return
        }

        var conflictProviderInfo: AuthV4.ProviderInfo? = null
        for (info: AuthV4.ProviderInfo? in localRecentConflictPlayerInfo.getProviderInfoData()
            .values) {
            if (info != null) {
                conflictProviderInfo = info
                break
            }
        }

        if (conflictProviderInfo == null) {
            LoggerImpl.w(TAG, "[showConflictSelection] Conflict ProviderInfo is null. ")

            val resultAPI = ResultAPI(
                ResultAPI.INVALID_PARAM,
                Code.AuthV4InvalidConflictInfo,
                "[showConflictSelection] Conflict ProviderInfo is null. "
            )

            onSignInFinish(resultAPI, null, fApiName, listener)
            return
        }

        val providerType = conflictProviderInfo.getProviderType()
        isInProgressSign = true

        val did: String? = Property.INSTANCE.getValue(AuthV4Keys.DID)

        val data: JSONObject = JSONObject()

        putCI(data)

        try {
            var currentPlayer: JSONObject? = null
            var conflictPlayer: JSONObject? = null
            if (currentPlayerData != null) {
                // "player_id" must be a boxed Long. A missing key or an Int value throws inside
                // this try and is reported as AuthV4JsonException; a map whose id matches neither
                // player is ignored.
                val tempPlayerId: Long = currentPlayerData["player_id"] as Long

                if (localPlayerInfo.getPlayerId() == tempPlayerId) {
                    currentPlayer = Android.mapToJSON(currentPlayerData) as JSONObject
                } else if (localRecentConflictPlayerInfo.getPlayerId() == tempPlayerId) {
                    conflictPlayer = Android.mapToJSON(currentPlayerData) as JSONObject
                }
            }

            if (conflictPlayerData != null) {
                val tempPlayerId: Long = conflictPlayerData["player_id"] as Long
                // Checked after the first map, so two maps carrying the same id leave the second
                // as the chosen JSON for that side.
                if (localPlayerInfo.getPlayerId() == tempPlayerId) {
                    currentPlayer = Android.mapToJSON(conflictPlayerData) as JSONObject
                } else if (localRecentConflictPlayerInfo.getPlayerId() == tempPlayerId) {
                    conflictPlayer = Android.mapToJSON(conflictPlayerData) as JSONObject
                }
            }

            put(data, HiveKeys.KEY_appid, ConfigurationImpl.appId)
            put(data, HiveKeys.KEY_did, did)
            put(data, HiveKeys.KEY_sdk_version, Const.HIVE_SDK_VERSION)
            put(data, HiveKeys.KEY_os_version, Android.OSVersion)
            put(data, HiveKeys.KEY_os_api_level, Android.OSVersionCode.toString())
            put(data, HiveKeys.KEY_os, Platform.getPlatform())
            put(data, HiveKeys.KEY_device_model, Android.deviceModel)
            put(data, HiveKeys.KEY_country, Android.country)
            put(
                data,
                HiveKeys.KEY_game_language,
                ConfigurationImpl.getHiveLanguage()
            )

            // Both sides give "bs", only current gives "bind" and only conflict gives "switch".
            // Current id 100 and conflict id 200 with matching maps give "bs" and data [current,
            // conflict].
            if (currentPlayer != null && conflictPlayer != null) {
                put(data, HiveKeys.KEY_view_id, "bs")
            } else if (currentPlayer != null && conflictPlayer == null) {
                put(data, HiveKeys.KEY_view_id, "bind")
            } else if (currentPlayer == null && conflictPlayer != null) {
                put(data, HiveKeys.KEY_view_id, "switch")
            } else {
                throw java.lang.Exception("currentPlayerData and conflictPlayerData are invaild.")
            }

            val playerList: JSONArray = JSONArray()
            if (currentPlayer != null) {
                playerList.put(currentPlayer)
            }
            if (conflictPlayer != null) {
                playerList.put(conflictPlayer)
            }
            put(data, HiveKeys.KEY_data, playerList)

        } catch (e: java.lang.Exception) {
            if (Configuration.useLog) {
                e.printStackTrace()
            }

            val message = "[selectLogin] invalid post data: $e"
            LoggerImpl.w(TAG, message)

            val resultAPI = ResultAPI(
                ResultAPI.INVALID_PARAM,
                Code.AuthV4JsonException, message
            )

            onSignInFinish(resultAPI, null, fApiName, listener)
            return
        }

        val response: String = data.toString()

        // The conflicting provider type goes along with the payload, so the selection lifecycle
        // knows which provider the choice refers to.
        HiveUiActivity.launch(
            HiveActivity.recentActivity,
            ConflictSelectionLifecycle(response, providerType, fApiName, listener)
        )
    }
    // endregion

    // region WEBVIEW - PROFILE
    /**
     * 특정 플레이어 아이디에 대하여 프로파일 WebView를 호출한다.
     *
     * @param playerId
     * @param listener
     */
    fun showProfile(playerId: Long, listener: AuthV4.AuthV4ShowProfileListener?) {
        // Opens the profile web view for a positive player id. It needs setup and a signed-in
        // player but does not check the busy flag. When the player has a HIVE provider but no
        // stored HIVE_SESSION, a session is fetched first and ProfileResultHandler continues to
        // internalShowProfile.
        val fApiName: String = LoggerImpl.getCallMethodName(2)
        val localPlayerInfo: AuthV4.PlayerInfo? = playerInfo

        if (listener == null) {
            LoggerImpl.e(TAG, "[showProfile] AuthV4SignInListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[showProfile] Need AuthV4 setup first")

            val resultAPI = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                Code.AuthV4NotInitialized, "[showProfile] Need AuthV4 setup first"
            )

            mainLooperHandler.post(showProfileNotSetup(fApiName, resultAPI, listener))
            return
        }

        // A zero or negative id is rejected before any player or session lookup.
        if (playerId <= 0) {
            val message = "[showProfile] invalid player id - $playerId"
            LoggerImpl.w(TAG, message)

            val resultAPI = ResultAPI(
                ResultAPI.INVALID_PARAM,
                Code.AuthV4InvalidParamPlayerID, message
            )

            mainLooperHandler.post(showProfileInvalidId(fApiName, resultAPI, listener))
            return
        }

        if (localPlayerInfo != null) {
            val providerInfo: AuthV4.ProviderInfo? =
                localPlayerInfo.getProviderInfoData().get(AuthV4.ProviderType.HIVE)
            val session: String? = Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION)

            // hive 연결 O. session X
            if (providerInfo != null && (session == null || session.isBlank())) {
                AuthV4Network.Membership.getSession(
                    localPlayerInfo,
                    ProfileResultHandler(
                        fApiName,
                        listener,
                        localPlayerInfo,
                        playerId
                    )
                )
            } else {
                internalShowProfile(
                    fApiName,
                    HiveActivity.recentActivity,
                    localPlayerInfo,
                    playerId,
                    listener
                )
            }
        } else {
            mainLooperHandler.post(showProfileNoPlayer(fApiName, listener))
        }
    }

    internal fun internalShowProfile(
        fApiName: String,
        activity: Activity,
        playerInfo: AuthV4.PlayerInfo,
        targetPlayerId: Long,
        listener: AuthV4.AuthV4ShowProfileListener
    ) {
        // Builds the profile payload from the given player: its id and token, its HIVE user id or
        // null when not connected, and the stored HIVE_SESSION, which may also be null. is_ingame
        // is fixed to "Y".
        val did: String? = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val providerInfo: AuthV4.ProviderInfo? =
            playerInfo.getProviderInfoData().get(AuthV4.ProviderType.HIVE)

        var providerUserId: String? = null
        if (providerInfo != null) {
            providerUserId = providerInfo.getProviderUserId()
        }

        val session: String? = Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION)

        val data: JSONObject = JSONObject()

        try {
            put(data, HiveKeys.KEY_appid, ConfigurationImpl.appId)
            put(data, HiveKeys.KEY_did, did)
            put(data, HiveKeys.KEY_sdk_version, Const.HIVE_SDK_VERSION)
            put(data, HiveKeys.KEY_os_version, Android.OSVersion)
            put(data, HiveKeys.KEY_os_api_level, Android.OSVersionCode.toString())
            put(data, HiveKeys.KEY_os, Platform.getPlatform())
            put(data, HiveKeys.KEY_device_model, Android.deviceModel)
            put(data, HiveKeys.KEY_country, Android.country)
            put(
                data,
                HiveKeys.KEY_game_language,
                ConfigurationImpl.getHiveLanguage()
            )
            put(data, HiveKeys.KEY_player_id, playerInfo.getPlayerId())
            put(data, HiveKeys.KEY_authorization, playerInfo.getPlayerToken())
            put(data, HiveKeys.KEY_user_id, providerUserId)
            put(data, HiveKeys.KEY_session_key, session)
            put(data, HiveKeys.KEY_is_ingame, "Y")
        } catch (e: java.lang.Exception) {
            val message = "[showProfile] invalid post data. $e"
            LoggerImpl.w(TAG, message)
            val resultAPI = ResultAPI(
                ResultAPI.INVALID_PARAM,
                Code.AuthV4JsonException, message
            )
            mainLooperHandler.post(internalShowProfileError(fApiName, resultAPI, listener))
            return
        }

        val response: String = data.toString()

        // The extra asks HiveUiActivity not to clear the background behind the profile screen.
        var intentPop: Intent = Intent()
        intentPop.putExtra(HiveUiActivity.IS_HIVE_UI_NOT_CLEAR_BACKGROUND, true)


        HiveUiActivity.launch(
            HiveActivity.recentActivity, intentPop, ShowProfileLifecycle(
                targetPlayerId, response, playerInfo, fApiName, listener
            )
        )
    }
    // endregion

    /**
     * 회원 카페 접속
     * - 루 카페는 회원조회 API의 응답으로 받은 세션으로 접속 가능하기 때문에 세션요청부터 처리한다.
     *
     * @param listener
     */
    fun showCafe(listener: AuthV4.AuthV4ShowCafeListener?) {
        // Opens the member cafe page. It does not require a signed-in player: with no player the
        // HIVE entry is null and the page opens directly. It reads HIVE_MEMBER_SESSION, a
        // different key from the HIVE_SESSION used by showProfile and onSignInFinish.
        val fApiName: String = LoggerImpl.getCallMethodName(2)
        val localPlayerInfo: PlayerInfo? = playerInfo

        if (listener == null) {
            LoggerImpl.e(TAG, "[showCafe] AuthV4ShowCafeListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[showCafe] Need AuthV4 setup first.")

            val resultAPI = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                Code.AuthV4NotInitialized, "[showCafe] Need AuthV4 setup first."
            )

            mainLooperHandler.post(showCafeNotSetup(fApiName, resultAPI, listener))
            return
        }

        val providerInfo: ProviderInfo? =
            localPlayerInfo?.getProviderInfoData()?.get(AuthV4.ProviderType.HIVE)

        val session: String? = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)

        // hive 연결 O. session X
        if (providerInfo != null && (session == null || session.isBlank())) {
            AuthV4Network.Membership.getSession(
                localPlayerInfo,
                ShowCafeSessionCallback(fApiName, listener)
            )
        } else {
            internalShowCafe(fApiName, listener)
        }
    }

    internal fun internalShowCafe(fApiName: String, listener: AuthV4.AuthV4ShowCafeListener) {
        // A stored member session is registered as default HiveGraph data under PEPPERMINT before
        // the page opens; with no session the page opens without it.
        val cafeUrl: String = UrlManager.SocialWeb.getCafe()
        val memberSession: String? = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)
        if (memberSession != null) {
            HiveGraph.addDefaultData(SocialKeys.PEPPERMINT, memberSession)
        }

        val intent = Intent()
        intent.putExtra(HiveUiActivity.IS_HIVE_UI_NOT_CLEAR_BACKGROUND, true)

        HiveUiActivity.launch(
            HiveActivity.recentActivity,
            intent,
            ShowCafeLifecycle(cafeUrl, fApiName, listener)
        )
    }

    /**
     * 회원 1:1 문의
     * - 루 문의는 회원조회 API의 응답으로 받은 세션으로 접속 가능하기 때문에 세션요청부터 처리한다.
     *
     * @param listener
     */
    fun showInquiry(listener: AuthV4.AuthV4ShowInquiryListener?) {
        // Same flow as showCafe, for the inquiry page: a session is fetched first only when a HIVE
        // provider is connected and the member session is blank, and InquiryResultHandler
        // continues from there.
        val fApiName: String = LoggerImpl.getCallMethodName(2)
        val localPlayerInfo: PlayerInfo? = playerInfo

        if (listener == null) {
            LoggerImpl.e(TAG, "[showInquiry] AuthV4ShowInquiryListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[showInquiry] Need AuthV4 setup first.")

            val resultAPI = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                Code.AuthV4NotInitialized, "[showInquiry] Need AuthV4 setup first."
            )

            mainLooperHandler.post(showInquiryNotSetup(fApiName, resultAPI, listener))
            return
        }

        val providerInfo: ProviderInfo? =
            localPlayerInfo?.getProviderInfoData()?.get(AuthV4.ProviderType.HIVE)

        val session: String? = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)

        // hive 연결 O. session X
        if (providerInfo != null && (session == null || session.isBlank())) {
            AuthV4Network.Membership.getSession(
                localPlayerInfo,
                InquiryResultHandler(fApiName, listener)
            )
        } else {
            internalShowInquiry(fApiName, listener)
        }
    }

    internal fun internalShowInquiry(fApiName: String, listener: AuthV4.AuthV4ShowInquiryListener) {
        // Same steps as internalShowCafe, with the inquiry URL and lifecycle.
        val inquiryUrl: String = UrlManager.SocialWeb.getInquiry()
        val memberSession: String? = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)
        if (memberSession != null) {
            HiveGraph.addDefaultData(SocialKeys.PEPPERMINT, memberSession)
        }

        val intent = Intent()
        intent.putExtra(HiveUiActivity.IS_HIVE_UI_NOT_CLEAR_BACKGROUND, true)

        HiveUiActivity.launch(
            HiveActivity.recentActivity,
            intent,
            ShowInquiryLifecycle(inquiryUrl, fApiName, listener)
        )
    }

    /**
     * 넷갠 챗봇 문의
     * - 넷갠 문의는 회원조회 API의 응답으로 받은 세션으로 접속 가능하기 때문에 세션요청부터 처리한다.
     *
     * @param listener
     */
    fun showChatbotInquiry(
        additionalInfo: String, listener: AuthV4.AuthV4ShowChatbotInquiryListener?
    ) {
        // Same flow as showCafe for the chatbot inquiry. additionalInfo is carried through the
        // session callback unchanged, so it reaches the page whichever path is taken.
        val fApiName: String = LoggerImpl.getCallMethodName(2)
        val localPlayerInfo: PlayerInfo? = playerInfo

        if (listener == null) {
            LoggerImpl.e(TAG, "[showChatbotInquiry] AuthV4ShowChatbotInquiryListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[showChatbotInquiry] Need AuthV4 setup first.")

            val resultAPI = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                Code.AuthV4NotInitialized, "[showChatbotInquiry] Need AuthV4 setup first."
            )

            mainLooperHandler.post(showChatbotInquiryNotSetup(fApiName, resultAPI, listener))
            return
        }

        val providerInfo: ProviderInfo? =
            localPlayerInfo?.getProviderInfoData()?.get(AuthV4.ProviderType.HIVE)

        val session: String? = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)

        // hive 연결 O. session X
        if (providerInfo != null && (session == null || session.isBlank())) {
            AuthV4Network.Membership.getSession(
                localPlayerInfo,
                ShowChatbotInquirySessionCallback(fApiName, listener, additionalInfo)
            )
        } else {
            internalShowChatbotInquiry(fApiName, additionalInfo, listener)
        }
    }

    internal fun internalShowChatbotInquiry(
        fApiName: String, additionalInfo: String, listener: AuthV4.AuthV4ShowChatbotInquiryListener
    ) {
        // Uses the customer-center inquiry URL rather than the social-web one, and registers the
        // member session in the same way as the cafe page.
        val chatbotInquiryUrl: String = UrlManager.CustomerCenter.getInquiry()
        val memberSession: String? = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)
        if (memberSession != null) {
            HiveGraph.addDefaultData(SocialKeys.PEPPERMINT, memberSession)
        }

        val intent = Intent()
        intent.putExtra(HiveUiActivity.IS_HIVE_UI_NOT_CLEAR_BACKGROUND, true)

        HiveUiActivity.launch(
            HiveActivity.recentActivity, intent, ShowChatbotInquiryLifecycle(
                chatbotInquiryUrl, additionalInfo, fApiName, listener
            )
        )
    }

    /**
     * 약관 호출
     *
     * @param listener
     */
    fun showTerms(listener: AuthV4.AuthV4ShowTermsListener?) {
        // Shows the terms screen using the stored AGREEMENT_REVIEW_URL, which may be null. Only
        // isInProgressTerms guards it, and that rejection is delivered right away on the caller's
        // thread instead of being posted.
        val fApiName: String = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(TAG, "[showTerms] AuthV4ShowTermsListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[showTerms] Need AuthV4 setup first.")

            val resultAPI = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                Code.AuthV4NotInitialized, "[showTerms] Need AuthV4 setup first."
            )

            mainLooperHandler.post(showTermsNotSetup(fApiName, resultAPI, listener))
            return
        }

        if (isInProgressTerms) {
            LoggerImpl.w(TAG, "[showTerms] is in progress.")
            listener.onAuthV4ShowTerms(
                ResultAPI(
                    ResultAPI.IN_PROGRESS, Code.AuthV4InProgress,
                    "[showTerms] is in progress."
                )
            )
            return
        }

        isInProgressTerms = true

        val reviewUrl: String? = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_REVIEW_URL)
        LoggerImpl.d(TAG, "[showTerms] reviewUrl: $reviewUrl")

        HiveUiActivity.launch(
            HiveActivity.recentActivity,
            TermsLifecycle(reviewUrl, fApiName, listener)
        )
    }

    /**
     * Opens the adult confirmation screen. It needs setup, no sign operation in progress and a
     * signed-in player; each rejection is posted to the main thread through its own runnable.
     */
    fun showAdultConfirm(listener: AuthV4.AuthV4AdultConfirmListener?) {
        val fApiName: String = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(TAG, "[showAdultConfirm] AuthV4AdultConfirmListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[showAdultConfirm] need setup first")

            val resultAPI = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                Code.AuthV4NotInitialized,
                "[showAdultConfirm] need setup first"
            )

            mainLooperHandler.post(showAdultConfirmNotSetup(fApiName, resultAPI, listener))
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(TAG, "[selectConflict] Sign is already in progress.")

            val resultAPI = ResultAPI(
                ResultAPI.IN_PROGRESS, Code.AuthV4InProgress,
                "[selectConflict] Sign is already in progress."
            )

            mainLooperHandler.post(showAdultConfirmInProgress(fApiName, resultAPI, listener))
            return
        }

        if (playerInfo == null) {
            LoggerImpl.w(TAG, "[selectConflict] Need sign in first.")

            val resultAPI = ResultAPI(
                ResultAPI.INVALID_SESSION,
                Code.AuthV4NeedSignIn, "[selectConflict] Need sign in first."
            )

            mainLooperHandler.post(showAdultConfirmNoSignIn(fApiName, resultAPI, listener))
            return
        }

        val intent = Intent()
        intent.putExtra(HiveUiActivity.IS_HIVE_UI_NOT_CLEAR_BACKGROUND, true)


        HiveUiActivity.launch(
            HiveActivity.recentActivity,
            intent,
            AdultConfirmLifecycle(fApiName, listener)
        )
    }

    /**
     * Logs in with the given provider only to report that provider's info to the listener. It
     * needs setup but neither a signed-in player nor a free busy flag.
     */
    fun checkProvider(providerType: AuthV4.ProviderType?, listener: AuthV4.AuthV4CheckProviderListener?) {
        val fApiName: String = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(TAG, "[checkProvider] AuthV4CheckProviderListener is null.")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[checkProvider] Need AuthV4 setup first.")

            val resultAPI = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                Code.AuthV4NotInitialized, "[checkProvider] Need AuthV4 setup first."
            )

            onCheckProviderFinish(resultAPI, null, fApiName, listener)
            return
        }

        if (providerType == null) {
            LoggerImpl.w(TAG, "[checkProvider] ProviderType is null.")

            val resultAPI = ResultAPI(
                ResultAPI.INVALID_PARAM,
                Code.AuthV4InvalidProviderType, "[checkProvider] ProviderType is null."
            )

            onCheckProviderFinish(resultAPI, null, fApiName, listener)
            return
        }

        val provider: AuthV4ProviderAdapter? =
            AuthV4ProviderAdapter.getInstance(providerType)
        if (provider == null) {
            val message =
                "[checkProvider] this provider type is invalid. : $providerType"
            LoggerImpl.w(TAG, message)

            val resultAPI = ResultAPI(
                ResultAPI.INVALID_PARAM,
                Code.AuthV4NotSupportedProviderType, message
            )

            onCheckProviderFinish(resultAPI, null, fApiName, listener)
            return
        }

        provider.login(checkProviderCallback(provider, fApiName, listener))
    }

    /**
     * Queries maintenance status; isShow goes to MaintenanceResultHandler with the listener.
     */
    fun checkMaintenance(isShow: Boolean, listener: AuthV4.AuthV4MaintenanceListener?) {
        val fApiName: String = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(TAG, "[checkMaintenance] AuthV4MaintenanceListener is null.")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[checkMaintenance] Need AuthV4 setup first.")

            val resultAPI = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                Code.AuthV4NotInitialized, "[checkMaintenance] Need AuthV4 setup first."
            )

            mainLooperHandler.post(checkMaintenanceNotSetup(fApiName, resultAPI, listener))
            return
        }

        AuthV4Network.Provision.getMaintenance(
            MaintenanceResultHandler(isShow, fApiName, listener)
        )
    }

    /**
     * Checks the signed-in player against the blacklist; with no player, only the message is
     * posted to checkBlacklistNoSignIn.
     */
    fun checkBlacklist(isShow: Boolean, listener: AuthV4.AuthV4MaintenanceListener?) {
        val fApiName: String = LoggerImpl.getCallMethodName(2)
        val localPlayerInfo: PlayerInfo? = playerInfo

        if (listener == null) {
            LoggerImpl.e(TAG, "[checkBlacklist] AuthV4SignInListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[checkBlacklist] Need AuthV4 setup first")

            val resultAPI = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                Code.AuthV4NotInitialized, "[checkBlacklist] Need AuthV4 setup first"
            )

            mainLooperHandler.post(checkBlacklistNotSetup(fApiName, resultAPI, listener))
            return
        }

        if (localPlayerInfo == null) {
            LoggerImpl.w(TAG, "[checkBlacklist] Need AuthV4 signIn first")
            mainLooperHandler.post(
                checkBlacklistNoSignIn(
                    "[checkBlacklist] Need AuthV4 signIn first",
                    fApiName,
                    listener
                )
            )
            return
        }
        AuthV4Network.blacklist(
            playerInfo,
            BlacklistResultHandler(listener, isShow, fApiName)
        )
    }

    /**
     * Requests the "GDPR" policy for the player; GdprPolicyHandler is given the callback.
     */
    internal fun checkGDPRAgreement(playerInfo: AuthV4.PlayerInfo, callback: (() -> Unit)) {
        AuthV4Network.getPolicy(
            playerInfo, "GDPR", GdprPolicyHandler(callback)
        )
    }

    // endregion

    fun setProviderChangedListener(listener: AuthV4.AuthV4CheckProviderListener?) {
        // A null listener is refused, so this cannot clear a listener that is already set.
        if (listener == null) {
            LoggerImpl.e(TAG, "[setProviderChangedListener] AuthV4SignInListener is null")
            return
        }

        checkProviderListener = listener
    }

    fun reset() {
        // Reset is a normal sign-out, so it is refused the same way before setup or while a sign
        // operation is busy.
        signOut(ResetSignOutListener())
    }

    internal fun memoryReset() {
        // Clears in-memory session state only: the stored player is left in place, and setting
        // playerInfo to null pushes an empty account to HiveLifecycle.
        isAutoSignIn = false
        isInProgressSign = false
        playerInfo = null
        recentConflictPlayerInfo = null
    }

    fun getProviderFriendsList(providerType: AuthV4.ProviderType, listener: AuthV4.AuthV4ProviderFriendsListener?) {
        // The adapter and the holder are prepared before the listener check. The holder starts as
        // an empty list, and the same holder object is handed to both the result listener and the
        // worker.
        val fApiName: String = LoggerImpl.getCallMethodName(2)
        val localPlayerInfo: PlayerInfo? = playerInfo
        val provider: AuthV4ProviderAdapter? =
            AuthV4ProviderAdapter.getInstance(providerType)
        // One holder shared by the friends callback (which fills it) and the worker thread.
        val friendsData = kotlin.jvm.internal.Ref.ObjectRef<ArrayList<String>>().apply { element = ArrayList() }

        if (listener == null) {
            LoggerImpl.e(TAG, "[getProviderFriendsList] AuthV4ProfileProviderFriendsListener is null.")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[getProviderFriendsList] Need AuthV4 setup first.")

            val resultAPI = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                Code.AuthV4NotInitialized, "[getProviderFriendsList] Need AuthV4 setup first."
            )

            mainLooperHandler.post(
                getProviderFriendsListNotSetup(
                    fApiName,
                    resultAPI,
                    listener,
                    providerType
                )
            )
            return
        }

        if (provider == null) {
            LoggerImpl.w(TAG, "[getProviderFriendsList] invalid ProviderType.")

            val resultAPI = ResultAPI(
                ResultAPI.INVALID_PARAM,
                Code.AuthV4InvalidProviderType, "[getProviderFriendsList] invalid ProviderType."
            )

            mainLooperHandler.post(
                getProviderFriendsListInvalid(
                    fApiName,
                    resultAPI,
                    listener,
                    providerType
                )
            )
            return
        }

        if (localPlayerInfo == null) {
            LoggerImpl.w(TAG, "[getProviderFriendsList] Need sign in first.")

            val resultAPI = ResultAPI(
                ResultAPI.INVALID_SESSION,
                Code.AuthV4NeedSignIn, "[getProviderFriendsList] Need sign in first."
            )

            mainLooperHandler.post(
                getProviderFriendsListNoSignIn(
                    fApiName,
                    resultAPI,
                    listener,
                    providerType
                )
            )
            return
        }

        // A one-count latch is shared by the friends result listener and the worker runnable; a
        // single countDown releases every await on it.
        val countDownLatch: CountDownLatch = CountDownLatch(1)
        when (providerType) {
            // Only FACEBOOK and VK are served. The provider request and the worker thread are both
            // started here, so the calling thread never waits.
            AuthV4.ProviderType.FACEBOOK, AuthV4.ProviderType.VK -> {
                provider.getFriends(
                    ProviderFriendsResultListener(
                        friendsData,
                        listener,
                        providerType,
                        countDownLatch
                    )
                )
                Thread(
                    ProviderFriendsRunnable(
                        countDownLatch,
                        friendsData,
                        localPlayerInfo,
                        providerType,
                        fApiName,
                        listener
                    )
                ).start()
            }
            else -> {
                LoggerImpl.w(TAG, "[getProviderFriendsList] try Other provider : Fail.")

                val resultAPI = ResultAPI(
                    ResultAPI.NOT_SUPPORTED,
                    Code.AuthV4NotSupportedProviderType,
                    "[getProviderFriendsList] try Other provider : Fail."
                )

                // Unsupported types are answered directly on the caller's thread with a null
                // friends list.
                listener.onGetProviderFriendsList(resultAPI, providerType, null)
            }
        }
    }

    internal fun uploadProfile(
        playerInfo: AuthV4.PlayerInfo,
        provider: AuthV4ProviderAdapter,
        callback: (ResultAPI) -> Unit
    ) {
        // UploadProfileListener receives the provider's profile together with the player and the
        // callback.
        provider.getProfile(UploadProfileListener(provider, playerInfo, callback))
    }

    /**
     * Parcelable agreement record that carries the filtered list into the agreement UI and back to
     * onAgreementResult. Parcel order must be the same in writeToParcel and readFromParcel: did,
     * country, show, view mode, type, url, groupCode, version, reviewUrl, scheme. A new field has
     * to be added to both at the same position.
     */
    class Agreement : DataModel, Parcelable {
        var did: String? = null
        var country: String? = null
        var show: Boolean = false
        var VIEWMODE: ViewMode? = null
        var type: String? = null
        var url: String? = null
        var groupCode: String? = null
        var version: Int = 0
        var reviewUrl: String? = null
        var scheme: String? = null

        /**
         * The primary constructor takes a non-null mode; only a parcel read can leave VIEWMODE
         * null.
         */
        constructor(
            did: String?,
            country: String?,
            show: Boolean,
            mode: ViewMode,
            type: String?,
            url: String?,
            groupCode: String?,
            version: Int,
            reviewUrl: String?,
            scheme: String?
        ) {
            this.did = did
            this.country = country
            this.show = show
            this.VIEWMODE = mode
            this.type = type
            this.url = url
            this.groupCode = groupCode
            this.version = version
            this.reviewUrl = reviewUrl
            this.scheme = scheme
        }

        /**
         * Used by CREATOR; all state comes from readFromParcel in write order.
         */
        constructor(source: Parcel) {
            readFromParcel(source)
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(did)
            dest.writeString(country)
            dest.writeInt(if (show) 1 else 0)
            // A null mode is written as a null string; on read, getViewMode(null) looks up null
            // and gets null back.
            dest.writeString(if (VIEWMODE != null) VIEWMODE!!.value else null)
            dest.writeString(type)
            dest.writeString(url)
            dest.writeString(groupCode)
            dest.writeInt(version)
            dest.writeString(reviewUrl)
            dest.writeString(scheme)
        }

        private fun readFromParcel(source: Parcel) {
            did = source.readString()
            country = source.readString()
            // show travels as an int: 1 means true, and any other value reads back as false.
            show = source.readInt() == 1
            VIEWMODE = ViewMode.getViewMode(source.readString())
            type = source.readString()
            url = source.readString()
            groupCode = source.readString()
            version = source.readInt()
            reviewUrl = source.readString()
            scheme = source.readString()
        }

        override fun toString(): String {
            return "Agreement : \n" +
                    "  did: " + did + "\n" +
                    "  country: " + country + "\n" +
                    "  show: " + show + "\n" +
                    "  VIEWMODE: " + VIEWMODE + "\n" +
                    "  type: " + type + "\n" +
                    "  url: " + url + "\n" +
                    "  groupCode: " + groupCode + "\n" +
                    "  version: " + version + "\n" +
                    "  reviewUrl: " + reviewUrl + "\n" +
                    "  scheme: " + scheme + "\n"
        }

        /**
         * Wire values are "require" and "option"; getViewMode returns null for any other string,
         * and processAgreement then falls back to OPTION.
         */
        enum class ViewMode(val value: String) {
            REQUIRE("require"), OPTION("option");

            companion object {
                private val map: HashMap<String?, ViewMode> = HashMap()

                fun getViewMode(key: String?): ViewMode? {
                    return map[key]
                }

                /**
                 * The lookup map is filled from values() when the companion is first used, so it
                 * always holds every constant.
                 */
                init {
                    for (viewMode in values()) {
                        map.put(viewMode.value, viewMode)
                    }
                }
            }
        }

        /**
         * Standard Parcelable creator; newArray yields a null-filled array of the requested size.
         */
        companion object CREATOR : Parcelable.Creator<Agreement> {
            override fun createFromParcel(parcel: Parcel): Agreement = Agreement(parcel)

            override fun newArray(size: Int): Array<Agreement?> = arrayOfNulls(size)
        }
    }

    /**
     * Adds overridable uidSession and vidType, which getAccountV4 fills for the v1 and v4
     * branches.
     */
    class AccountV4 : Auth.Account() {
        override var uidSession: String? = null
        override var vidType: String? = null
    }

    /**
     * Final setup step. On success it applies the auto-sign-in flag, starts promotion and push,
     * and sets analytics consent. Success or failure, the result is posted to the setup listener.
     */
    private fun onSetupFinish(
        resultAPI: ResultAPI, isAutoSignIn: Boolean, did: String?, providerTypeList: ArrayList<AuthV4.ProviderType>?, cachedPlayerInfo: AuthV4.PlayerInfo?
    ) {
        LoggerImpl.i(
            TAG, "[Setup 12. onSetupFinish] - \n" +
                    "isAutoSignIn: " + isAutoSignIn + "\n" +
                    "did: " + did + "\n" +
                    "providerList: " + providerTypeList?.toString()
        )

        if (resultAPI.isSuccess) {
            this@AuthV4Impl.isAutoSignIn = isAutoSignIn

            PromotionImpl.initialize()

            // Push starts only when getAgeGateU13 for the device-token id is false. The snapshot's
            // vid comes from the stored player because playerInfo may still be null during setup;
            // a stored id of 0 becomes "0" here, unlike getAccountV4, which maps it to null.
            if (!ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
                val accountV4: AccountV4 = getAccountV4()
                if (cachedPlayerInfo != null) {
                    accountV4.vid = cachedPlayerInfo.getPlayerId().toString()
                }
                accountV4.vidType = "v4"
                accountV4.did = did
                PushImpl.initialize(null, accountV4)
            }

            // With the under-13 gate on, only AnalyticsImpl is told. Otherwise both Facebook SDK
            // switches are turned on when off, and this code never turns them off.
            if (ConfigurationImpl.ageGateU13) {
                AnalyticsImpl.setAgeGateU13()
            } else {
                if (!FacebookSdk.getAutoLogAppEventsEnabled()) {
                    FacebookSdk.setAutoLogAppEventsEnabled(true)
                }
                if (!FacebookSdk.getAdvertiserIDCollectionEnabled()) {
                    FacebookSdk.setAdvertiserIDCollectionEnabled(true)
                }
            }
        }

        mainLooperHandler.post(onSetupFinishRunnable(resultAPI, isAutoSignIn, did, providerTypeList))
    }

    private fun onSetupFail(resultApi: ResultAPI) {
        // Only the four *_DoExit maintenance codes reset memory; cancels, agreement failures and
        // maintenance DONE keep state before the failure is posted.
        when (resultApi.code) {
            Code.AuthV4MaintenanceTimeover_DoExit,
            Code.AuthV4MaintenanceActionOpenURL_DoExit,
            Code.AuthV4MaintenanceActionExit_DoExit,
            Code.AuthV4MaintenanceActionDefault_DoExit -> memoryReset()
            else -> {}
        }

        mainLooperHandler.post(onSetupFailRunnable(resultApi))
    }

    internal fun onSignInFinish(result: ResultAPI, playerInfo: PlayerInfo?, fApiName: String, listener: AuthV4.AuthV4SignInListener?) {
        // The full player goes to one log method and only the player id to the other.
        LoggerImpl.iL(TAG, "onSignInFinish - \n" + "result: " + result + "\n" + "playerInfo: " + playerInfo)
        LoggerImpl.iR(TAG, "onSignInFinish - \n" + "result: " + result + "\n" + "playerInfo: " + playerInfo?.getPlayerId())

        // Cleared before anything else, so the signOut call below passes its busy check.
        isInProgressSign = false

        // On success the caller's listener is not posted here: it travels inside
        // SignInProfileListener and is answered after the profile lookup. A session request starts
        // first when HIVE is connected with no stored session.
        if (result.isSuccess && playerInfo != null) {
            isAutoSignIn = true

            // 7. 로그인이 성공했다면
            // set/info 셋팅
            AuthV4Network.Provision.addSetInfo(
                playerInfo, true, SignInFinishHandler(playerInfo)
            )

            // 8-A. 회원 session 요청 & 응답 후 저장
            val providerInfo: AuthV4.ProviderInfo? =
                playerInfo.getProviderInfoData().get(AuthV4.ProviderType.HIVE)
            val session: String? = Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION)

            // hive 연결 O. session X
            if (providerInfo != null && (session == null || session.isBlank())) {
                AuthV4Network.Membership.getSession(
                    playerInfo,
                    SignInSessionCallback(fApiName, listener)
                )
            }

            // 8-B. 프로파일 확인
            val playerIdList: ArrayList<Long> = ArrayList()
            playerIdList.add(playerInfo.getPlayerId())
            getProfile(
                playerIdList,
                SignInProfileListener(playerInfo, fApiName, result, listener)
            )
        } else {
            // A needs-sign-in failure signs the user out and then reports the original result
            // through the sign-out callback; other failures, and a success with no player, are
            // posted as they are.
            if (result.code == Code.AuthV4NeedSignIn) {
                signOut(onSignInFinishSignOutCallback(fApiName, listener, playerInfo, result))
            } else {
                mainLooperHandler.post(
                    onSignInFinishRunnable(
                        fApiName,
                        result,
                        listener,
                        playerInfo
                    )
                )
            }
        }
    }

    internal fun onSignOutFinish(result: ResultAPI, fApiName: String, listener: AuthV4.AuthV4SignOutListener?) {
        LoggerImpl.i(TAG, "onSignOutFinish - \n" + "result: " + result)

        // On a successful sign-out, push, promotion, the analytics user id and the concurrent-user
        // log are reset, and HiveLifecycle is told; the listener result is posted in every case.
        if (result.isSuccess) {
            isAutoSignIn = false

            PushImpl.onLogout()

            PromotionImpl.setLoggedIn(false)

            AnalyticsImpl.setCustomUserId(null)

            AnalyticsImpl.deactivateConcurrentUserLog()

            HiveLifecycle.onSignOut()
        }

        mainLooperHandler.post(onSignOutFinishRunnable(fApiName, result, listener))
    }

    internal fun onConnectFinish(result: ResultAPI, conflictPlayer: PlayerInfo?, fApiName: String, listener: AuthV4.AuthV4ConnectListener?) {
        LoggerImpl.iL(TAG, "onConnectFinish - \n" + "result: " + result + "\n" + "conflictPlayer: " + conflictPlayer)
        LoggerImpl.iR(TAG, "onConnectFinish - \n" + "result: " + result + "\n" + "conflictPlayer: " + conflictPlayer?.getPlayerId())

        // The in-memory player is read after the server call, so a success whose player was
        // cleared meanwhile is posted directly, without the profile refresh.
        val cachedPlayerInfo: AuthV4.PlayerInfo? = playerInfo

        if (result.isSuccess && cachedPlayerInfo != null) {
            // 2-1. 프로파일 확인
            val playerIdList: ArrayList<Long> = ArrayList()
            playerIdList.add(cachedPlayerInfo.getPlayerId())
            getProfile(
                playerIdList,
                ConnectFinishProfileListener(
                    cachedPlayerInfo,
                    fApiName,
                    listener,
                    conflictPlayer
                )
            )
        } else {
            mainLooperHandler.post(
                onConnectFinishRunnable(
                    fApiName,
                    result,
                    listener,
                    conflictPlayer
                )
            )
        }
    }

    internal fun onDisconnectFinish(result: ResultAPI, fApiName: String, listener: AuthV4.AuthV4DisconnectListener?) {
        LoggerImpl.i(TAG, "onDisconnectFinish - \n" + "result: " + result)

        // No state changes here; the result is only posted.
        mainLooperHandler.post(onDisconnectFinishRunnable(fApiName, result, listener))
    }

    internal fun onCheckProviderFinish(
        result: ResultAPI,
        providerInfo: ProviderInfo?, fApiName: String,
        listener: AuthV4.AuthV4CheckProviderListener?
    ) {
        LoggerImpl.i(TAG, "onConnectFinish - \n" + "result: " + result + "\n" + "providerInfo: " + providerInfo)
        // Posts the provider check result; providerInfo is null on every failure path of
        // checkProvider.
        mainLooperHandler.post(onCheckProviderFinishRunnable(fApiName, result, listener, providerInfo))
    }

    fun setRecentConflictPlayerInfo(playerInfo: AuthV4.PlayerInfo) {
        // Stores the colliding player for the conflict APIs; a later call replaces it.
        recentConflictPlayerInfo = playerInfo
    }

    fun setFacebookPermission(permission: List<String>?) {
        // A null list leaves the Facebook permissions unchanged.
        if (permission != null) {
            val instance: SocialFacebookImpl = SocialFacebookImpl.getInstance()
            instance.setPermissions(permission)
        }
    }

    fun onSetupCanceled() {
        // A cancelled setup uses the cancel-dialog code, which is not one of the *_DoExit codes,
        // so onSetupFail keeps memory state.
        onSetupFail(ResultAPI(ResultAPI.CANCELED, Code.AuthV4CancelDialog, ""))
    }

    fun onStart(activity: Activity) {
        // nop
    }

    fun onStop(activity: Activity) {
        // nop
    }

    /**
     * Maintenance info that also carries an HTML message and a dialog type. htmlMessage is not
     * passed to the parent and is kept only in this subclass.
     */
    class AuthV4MaintenanceInfoInternal(
        title: String,
        message: String,
        htmlMessage: String,
        button: String,
        action: AuthV4.AuthV4MaintenanceActionType,
        url: String, remainingTime: Int, startDate: String, endDate: String,
        customerButton: String, customerLink: String
    ) : AuthV4.AuthV4MaintenanceInfo(
        title,
        message,
        button,
        action,
        url,
        remainingTime,
        startDate,
        endDate,
        customerButton,
        customerLink
    ) {

        var htmlMessage: String  = ""

        /**
         * Property initializers and init blocks run in declaration order, so this DEFAULT is
         * applied first and then replaced with BLACKLIST by the init block below.
         */
        var dialogType: AuthV4MaintenanceDialogType  = AuthV4MaintenanceDialogType.DEFAULT

        /**
         * Numeric codes: UNDEFINED -1, DEFAULT 0, BLACKLIST 1.
         */
        enum class AuthV4MaintenanceDialogType(val value: Int) {
            UNDEFINED(-1),
            DEFAULT(0),
            BLACKLIST(1);

            /**
             * The code as text, for example "1" for BLACKLIST.
             */
            val stringValue: String
                get() = value.toString()

            companion object {

                /**
                 * 값에 해당하는 타입을 찾는다. 없으면 null.
                 */
                fun findValue(value: Int): AuthV4MaintenanceDialogType? {
                    // UNDEFINED is never returned: -1 yields null like any other unknown value.
                    return when (value) {
                        0 -> DEFAULT
                        1 -> BLACKLIST
                        else -> null
                    }
                }
            }
        }

        /**
         * Every instance leaves construction as BLACKLIST; only a later assignment to dialogType
         * changes that.
         */
        init {
            this.htmlMessage = htmlMessage
            dialogType = AuthV4MaintenanceDialogType.BLACKLIST
        }
    }
}
