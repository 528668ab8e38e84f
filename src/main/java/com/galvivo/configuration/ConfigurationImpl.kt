/*
 * Holds the SDK's process-wide settings in one singleton. Many properties keep no state here and
 * only forward to the hivecore Configuration, Logger, Android or AnalyticsImpl objects. On first
 * use, the init block fills a table of per-key flags and then loads the raw resource
 * "hive_config", which is read as XML into JSON, writing each value whose flag is still false.
 * Most public setters raise their key's flag, so a value the app set earlier, directly or through
 * parseArgConfigurationData, survives a later parse. getProvidersFromHiveConfig turns the parsed
 * properties into per-provider JSON once, and migrateSdkv1PropData copies values from older
 * property stores into Property a single time.
 */
package com.galvivo.configuration

import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils
import android.util.Log
import com.daldavel.module.activeuser.ActiveUserProperties
import com.daldavel.module.manager.ModuleDataProperties
import com.daldavel.module.push.PropertyUtil
import com.facebook.FacebookSdk
import com.prilerex.hivecore.Configuration.ZoneType
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.PropertyManager
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.auth.AuthImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.base.Resource
import com.galvivo.permission.PermissionImpl
import com.galvivo.push.PushKeys
import com.galvivo.social.SocialKeys
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

object ConfigurationImpl {
    /**
     * Per-key flags keyed by ConfigKeys.value, set to true once a public setter has written that
     * key. The parser applies a file value only where the entry equals false, so a key with no
     * entry (null) is never written by the parser either. Any new parsed key needs an entry in
     * resetTableForChangedValueByAPI.
     */
    private var mapChangedByAPI: MutableMap<String, Boolean> = mutableMapOf()
    /**
     * The "properties" object of the last parse that found one. It starts empty, so provider
     * lookups made before that parse see no "providers" or "trackers" from the file.
     */
    private var hiveConfigProperties = JSONObject()
    /**
     * Computed once, on first read, from whatever hiveConfigProperties and the provider getters
     * hold at that moment. Later parses or setter calls do not rebuild it.
     */
    private val hiveConfigProviders: JSONObject by lazy { getProvidersFromHiveConfig() }
    /**
     * Used only by setPeppermintInitAppId and getPeppermintInitAppId, and empty until set.
     */
    private var peppermintInitAppId: String = ""

    /**
     * Replaces the flag table with a fresh map in which every key the parser checks starts as
     * false, so the file values apply. In this file only init calls it, and it runs before the
     * first parse. TRACKER, SIGN_IN, CONNECT, ACHIEVEMENT and SYNC_ACCOUNT get no entry, and the
     * parser checks none of them.
     */
    private fun resetTableForChangedValueByAPI() {
        mapChangedByAPI = mutableMapOf()
        mapChangedByAPI[ConfigKeys.APP_ID.value] = false
        mapChangedByAPI[ConfigKeys.SERVER_ID.value] = false
        mapChangedByAPI[ConfigKeys.ZONE.value] = false
        mapChangedByAPI[ConfigKeys.USE_LOG.value] = false
        mapChangedByAPI[ConfigKeys.AGE_GATE_U13.value] = false
        mapChangedByAPI[ConfigKeys.GAME_LANGUAGE.value] = false
        mapChangedByAPI[ConfigKeys.PERMISSIONS.value] = false
        mapChangedByAPI[ConfigKeys.COMPANY.value] = false
        mapChangedByAPI[ConfigKeys.COMPANY_INDEX.value] = false
        mapChangedByAPI[ConfigKeys.HTTP_CONNECT_TIMEOUT.value] = false
        mapChangedByAPI[ConfigKeys.HTTP_READ_TIMEOUT.value] = false
        mapChangedByAPI[ConfigKeys.MAX_GAMELOG_SIZE.value] = false
        mapChangedByAPI[ConfigKeys.TRACKERS.value] = false
        mapChangedByAPI[ConfigKeys.QQAPP_ID.value] = false
        mapChangedByAPI[ConfigKeys.VKAPP_ID.value] = false
        mapChangedByAPI[ConfigKeys.WECHATAPP_ID.value] = false
        mapChangedByAPI[ConfigKeys.WECHATAPP_SECRET.value] = false
        mapChangedByAPI[ConfigKeys.WECHATPAYMENT_KEY.value] = false
        mapChangedByAPI[ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value] = false
        mapChangedByAPI[ConfigKeys.EXIT_EVENT_ENABLED.value] = false
        mapChangedByAPI[ConfigKeys.SYSTEM_UI.value] = false
        mapChangedByAPI[ConfigKeys.FACEBOOK_PERMISSIONS.value] = false
        mapChangedByAPI[ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value] = false
    }

    /**
     * Builds a new map on each call, keyed by the ConfigKeys strings. Booleans, both timeouts, the
     * log size and systemUI are turned into strings. companyIndex stays an Int and
     * hivePermissionViewOn a Boolean, while permissions, trackers and facebookPermissions are the
     * objects the properties hold, and facebookPermissions may be null. systemUI is read straight
     * from Android.systemUI, so a negative stored value appears here as it is, while the systemUI
     * getter reports it as 0.
     */
    fun toMap() : Map<String, Any?> {
        return mutableMapOf<String, Any?>().apply {
            this[ConfigKeys.APP_ID.value] = appId
            this[ConfigKeys.SERVER_ID.value] = _serverId
            this[ConfigKeys.ZONE.value] = _zone.name
            this[ConfigKeys.USE_LOG.value] = _useLog.toString()
            this[ConfigKeys.AGE_GATE_U13.value] = _ageGateU13.toString()
            this[ConfigKeys.GAME_LANGUAGE.value] = getHiveLanguage()
            this[ConfigKeys.PERMISSIONS.value] = permissions
            this[ConfigKeys.COMPANY.value] = _company
            this[ConfigKeys.COMPANY_INDEX.value] = _companyIndex
            this[ConfigKeys.HTTP_CONNECT_TIMEOUT.value] = _httpConnectTimeout.toString()
            this[ConfigKeys.HTTP_READ_TIMEOUT.value] = _httpReadTimeout.toString()
            this[ConfigKeys.MAX_GAMELOG_SIZE.value] = _maxGameLogSize.toString()
            this[ConfigKeys.TRACKERS.value] = trackers
            this[ConfigKeys.QQAPP_ID.value] = _qqAppId
            this[ConfigKeys.VKAPP_ID.value] = _vkAppId
            this[ConfigKeys.WECHATAPP_ID.value] = _wechatAppId
            this[ConfigKeys.WECHATAPP_SECRET.value] = _wechatAppSecret
            this[ConfigKeys.WECHATPAYMENT_KEY.value] = _wechatPaymentKey
            this[ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value] = _googleServerClientId
            this[ConfigKeys.SYSTEM_UI.value] = Android.systemUI.toString()
            this[ConfigKeys.EXIT_EVENT_ENABLED.value] = _exitEventEnabled.toString()
            this[ConfigKeys.FACEBOOK_PERMISSIONS.value] = facebookPermissions
            this[ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value] = _hivePermissionViewOn
        }
    }

