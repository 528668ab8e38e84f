/*
 * Most members forward reads and writes to ConfigurationImpl, so this object keeps no state of its
 * own. On first access, the init block pushes the SDK version into the hivecore Configuration. The
 * configuration property parses the XML configuration file on every read. The context property
 * picks between the most recent Activity and the provider's init context. The permission setter
 * and the language setter call methods on ConfigurationImpl instead of assigning its fields.
 */
package com.galvivo

import android.content.Context
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.configuration.ConfigurationImpl
import org.json.JSONArray

/**
 * 설정에 관한 정보를 보관하는 Facade.
 */
object Configuration {

    /**
     * Each constant carries its wire string in value. Callers that need the key should use value,
     * not the enum name.
     */
    enum class HIVECustomUIType(val value: String) {
        // 로그인 팝업
        SIGN_IN("signIn"),

        // 연동 팝업
        CONNECT("connect"),

        // 업적 팝업
        ACHIEVEMENT("achievement"),

        SYNC_ACCOUNT("syncAccount"),
    }

    enum class HIVEPermissionType(val value: String) {
        // 저장 공간 접근 권한 요청
        SDWRITE("sdwrite"),
    }

    /**
     * Kotlin runs this block once, when the object is first touched. The hivecore version is
     * therefore set before any property here is read.
     */
    init {
        // 최초로 로딩될 때, SDK 버전을 전달합니다.
        com.prilerex.hivecore.Configuration.sdkVersion = Const.HIVE_SDK_VERSION
    }

    val referenceSDKVersion: String
        get() = ConfigurationImpl.referenceSDKVersion

    var appId: String
        get() = ConfigurationImpl.appId
        set(value) {
            ConfigurationImpl.appId = value
        }

    var zone: com.prilerex.hivecore.Configuration.ZoneType
        get() = ConfigurationImpl.zone
        set(value) {
            ConfigurationImpl.zone = value
        }

    var serverId: String
        get() = ConfigurationImpl.serverId
        set(value) {
            ConfigurationImpl.serverId = value
        }

    var useLog: Boolean
        get() = ConfigurationImpl.useLog
        set(value) {
            ConfigurationImpl.useLog = value
        }

    var ageGateU13: Boolean
        get() = ConfigurationImpl.ageGateU13
        set(value) {
            ConfigurationImpl.ageGateU13 = value
        }

    var permissions: Map<HIVEPermissionType, Any>
        get() {
            return ConfigurationImpl.permissions
        }

        set(value) {
            // The setter goes through setPermissions rather than a plain field write, so whatever
            // that method does with the map happens on every assignment.
            ConfigurationImpl.setPermissions(value)
        }

    var company: String
        get() = ConfigurationImpl.company
        set(value) {
            ConfigurationImpl.company = value
        }

    var companyIndex: Int
        get() = ConfigurationImpl.companyIndex
        set(value) {
            ConfigurationImpl.companyIndex = value
        }

    val hiveCountry: String?
        get() = ConfigurationImpl.hiveCountry

    var httpConnectTimeout: Int
        get() = ConfigurationImpl.httpConnectTimeout
        set(value) {
            ConfigurationImpl.httpConnectTimeout = value
        }

    var httpReadTimeout: Int
        get() = ConfigurationImpl.httpReadTimeout
        set(value) {
            ConfigurationImpl.httpReadTimeout = value
        }

    var maxGameLogSize: Int
        get() = ConfigurationImpl.maxGameLogSize
        set(value) {
            ConfigurationImpl.maxGameLogSize = value
        }

    var trackers: JSONArray
        get() = ConfigurationImpl.trackers
        set(value) {
            ConfigurationImpl.trackers = value
        }

    /**
     * The XML file is parsed again on every read. The result is null when
     * parseXmlConfigurationFile returns false; otherwise it is whatever toMap returns.
     */
    val configuration: Map<String, Any?>?
        get() {
            if (ConfigurationImpl.parseXmlConfigurationFile()) {
                return ConfigurationImpl.toMap()
            } else {
                return null
            }
        }

    val qqAppId: String
        get() = ConfigurationImpl.QQAppId

    var vkAppId: String
        get() = ConfigurationImpl.VKAppId
        set(value) {
            ConfigurationImpl.VKAppId = value
        }

    val wechatAppId: String
        get() = ConfigurationImpl.wechatAppId

    val wechatAppSecret: String
        get() = ConfigurationImpl.wechatAppSecret

    val wechatPaymentKey: String
        get() = ConfigurationImpl.wechatPaymentKey

    var systemUI: Int
        get() = ConfigurationImpl.systemUI
        set(value) {
            ConfigurationImpl.systemUI = value
        }

    val exitEventEnabled: Boolean
        get() = ConfigurationImpl.exitEventEnabled

    var facebookPermissions: List<String>?
        get() = ConfigurationImpl.facebookPermissions
        set(value) {
            ConfigurationImpl.facebookPermissions = value
        }

    // 게임 분석 데이터 수집 기능의 기본 전송 개수
    var analyticsSendLimit: Int
        get() = ConfigurationImpl.analyticsSendLimit
        set(value) {
            ConfigurationImpl.analyticsSendLimit = value
        }

    // 분석 데이터 보관 최대 개수
    var analyticsQueueLimit: Int
        get() = ConfigurationImpl.analyticsQueueLimit
        set(value) {
            ConfigurationImpl.analyticsQueueLimit = value
        }

    // 설정된 시간마다 분석 데이터 전송
    var analyticsSendCycleSeconds: Float
        get() = ConfigurationImpl.analyticsSendCycleSeconds
        set(value) {
            ConfigurationImpl.analyticsSendCycleSeconds = value
        }

    var context: Context
        get() {
            // Once HiveActivity has recorded an Activity (in onCreate, onRestart, onStart or
            // onResume), the getter returns that Activity. Before then it falls back to
            // HiveCoreInitProvider.initContext.
            return if (HiveActivity.isActivityInitialized()) HiveActivity.recentActivity
            else HiveCoreInitProvider.initContext
        }
        set(value) {
            // The application context is stored when it is non-null, otherwise the given context
            // itself. After HiveActivity has an Activity, the getter ignores this value.
            HiveCoreInitProvider.initContext = value.applicationContext ?: value
        }

    var gameLanguage: String
        // 게임 언어설정을 지킵니다.
        get() = ConfigurationImpl.hiveLanguage
        set(value) {
            // The getter reads hiveLanguage, while the setter calls setHiveLanguage with false as
            // its second argument instead of writing the field directly.
            ConfigurationImpl.setHiveLanguage(value, false)
        }

    /**
     * This returns the compile-time constant, not the value held in hivecore
     * Configuration.sdkVersion.
     */
    val hiveSDKVersion: String
        get() = Const.HIVE_SDK_VERSION

    fun setHivePermissionViewOn(isOn: Boolean) {
        ConfigurationImpl.hivePermissionViewOn = isOn
    }

    fun getPermissionViewData(language: com.prilerex.hivecore.Configuration.HIVELanguage): Permission.PermissionViewData {
        return ConfigurationImpl.getPermissionViewData(language)
    }
}