    /**
     * Builds one "name = version" line per dependency, each ending in a newline, and recomputes
     * the text on every read. The Facebook line appears only if getSdkVersion returns non-null.
     * The Google Play line reads a manifest meta-data integer, which Bundle.getInt gives as 0 when
     * the key is absent, so that line is added only for a value above 0. Any lookup failure, such
     * as an unknown package, is swallowed so the remaining lines still append. The last two lines
     * are fixed texts.
     */
    val referenceSDKVersion: String
    get() {
        var referenceSdkVersion = ""

        FacebookSdk.getSdkVersion()?.let {
            referenceSdkVersion = referenceSdkVersion + "Facebook SDK = " + it + "\n"
        }
        try {
            val context = Configuration.context
            // A null context makes packageManager null, so the safe calls skip the Google Play
            // line without throwing.
            val packageManager = context?.packageManager
            val applicationInfo =
                packageManager?.getApplicationInfo(context!!.packageName, PackageManager.GET_META_DATA)
            val bundle = applicationInfo?.metaData
            bundle?.getInt("com.google.android.gms.version")?.let { googleServicePlayVersionCode ->
                if (googleServicePlayVersionCode > 0) {
                    referenceSdkVersion =
                        referenceSdkVersion + "Google Play Service SDK = " + googleServicePlayVersionCode + "\n"
                }
            }
        } catch (e: Exception) {
        }
        try {
            referenceSdkVersion = referenceSdkVersion + "Singular SDK = " + "9.2.5" + "\n"
        } catch (e: Exception) {
        }
        try {
            referenceSdkVersion = referenceSdkVersion + "Adjust SDK = " + "4.20.0" + "\n"
        } catch (e: Exception) {
        }

        return referenceSdkVersion
    }

    /**
     * Writes through _appId to the hivecore Configuration and raises the APP_ID flag, so any later
     * parse ignores the file's appId.
     */
    var appId: String
        get() = _appId
        set(appId) {
            _appId = appId

            mapChangedByAPI[ConfigKeys.APP_ID.value] = true
        }

    fun getProvidersFromHiveConfig(): JSONObject {
        val providers = hiveConfigProperties.optJSONObject("providers")
            ?: JSONObject().apply {
                // facebook
                try {
                    JSONObject().apply {
                        // When facebookPermissions is null the "facebook" entry is still added, as
                        // an empty object. For ["a", "b"] it becomes
                        // {"permissions":{"permission":[{"@name":"a"},{"@name":"b"}]}}.
                        val facebookPermissions = facebookPermissions
                        facebookPermissions?.let { permission_list ->
                            val array = JSONArray()
                            for (permission in permission_list) {
                                JSONObject().apply {
                                    this.put("@name", permission)
                                }.also {
                                    array.put(it)
                                }
                            }
                            this.put("permissions", JSONObject().put("permission", array))
                        }
                    }.also {
                        this.put("facebook", it)
                    }
                } catch (e: Exception) {
                }
                // google
                try {
                    JSONObject().apply {
                        this.put("@serverClientId", googleServerClientId)
                    }.also {
                        this.put("google", it)
                    }
                } catch (e: Exception) {
                }
                // wechat
                try {
                    JSONObject().apply {
                        this.put("@id", wechatAppId)
                        this.put("@secret", wechatAppSecret)
                        this.put("@paymentKey", wechatPaymentKey)
                    }.also {
                        this.put("wechat", it)
                    }
                } catch (e: Exception) {
                }
                // qq
                try {
                    JSONObject().apply {
                        this.put("@id", QQAppId)
                    }.also {
                        this.put("qq", it)
                    }
                } catch (e: Exception) {
                }
                // vk
                try {
                    JSONObject().apply {
                        this.put("@id", VKAppId)
                    }.also {
                        this.put("vk", it)
                    }
                } catch (e: Exception) {
                }

                // all trackers
                hiveConfigProperties.optJSONObject("trackers")?.let { trackerGroup ->
                    // The XML reader gives a single tracker as an object, several as an array.
                    (trackerGroup.optJSONArray("tracker")
                        ?: trackerGroup.optJSONObject("tracker")?.let { JSONArray().put(it) })?.let {
                        // Trackers are put after the fixed providers, so a tracker whose "@name"
                        // equals one of those keys, such as "qq", replaces that entry. A slot that
                        // is not an object, or that has no "@name", is skipped: getString throws
                        // and the inner catch drops only that tracker.
                        for (idx in 0 until it.length()) {
                            try {
                                val tracker = it.optJSONObject(idx)
                                tracker?.let {
                                    try {
                                        val key = tracker.getString("@name")
                                        this@apply.put(key, tracker)
                                    } catch (e: java.lang.Exception) {
                                    }
                                }
                            } catch (e: java.lang.Exception) {
                            }
                        }
                    }
                }
            }.apply {
                LoggerImpl.iL("getProvidersFromHiveConfig migration : \n${this.toString(4)}")
            }

        return providers
    }

    /**
     * Finds a provider with a case-insensitive key match, so "Google" finds "google", and the
     * first matching key in iteration order wins. The stored JSONObject itself is returned, so
     * changes by the caller show up in later lookups. If no key matches, the value is not an
     * object, or building the lazy providers throws, the miss is logged and a new empty JSONObject
     * is returned, so callers never get null.
     */
    fun getProviderFromHiveConfig(providerName: String) : JSONObject {
        try {
            hiveConfigProviders.keys().forEach {
                if (it?.equals(providerName, true) == true) {
                    val providerData = hiveConfigProviders.getJSONObject(it)

                    LoggerImpl.iL("[getProviderFromHiveConfig] - $it : \n${providerData.toString(4)}")

                    return providerData
                }
            }
        } catch (e: Exception) {
        }

        LoggerImpl.e("[getProviderFromHiveConfig] - not exist '$providerName'")
        return JSONObject()
    }

    /**
     * Has no state of its own: reads and writes go to the hivecore Configuration.appId. Parser
     * writes come through here, so they skip the flag that the public appId setter raises.
     */
    private var _appId: String
        get() = com.prilerex.hivecore.Configuration.appId
        set(value) {
            com.prilerex.hivecore.Configuration.appId = value
        }

    /**
     * Public path for the hivecore zone that raises the ZONE flag. parseArgConfigurationData sets
     * the zone through here from useSandbox.
     */
    var zone: ZoneType
        get() = _zone
        set(zone) {
            _zone = zone

            mapChangedByAPI[ConfigKeys.ZONE.value] = true
        }

    private var _zone: ZoneType
        get() = com.prilerex.hivecore.Configuration.zone
        set(value) {
            com.prilerex.hivecore.Configuration.zone = value
        }

    /**
     * Besides writing the hivecore serverId and raising its flag, this setter sends a
     * SELECT_SERVER funnel log when AuthV4Impl is set up, and a server-select log when the current
     * account has a vid. The two checks are independent, so either, both or neither may fire. The
     * parser writes _serverId instead and sends neither log.
     */
    var serverId: String
        get() = _serverId
        set(serverId) {
            _serverId = serverId

            mapChangedByAPI[ConfigKeys.SERVER_ID.value] = true

            if (AuthV4Impl.isSetup) {
                AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SELECT_SERVER)
            }

            // A null vid counts as length 0, so no log is sent for it.
            if ((AuthV4Impl.getAccountV4().vid?.length ?: 0) > 0) {
                AnalyticsImpl.sendLoginServerSelectLog()
            }
        }

    private var _serverId: String
        get() = com.prilerex.hivecore.Configuration.serverId
        set(value) {
            com.prilerex.hivecore.Configuration.serverId = value
        }

    /**
     * This property is read-only and has no public setter, so the QQAPP_ID flag is never raised
     * and every parse rewrites _qqAppId from the file.
     */
    val QQAppId: String
        get() {
            return _qqAppId
        }
    private var _qqAppId: String = ""
    /**
     * This property, the three WeChat properties and googleServerClientId keep their values in
     * local fields that start as "". Each setter raises its own flag, which stops later parses
     * from overwriting the value. They also feed the built provider entries, which stay as they
     * were at the first read of hiveConfigProviders.
     */
    var VKAppId: String
        get() {
            return _vkAppId
        }
        set(value) {
            _vkAppId = value

            mapChangedByAPI[ConfigKeys.VKAPP_ID.value] = true
        }
    private var _vkAppId: String = ""
    var wechatAppId: String
        get() {
            return _wechatAppId
        }
        set(value) {
            _wechatAppId = value

            mapChangedByAPI[ConfigKeys.WECHATAPP_ID.value] = true
        }
    private var _wechatAppId: String = ""
    var wechatAppSecret: String
        get() {
            return _wechatAppSecret
        }
        set(value) {
            _wechatAppSecret = value

            mapChangedByAPI[ConfigKeys.WECHATAPP_SECRET.value] = true
        }
    private var _wechatAppSecret: String = ""
    var wechatPaymentKey: String
        get() {
            return _wechatPaymentKey
        }
        set(value) {
            _wechatPaymentKey = value

            mapChangedByAPI[ConfigKeys.WECHATPAYMENT_KEY.value] = true
        }
    private var _wechatPaymentKey: String = ""
    var googleServerClientId: String
        get() {
            return _googleServerClientId
        }
        set(value) {
            _googleServerClientId = value

            mapChangedByAPI[ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value] = true
        }
    private var _googleServerClientId: String = ""

    /**
     * Raises USE_LOG, which also blocks the file's useLog on later parses.
     * parseArgConfigurationData's showLog does not come through here.
     */
    var useLog: Boolean
        get() = _useLog
        set(useLog) {
            _useLog = useLog
            mapChangedByAPI[ConfigKeys.USE_LOG.value] = true
        }

    /**
     * The getter reads only Logger.logEnable. The setter always writes logEnable, but writes
     * coreLogEnable only while remote logging is off, so with remote logging on, coreLogEnable
     * keeps its earlier value.
     */
    private var _useLog: Boolean
        get() = Logger.logEnable
        set(value) {
            if (!RemoteLoggerV2.isEnableRemoteLogging()) {
                Logger.coreLogEnable = value
            }
            Logger.logEnable = value
        }

    var ageGateU13: Boolean
        get() = _ageGateU13
        set(ageGateU13) {
            _ageGateU13 = ageGateU13
            mapChangedByAPI[ConfigKeys.AGE_GATE_U13.value] = true
        }

    /**
     * Per-device override taken from Android.hwIds. When hwIdsKey is not blank and present in the
     * map, the result is the inverse of the stored value: true gives false, and a null value,
     * taken as false, gives true. A blank or unknown key falls back to the global _ageGateU13.
     */
    fun getAgeGateU13(hwIdsKey: String): Boolean {
        val hwIds: HashMap<String, Boolean> = Android.hwIds
        return if (hwIdsKey.isNotBlank() && hwIds.containsKey(hwIdsKey)) {
            !(hwIds[hwIdsKey] ?: false)
        } else {
            _ageGateU13
        }
    }

    /**
     * Forwards to the hivecore Configuration.ageGateU13 and holds no value here.
     */
    private var _ageGateU13: Boolean
        get() = com.prilerex.hivecore.Configuration.ageGateU13
        set(value) {
            com.prilerex.hivecore.Configuration.ageGateU13 = value
        }

    /**
     * Local flag that stays false until the file or this setter sets it. toMap reports it as a
     * string.
     */
    var exitEventEnabled: Boolean
        get() = _exitEventEnabled
        set(exitEventEnabled) {
            _exitEventEnabled = exitEventEnabled
            mapChangedByAPI[ConfigKeys.EXIT_EVENT_ENABLED.value] = true
        }
    private var _exitEventEnabled : Boolean = false

    /**
     * Stored in Android.systemUI. The getter reports any negative stored value as 0, so -1 reads
     * as 0, while 0 and positive values pass through unchanged.
     */
    var systemUI: Int
        get() = if(Android.systemUI < 0){ 0 } else{ Android.systemUI }
        set(systemUI) {
            Android.systemUI = systemUI
            mapChangedByAPI[ConfigKeys.SYSTEM_UI.value] = true
        }

    /**
     * Returns the stored map itself. Both the parser and parseArgConfigurationData fill SDWRITE
     * with a Boolean.
     */
    val permissions: Map<Configuration.HIVEPermissionType, Any>
        get() = _permissions

    /**
     * Replaces the whole map rather than single entries, and raises the PERMISSIONS flag. Called
     * with no argument, it stores an empty map, and the raised flag then keeps the parser from
     * restoring the SDWRITE default.
     */
    fun setPermissions(value: Map<Configuration.HIVEPermissionType, Any> = mutableMapOf()) {
        _permissions = value
        mapChangedByAPI[ConfigKeys.PERMISSIONS.value] = true
    }

    private var _permissions: Map<Configuration.HIVEPermissionType, Any> = mutableMapOf()

    /**
     * Forwards to the hivecore company and raises COMPANY. When the file lacks the key, the parser
     * uses "C2S" for company and 1 for companyIndex.
     */
    var company: String
        get() = _company
        set(company) {
            _company = company

            mapChangedByAPI[ConfigKeys.COMPANY.value] = true
        }

    private var _company: String
        get() = com.prilerex.hivecore.Configuration.company
        set(value) {
            com.prilerex.hivecore.Configuration.company = value
        }

    var companyIndex: Int
        get() = _companyIndex
        set(companyIndex) {
            _companyIndex = companyIndex

            mapChangedByAPI[ConfigKeys.COMPANY_INDEX.value] = true
        }

    private var _companyIndex: Int
        get() = com.prilerex.hivecore.Configuration.companyIndex
        set(value) {
            com.prilerex.hivecore.Configuration.companyIndex = value
        }

    /**
     * Values are in seconds, stored as the hivecore connectTimeoutSeconds. The parser uses 10 when
     * the key is absent, and parseArgConfigurationData writes its timeoutSeconds here only when it
     * is above 0.
     */
    var httpConnectTimeout: Int
        get() = _httpConnectTimeout
        set(httpConnectTimeout) {
            _httpConnectTimeout = httpConnectTimeout

            mapChangedByAPI[ConfigKeys.HTTP_CONNECT_TIMEOUT.value] = true
        }

    private var _httpConnectTimeout: Int
        get() {
            return com.prilerex.hivecore.Configuration.connectTimeoutSeconds
        }
        set(value) {
            com.prilerex.hivecore.Configuration.connectTimeoutSeconds = value
        }

    /**
     * Stored as the hivecore readTimeoutSeconds, in seconds. It defaults to 15 from the parser,
     * and no argument key of parseArgConfigurationData sets it.
     */
    var httpReadTimeout: Int
        get() = _httpReadTimeout
        set(httpReadTimeout) {
            _httpReadTimeout = httpReadTimeout

            mapChangedByAPI[ConfigKeys.HTTP_READ_TIMEOUT.value] = true
        }

    private var _httpReadTimeout: Int
        get() {
            return com.prilerex.hivecore.Configuration.readTimeoutSeconds
        }
        set(value) {
            com.prilerex.hivecore.Configuration.readTimeoutSeconds = value
        }

    /**
     * Local value that is 50 both initially and as the parser default, so a file without the key
     * keeps 50.
     */
    var maxGameLogSize: Int
        get() = _maxGameLogSize
        set(value) {
            _maxGameLogSize = value
            mapChangedByAPI[ConfigKeys.MAX_GAMELOG_SIZE.value] = true
        }

    private var _maxGameLogSize: Int = 50

    /**
     * Returns the array itself. The parser replaces it only when "trackers" holds a "tracker"
     * entry.
     */
    var trackers: JSONArray
        get() = trackersJsonArray
        set(value) {
            trackersJsonArray = value
            mapChangedByAPI[ConfigKeys.TRACKERS.value] = true
        }

    private var trackersJsonArray : JSONArray = JSONArray()

    /**
     * null means the last parse found no facebookPermissions key. An empty list means the key was
     * present without usable values. The provider builder turns null into an empty "facebook"
     * object.
     */
    var facebookPermissions: List<String>?
        get() = _facebookPermissions
        set(value) {
            _facebookPermissions = value

            mapChangedByAPI[ConfigKeys.FACEBOOK_PERMISSIONS.value] = true
        }
    private var _facebookPermissions: List<String>? = null

    /**
     * This property and hiveTimeZone only forward to the hivecore Configuration. They keep no flag
     * and are not touched by the parser or listed in toMap.
     */
    var hiveCountry: String
        get() = com.prilerex.hivecore.Configuration.hiveCountry
        set(value) {
            com.prilerex.hivecore.Configuration.hiveCountry = value
        }

    var hiveTimeZone: JSONObject
        get() = com.prilerex.hivecore.Configuration.timezone
        set(value) {
            com.prilerex.hivecore.Configuration.timezone = value
        }

    /**
     * Returns the enum constant's version text unchanged.
     */
    fun getModuleVersion(moduleVersion: ModuleConst.ModuleVersion): String {
        return moduleVersion.version
    }

    /**
     * These three analytics values live in AnalyticsImpl. No flag is kept for them, and neither
     * parse method sets them.
     */
    var analyticsSendLimit: Int
        get() = AnalyticsImpl.getAnalyticsSendLimit()
        set(value) {
            AnalyticsImpl.setAnalyticsSendLimit(value)
        }

    var analyticsQueueLimit: Int
        get() = AnalyticsImpl.getAnalyticsQueueLimit()
        set(value) {
            AnalyticsImpl.setAnalyticsQueueLimit(value)
        }

    var analyticsSendCycleSeconds: Float
        get() = AnalyticsImpl.getAnalyticsSendCycleSeconds()
        set(value) {
            AnalyticsImpl.setAnalyticsSendCycleSeconds(value)
        }

    /**
     * The setter raises the flag even when the shown-page rule below overrides the value, so the
     * parser will not reset it. The parser writes _hivePermissionViewOn directly and so skips that
     * rule. When the key is absent, the parser uses true, which is also the initial value.
     */
    var hivePermissionViewOn: Boolean
        get() = _hivePermissionViewOn
        set(value) {
            _hivePermissionViewOn = value

            // once the permission view has been shown, it stays on
            if (!TextUtils.isEmpty(Property.INSTANCE.getValue(AuthKeys.PERMISSION_VIEW_PAGE_SHOWN))) {
                _hivePermissionViewOn = true
            }

            mapChangedByAPI[ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value] = true
        }

    private var _hivePermissionViewOn: Boolean = true

    /**
     * Only delegates to PermissionImpl for the requested language.
     */
    fun getPermissionViewData(language: com.prilerex.hivecore.Configuration.HIVELanguage): Permission.PermissionViewData {
        return PermissionImpl.getPermissionViewData(language)
    }

    // Read both as a property and as getHiveLanguage().
    @get:JvmName("hiveLanguageValue")
    val hiveLanguage: String
        get() = getHiveLanguage()

    /**
     * Reads the hivecore gameLanguage on each call, so it reflects setHiveLanguage at once.
     */
    fun getHiveLanguage(): String {
        return com.prilerex.hivecore.Configuration.gameLanguage
    }

    /**
     * A null language is stored as "". External calls raise the GAME_LANGUAGE flag, while internal
     * calls leave it alone. The parser here never reads or writes gameLanguage, so this flag does
     * not affect parsing.
     */
    fun setHiveLanguage(gameLanguage: String?, internalCalled: Boolean) {
        if (!internalCalled) {
            mapChangedByAPI[ConfigKeys.GAME_LANGUAGE.value] = true
        }

        com.prilerex.hivecore.Configuration.gameLanguage = gameLanguage ?: ""
    }

    /**
     * Parses the raw resource "hive_config" with the context held by com.galvivo.Configuration.
     * init calls it once. If that context is still null, as during an early init, it logs, returns
     * false and changes nothing, so it can be called again once a context exists.
     */
    fun parseXmlConfigurationFile(): Boolean {
        return parseXmlConfigurationFile(Configuration.context, "hive_config")
    }

    /**
     * Returns false without changing anything for a null context, a missing resource or XML that
     * cannot be read. Once the "properties" object is found it is stored, and then the keys are
     * applied one by one. An exception partway, such as an unknown zone name, stops the remaining
     * keys and returns false, with the earlier keys already written. Values go through backing
     * fields, so parsing never raises a flag or triggers setter side effects.
     */
    private fun parseXmlConfigurationFile(context: Context?, resName: String): Boolean {
        if (context == null) {
            Log.e("HIVE", "context is null, Call to com.galvivo.Configuration.setContext() on Activity.onCreate()")
            return false
        }
        // Resource.openRawResource returns null when no raw resource has this name, which is why
        // null ends the parse.
        val inputSteam = Resource.openRawResource(context, resName)
        if (inputSteam == null) {
            Log.e("HIVE", "$resName file not found!")
            return false
        }

        val jsonObject = Resource.readXmlToJSON(inputSteam)
        if (jsonObject == null) {
            Log.e("HIVE", "hive_config.xml file is invalid format!")
            return false
        }
        try {

            // getJSONObject throws when "properties" is missing or not an object, and the catch
            // below then returns false before hiveConfigProperties changes.
            val properties = jsonObject.getJSONObject("properties")
            LoggerImpl.iL("HIVE", "[hiveConfigProperties] : \n${properties.toString(4)}")
            hiveConfigProperties = properties

            // optString falls back to the current appId, so a file without appId keeps the present
            // value.
            if(mapChangedByAPI[ConfigKeys.APP_ID.value] == false) {
                _appId = properties.optString(ConfigKeys.APP_ID.value, _appId)
            }

            if (mapChangedByAPI[ConfigKeys.ZONE.value] == false) {
                // The zone text is upper-cased with Locale.US, which keeps the result independent
                // of the device locale, and is then passed to valueOf, so "sandbox" maps to
                // SANDBOX. A missing key uses the upper-cased value of ZoneType.REAL. A name with
                // no matching constant throws and ends the parse.
                _zone = ZoneType.valueOf(
                    properties.optString(ConfigKeys.ZONE.value, ZoneType.REAL.value).uppercase(
                        Locale.US
                    )
                )
            }

            if (mapChangedByAPI[ConfigKeys.USE_LOG.value] == false) {
                _useLog = properties.optBoolean(ConfigKeys.USE_LOG.value, false)
            }

            if (mapChangedByAPI[ConfigKeys.AGE_GATE_U13.value] == false) {
                _ageGateU13 = com.prilerex.hivecore.Configuration.ageGateU13
            }

            if (mapChangedByAPI[ConfigKeys.SERVER_ID.value] == false) {
                // Unlike appId, a missing key gives "", which replaces whatever serverId held
                // before.
                _serverId = properties.optString(ConfigKeys.SERVER_ID.value, "")
            }

            // A fresh map is stored before it is filled, so the entries added next are visible
            // through permissions. SDWRITE stays false unless the file's permissions object has
            // SDWRITE text exactly "true", and a file with no permissions object still ends with
            // {SDWRITE=false}.
            if (mapChangedByAPI[ConfigKeys.PERMISSIONS.value] == false) {
                val permissions: MutableMap<Configuration.HIVEPermissionType, Any> =
                    HashMap()
                _permissions = permissions
                permissions[Configuration.HIVEPermissionType.SDWRITE] = false

                val permissionsJson = properties.optJSONObject(ConfigKeys.PERMISSIONS.value)

                permissionsJson?.let {
                    var sdWrite = permissionsJson.optString(
                        Configuration.HIVEPermissionType.SDWRITE.value,
                        "false"
                    )
                    permissions[Configuration.HIVEPermissionType.SDWRITE] =
                        "true" == sdWrite
                }
            }

            if (mapChangedByAPI[ConfigKeys.COMPANY.value] == false) {
                _company = (properties.optString(ConfigKeys.COMPANY.value, "C2S"))
            }

            if (mapChangedByAPI[ConfigKeys.COMPANY_INDEX.value] == false) {
                _companyIndex = (properties.optInt(ConfigKeys.COMPANY_INDEX.value, 1))
            }

            if (mapChangedByAPI[ConfigKeys.HTTP_CONNECT_TIMEOUT.value] == false) {
                _httpConnectTimeout = (properties.optInt(ConfigKeys.HTTP_CONNECT_TIMEOUT.value, 10))
            }

            if (mapChangedByAPI[ConfigKeys.HTTP_READ_TIMEOUT.value] == false) {
                _httpReadTimeout = (properties.optInt(ConfigKeys.HTTP_READ_TIMEOUT.value, 15))
            }

            if (mapChangedByAPI[ConfigKeys.MAX_GAMELOG_SIZE.value] == false) {
                _maxGameLogSize = properties.optInt(ConfigKeys.MAX_GAMELOG_SIZE.value, 50)
            }

            if (mapChangedByAPI[ConfigKeys.EXIT_EVENT_ENABLED.value] == false) {
                _exitEventEnabled = (properties.optBoolean(ConfigKeys.EXIT_EVENT_ENABLED.value, false))
            }

            // There are three outcomes. No key leaves null, a key whose value is not an object
            // gives an empty list, and an object gives its "value" entries. A single value arrives
            // as a plain item rather than an array, so {"value":"a"} becomes ["a"] and
            // {"value":["a","b"]} becomes ["a","b"].
            if (mapChangedByAPI[ConfigKeys.FACEBOOK_PERMISSIONS.value] == false) {
                val permissionsJson =
                    properties.optJSONObject(ConfigKeys.FACEBOOK_PERMISSIONS.value)

                if (!properties.has(ConfigKeys.FACEBOOK_PERMISSIONS.value)) {
                    _facebookPermissions = null
                } else {
                    val permissions: MutableList<String> = ArrayList()
                    permissionsJson?.let {
                        var permissionValueJSONArray = permissionsJson.optJSONArray("value")
                        if (permissionValueJSONArray == null) {
                            permissionValueJSONArray = JSONArray()
                            if (permissionsJson.has("value")) {
                                permissionValueJSONArray.put(permissionsJson.optString("value"))
                            }
                        }

                        // optString turns each array item into text, so non-string items are kept
                        // as their string form.
                        for (i in 0 until permissionValueJSONArray.length()) {
                            permissions.add(permissionValueJSONArray.optString(i))
                        }
                    }
                    _facebookPermissions = (permissions)
                }
            }

            // Two cases leave the current array unchanged: a file without a "trackers" object, and
            // a "trackers" object that has no "tracker" key.
            if (mapChangedByAPI[ConfigKeys.TRACKERS.value] == false) {
                val trackersJson = properties.optJSONObject(ConfigKeys.TRACKERS.value)
                trackersJson?.let {
                    val trackerArray: JSONArray? = trackersJson.optJSONArray(ConfigKeys.TRACKER.value)
                    val trackerJSONObject: JSONObject?
                    if (trackerArray != null) {
                        // The parsed array is stored by reference, so trackers and toMap return
                        // this same object.
                        trackersJsonArray = trackerArray
                    } else if (trackersJson.has(ConfigKeys.TRACKER.value)) {
                        // a single tracker is parsed as an object instead of an array
                        trackerJSONObject = trackersJson.optJSONObject(ConfigKeys.TRACKER.value)
                        trackersJsonArray = JSONArray()
                        trackersJsonArray.put(trackerJSONObject)
                    }
                }
            }

            if (mapChangedByAPI[ConfigKeys.QQAPP_ID.value] == false) {
                _qqAppId = Android.jsonOptString(properties, ConfigKeys.QQAPP_ID.value, QQAppId)
            }
            if (mapChangedByAPI[ConfigKeys.VKAPP_ID.value] == false) {
                _vkAppId = Android.jsonOptString(properties, ConfigKeys.VKAPP_ID.value, VKAppId)
            }
            if (mapChangedByAPI[ConfigKeys.WECHATAPP_ID.value] == false) {
                _wechatAppId = Android.jsonOptString(properties, ConfigKeys.WECHATAPP_ID.value, wechatAppId)
            }
            if (mapChangedByAPI[ConfigKeys.WECHATAPP_SECRET.value] == false) {
                _wechatAppSecret = Android.jsonOptString(properties, ConfigKeys.WECHATAPP_SECRET.value, wechatAppSecret)
            }
            if (mapChangedByAPI[ConfigKeys.WECHATPAYMENT_KEY.value] == false) {
                _wechatPaymentKey = Android.jsonOptString(properties, ConfigKeys.WECHATPAYMENT_KEY.value, wechatPaymentKey)
            }
            if (mapChangedByAPI[ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value] == false) {
                _googleServerClientId = Android.jsonOptString(properties, ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value, googleServerClientId)
            }
            // The value goes straight into Android.systemUI, or 0 when the key is absent.
            if (mapChangedByAPI[ConfigKeys.SYSTEM_UI.value] == false) {
                Android.systemUI =
                    properties.optInt(
                        ConfigKeys.SYSTEM_UI.value,
                        0
                    )
            }

            if (mapChangedByAPI[ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value] == false) {
                _hivePermissionViewOn = properties.optBoolean(ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value, true)
            }

        } catch (e: Exception) {
            e.printStackTrace()

            return false
        }

        return true
    }

    /**
     * Applies settings the caller passes as JSON, mostly through public setters, so each applied
     * key raises its flag and a later XML parse will not override it. Missing keys and empty
     * strings leave the current values alone. The context is only checked for null. Returns false
     * for a null context or any exception, and settings applied before the exception stay.
     */
    fun parseArgConfigurationData(context: Context?, argJsonData: JSONObject): Boolean {
        Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData")

        if (context == null) {
            Log.e("HIVE", "context is null, Call to com.galvivo.Configuration.setContext() on Activity.onCreate()")
            return false
        }

        try {
            Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, parse data start")
            // showLog can only turn logging on. It writes Logger.logEnable directly, so neither
            // the USE_LOG flag nor coreLogEnable changes.
            if (argJsonData.has("showLog") && argJsonData.optBoolean("showLog")) {
                Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, showLog true")
                Logger.logEnable = true
            }

            // Exactly two outcomes: true gives SANDBOX, and any other value, including non-boolean
            // text, gives REAL.
            if (argJsonData.has("useSandbox")) {
                if (argJsonData.optBoolean("useSandbox")) {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, useSandbox")
                    zone = ZoneType.SANDBOX
                } else {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, useLive")
                    zone = ZoneType.REAL
                }
            }

            if (argJsonData.has("appId")) {
                if (argJsonData.optString("appId") != null && argJsonData.optString("appId").isNotEmpty()) {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, appId")
                    appId = argJsonData.optString("appId")
                }
            }

            // Replaces the whole permissions map with one that holds only SDWRITE.
            if (argJsonData.has("permissionWriteExternalStorage")) {
                // Booleans, as setup reads SDWRITE; applied through the setter like the other keys.
                val permissions: MutableMap<Configuration.HIVEPermissionType, Any> = HashMap()
                if (argJsonData.optBoolean("permissionWriteExternalStorage")) {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, permissionWriteExternalStorage true")
                    permissions[Configuration.HIVEPermissionType.SDWRITE] = true
                } else {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, permissionWriteExternalStorage false")
                    permissions[Configuration.HIVEPermissionType.SDWRITE] = false
                }
                setPermissions(permissions)
            }

            if (argJsonData.has("serverId")) {
                if (argJsonData.optString("serverId") != null && argJsonData.optString("serverId").isNotEmpty()) {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, serverId : " + argJsonData.optString("serverId"))
                    // Goes through the serverId setter, so the funnel and server-select logs may
                    // be sent here.
                    serverId = argJsonData.optString("serverId")
                }
            }

            if (argJsonData.has("gameLanguage")) {
                if (argJsonData.optString("gameLanguage") != null && argJsonData.optString("gameLanguage").isNotEmpty()) {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, gameLanguage : " + argJsonData.optString("gameLanguage"))
                    // Passes false for internalCalled, so the GAME_LANGUAGE flag is raised.
                    setHiveLanguage(argJsonData.optString("gameLanguage"), false)
                }
            }

            // Passed straight to AuthImpl. It has no flag and does not appear in toMap.
            if (argJsonData.has("showNotice")) {
                if (!argJsonData.optBoolean("showNotice")) {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, showNotice false")
                    AuthImpl.setShowsNoticePopup(false)
                } else {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, showNotice true")
                    AuthImpl.setShowsNoticePopup(true)
                }
            }

            // Only positive values are used, and only for the connect timeout; the read timeout is
            // left alone. optInt gives 0 for a missing or non-numeric value, which the > 0 check
            // drops.
            if (argJsonData.has("timeoutSeconds") && argJsonData.optInt("timeoutSeconds") > 0) {
                Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, timeoutSeconds : " + argJsonData.optInt("timeoutSeconds"))
                httpConnectTimeout = argJsonData.optInt("timeoutSeconds")
            }

            // Goes through the setter, so asking for false still yields true once the permission
            // view page has been recorded as shown.
            if (argJsonData.has("showHivePermissionView")) {
                if (!argJsonData.optBoolean("showHivePermissionView")) {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, showHivePermissionView false")
                    hivePermissionViewOn = false
                } else {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, showHivePermissionView true")
                    hivePermissionViewOn = true
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()

            return false
        }

        return true
    }

    /**
     * Copies values from older property stores into Property once, and each value is copied only
     * when it is non-empty. The module and active-user blocks return false on any exception before
     * the completion mark is written, so the next call starts again from the beginning. Values
     * written before such a failure stay in place and are written again on the retry. A failure in
     * the push block is only printed, and the migration is still marked complete.
     */
    fun migrateSdkv1PropData(): Boolean {

        Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData")
        val isMigrationCompleted =
            !TextUtils.isEmpty(Property.INSTANCE.getValue(AuthKeys.MIGRATION_COMPLETION))

        if (!isMigrationCompleted) {
            try {
                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, try to migration ModuleManager PropData")

                ModuleDataProperties.setContext(HiveActivity.getRecentActivity().applicationContext)
                ModuleDataProperties.loadProperties()

                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, try to migration ModuleManager PropData(load)")

                //Analytics ID
                var propValue = ModuleDataProperties.getProperty("common.analytics_id")
                // TextUtils.isEmpty is true for null, so once this check passes the !! below
                // cannot throw.
                if (!TextUtils.isEmpty(propValue)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ModuleManager - Analytic Id : commonAnalyticsId")
                    // Stored under the key core Configuration.analyticsId reads, and written out.
                    PropertyManager.getInstance("hivecoreconfig.dat").set(
                        "coreconfig.hive_analytics_id",
                        propValue!!
                    )
                    PropertyManager.getInstance("hivecoreconfig.dat").write()
                }

                //get Referrer
                propValue = ModuleDataProperties.getProperty("referrerData")
                if (!TextUtils.isEmpty(propValue)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ModuleManager - referrer")
                    Property.INSTANCE.setValue(AuthKeys.INSTALL_REFERRER, propValue)
                }

                //Peppermint
                propValue = ModuleDataProperties.getProperty("cookieTypePropData")
                // The stored text must parse as a JSON object, and only its "peppermint" field is
                // copied. Malformed JSON is printed and skipped without stopping the other values.
                if (!TextUtils.isEmpty(propValue)) {
                    try {
                        val jsonObject = JSONObject(propValue)
                        if (jsonObject.has("peppermint")) {
                            Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ModuleManager - peppermint : " + jsonObject.optString("peppermint"))
                            Property.INSTANCE.setValue(SocialKeys.PEPPERMINT, jsonObject.optString("peppermint"))
                        }
                    } catch (je: Exception) {
                        je.printStackTrace()
                    }
                }

                //did
                propValue = ModuleDataProperties.getProperty("did_data")
                // The DID is read again from the active-user store below, so when both stores hold
                // one, that later write wins.
                if (!TextUtils.isEmpty(propValue)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ModuleManager - DID : $propValue")
                    Property.INSTANCE.setValue(AuthKeys.DID, propValue)
                }

            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }

            try {
                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, try to migration ActiveUser PropData")

                ActiveUserProperties.loadProperties(HiveActivity.getRecentActivity().applicationContext)

                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, try to migration ActiveUser PropData(load)")

                var propValue =
                    ActiveUserProperties.getProperty("agreement_version")
                if (!TextUtils.isEmpty(propValue)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementVersion : $propValue")
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_VERSION, propValue)
                }

                propValue =
                    ActiveUserProperties.getProperty("agreement_version_data")
                if (!TextUtils.isEmpty(propValue)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementVersionData : $propValue")
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_SCHEME_DATA, propValue)
                }

                propValue =
                    ActiveUserProperties.getProperty("agreement_sms_property")
                if (!TextUtils.isEmpty(propValue)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementSmsProperty : $propValue")
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_EX_STATE, propValue)
                }

                propValue = ActiveUserProperties.getProperty("agreement_ex_scheme_data")
                if (!TextUtils.isEmpty(propValue)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementExSchemeData : $propValue")
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_EX_SCHEME_DATA, propValue)
                }

                propValue = ActiveUserProperties.getProperty("send_referrer")
                if (!TextUtils.isEmpty(propValue)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - sendreferrer : $propValue")
                    // Only "Y" marks the referrer as sent. Any other non-empty value is logged but
                    // not copied.
                    if (propValue == "Y") {
                        Property.INSTANCE.setValue(AuthKeys.IS_SENT_REFERRER, "true")
                    }
                }

                // This write comes after the module store's referrerData, so its value replaces
                // that one when both exist.
                propValue = ActiveUserProperties.getProperty("referrer")
                if (!TextUtils.isEmpty(propValue)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - referrerActiveUser : $propValue")
                    Property.INSTANCE.setValue(AuthKeys.INSTALL_REFERRER, propValue)
                }

                propValue =
                    ActiveUserProperties.getProperty("userinfo_agree_privacy")
                if (!TextUtils.isEmpty(propValue)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - userinfoAgreePrivacy : $propValue")
                    // Only "AGREE" and "COMPLETED" are mapped to privacy states. Any other value
                    // is logged and then dropped.
                    when (propValue) {
                        "AGREE" -> Property.INSTANCE.setValue(
                            AuthKeys.AGREEMENT_PRIVACY_STATE,
                            AuthKeys.AGREEMENT_PRIVACY_VALUE_AGREE
                        )
                        "COMPLETED" -> Property.INSTANCE.setValue(
                            AuthKeys.AGREEMENT_PRIVACY_STATE,
                            AuthKeys.AGREEMENT_PRIVACY_VALUE_COMPLETED
                        )
                    }
                }

                propValue =
                    ActiveUserProperties.getProperty("downloadcheck_app_ver")
                if (!TextUtils.isEmpty(propValue)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - downloadcheckAppVer : $propValue")
                    Property.INSTANCE.setValue(AuthKeys.DOWNLOAD_CHECK_APP_VERSION, propValue)
                }

                propValue =
                    ActiveUserProperties.getProperty("userinfo_agree_privacy")
                if (!TextUtils.isEmpty(propValue)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementLogProperty : $propValue")

                    // Only the two texts below change AGREEMENT_LOG_PROPERTY. Any other value of
                    // this key leaves it unset.
                    when (propValue) {
                        "agreement_log_sending" -> Property.INSTANCE.setValue(
                            AuthKeys.AGREEMENT_LOG_PROPERTY,
                            AuthKeys.AGREEMENT_LOG_VALUE_SENDING
                        )
                        "agreement_log_completed" -> Property.INSTANCE.setValue(
                            AuthKeys.AGREEMENT_LOG_PROPERTY,
                            AuthKeys.AGREEMENT_LOG_VALUE_COMPLETED
                        )
                    }
                }

                propValue =
                    ActiveUserProperties.getProperty("permission_check")
                // Any non-empty value marks the permission view page as shown, and that mark later
                // keeps the hivePermissionViewOn setter at true.
                if (!TextUtils.isEmpty(propValue)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - permissionCheck : $propValue")
                    Property.INSTANCE.setValue(AuthKeys.PERMISSION_VIEW_PAGE_SHOWN, "true")
                }

                propValue =
                    ActiveUserProperties.getProperty("check_permission_data")
                if (!TextUtils.isEmpty(propValue)) {
                    // Only the exact text "check_permission_checked" sets the checked mark.
                    if (propValue == "check_permission_checked") {
                        Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - checkPermissionData : $propValue")
                        Property.INSTANCE.setValue(AuthKeys.IS_CHECKED_PERMISSION, "true")
                    }
                }

                propValue =
                    ActiveUserProperties.getProperty("agreement_country_version_with_vid")
                if (!TextUtils.isEmpty(propValue)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementCountryVersionWithVid : $propValue")
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID, propValue)
                }

                propValue =
                    ActiveUserProperties.getProperty("permission_view_data_shown")
                // Any non-empty value is stored as "true" rather than as the text itself.
                if (!TextUtils.isEmpty(propValue)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - permissionViewDataShown : $propValue")
                    Property.INSTANCE.setValue(AuthKeys.PERMISSION_VIEW_DATA_SHOWN, "true")
                }

                //did
                propValue = ActiveUserProperties.getProperty("did_data")
                if (!TextUtils.isEmpty(propValue)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ModuleManager - DID : $propValue")
                    Property.INSTANCE.setValue(AuthKeys.DID, propValue)
                }

            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }

            try {
                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, try to migration Push PropData")

                // getInstance is called with the application context before loadProperty, and its
                // result is not kept.
                PropertyUtil.getInstance(HiveActivity.getRecentActivity().applicationContext)
                PropertyUtil.loadProperty()

                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, try to migration Push PropData(load)")

                var propValue = PropertyUtil.getProperty("FCM_REG_ID")
                if (!TextUtils.isEmpty(propValue)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, Push - fcmRegistrationId : $propValue")
                    Property.INSTANCE.setValue(PushKeys.REGID_FCM, propValue)
                }

                propValue = PropertyUtil.getProperty("AmazonPushRegId")
                if (!TextUtils.isEmpty(propValue)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, Push - amazonRegistrationId : $propValue")
                    Property.INSTANCE.setValue(PushKeys.REGID_AMAZON, propValue)
                }

                propValue = PropertyUtil.getProperty("isPush")
                if (!TextUtils.isEmpty(propValue)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, Push - usePush : $propValue")
                    // isPush is copied as its raw text, unlike the two agree flags below, which
                    // are turned into "true" or "false".
                    Property.INSTANCE.setValue(PushKeys.USE_PUSH, propValue)
                }

                propValue = PropertyUtil.getProperty("isAgreeNotice")
                if (!TextUtils.isEmpty(propValue)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, Push - pushNotice : $propValue")
                    // Exactly "1" gives "true", and any other non-empty text gives "false". The
                    // same rule applies to isAgreeNight below.
                    if (propValue == "1") {
                        Property.INSTANCE.setValue(PushKeys.IS_AGREE_NOTICE, "true")
                    } else {
                        Property.INSTANCE.setValue(PushKeys.IS_AGREE_NOTICE, "false")
                    }
                }

                propValue = PropertyUtil.getProperty("isAgreeNight")
                if (!TextUtils.isEmpty(propValue)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, Push - pushNight : $propValue")
                    if (propValue == "1") {
                        Property.INSTANCE.setValue(PushKeys.IS_AGREE_NIGHT, "true")
                    } else {
                        Property.INSTANCE.setValue(PushKeys.IS_AGREE_NIGHT, "false")
                    }
                }

                propValue = PropertyUtil.getProperty("isOperation")
                if (!TextUtils.isEmpty(propValue)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, Push - localOperation : $propValue")
                    Property.INSTANCE.setValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, propValue)
                }

                propValue = PropertyUtil.getProperty("isGCMOperation")
                if (!TextUtils.isEmpty(propValue)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, Push - remoteOperation : $propValue")
                    Property.INSTANCE.setValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, propValue)
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

            // This point is reached only after both earlier blocks succeed. From then on, each
            // call takes the else branch, logs and returns true.
            Property.INSTANCE.setValue(AuthKeys.MIGRATION_COMPLETION, "true")
            Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, sdk v1 migration process over")

        } else {
            Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, already completed migration")
        }

        return true
    }

    /**
     * Fixed text that nothing in this object changes.
     */
    val peppermintNativeVersion: String
        get() = "Hub v.2.8.0"

    /**
     * Plain holder with no flag. It is not in toMap and is not read by the parser.
     */
    fun setPeppermintInitAppId(appId: String) {
        peppermintInitAppId = appId
    }

    fun getPeppermintInitAppId() : String {
        return peppermintInitAppId
    }

    /**
     * Kotlin runs property initializers and init blocks in text order, and this block comes after
     * every initializer. Fields such as _qqAppId = "" and _maxGameLogSize = 50 are therefore set
     * before the parse overwrites them, whereas an earlier init would have its parsed values reset
     * by those initializers. The flag table must be filled first, because the parser applies no
     * key that lacks an entry.
     */
    init {
        resetTableForChangedValueByAPI()

        parseXmlConfigurationFile()
    }

    /**
     * Each value serves at once as the key read from the file, the flag-table key and the toMap
     * key, so renaming a value changes all three. SERVER_ID's file key is "_serverId".
     */
    private enum class ConfigKeys(val value: String) {
        APP_ID("appId"),
        SERVER_ID("_serverId"),
        ZONE("zone"),
        USE_LOG("useLog"),
        AGE_GATE_U13("ageGateU13"),
        COMPANY("company"),
        COMPANY_INDEX("companyIndex"),
        GAME_LANGUAGE("gameLanguage"),
        PERMISSIONS("permissions"),
        HTTP_CONNECT_TIMEOUT("httpConnectTimeout"),
        HTTP_READ_TIMEOUT("httpReadTimeout"),
        MAX_GAMELOG_SIZE("maxGameLogSize"),
        TRACKERS("trackers"),
        TRACKER("tracker"),
        QQAPP_ID("qqAppId"),
        VKAPP_ID("vkAppId"),
        WECHATAPP_ID("wechatAppId"),
        WECHATAPP_SECRET("wechatAppSecret"),
        WECHATPAYMENT_KEY("wechatPaymentKey"),
        GOOGLE_SERVER_CLIENT_ID("googleServerClientId"),
        EXIT_EVENT_ENABLED("exitEventEnabled"),
        SIGN_IN("signin"),
        CONNECT("connect"),
        ACHIEVEMENT("achievement"),
        SYNC_ACCOUNT("syncAccount"),
        SYSTEM_UI("systemUI"),
        FACEBOOK_PERMISSIONS("facebookPermissions"),
        HIVE_PERMISSSION_VIEW_ON("hivePermissionViewOn");
    }
}
