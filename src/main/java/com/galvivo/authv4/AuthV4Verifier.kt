package com.galvivo.authv4

import android.text.TextUtils
import com.galvivo.AuthV4
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import org.json.JSONObject

/**
 * The v4 twin of auth.AuthVerifier: tells whether this app version's first start was reported to
 * the server (provision/add-download, integration), and whether the device changed since the last
 * report (add-set-info). The device values are read fresh on every access, since integration reads
 * them without a check first.
 */
object AuthV4Verifier {

    val curVersion: String? get() = Android.appVersion
    val country: String? get() = Android.country
    val language: String? get() = Android.language
    val gameLanguage: String? get() = ConfigurationImpl.hiveLanguage
    val deviceModel: String? get() = Android.deviceModel
    val osVersion: String? get() = Android.OSVersion
    val osApiLevel: String? get() = Android.OSVersionCode.toString()
    val emulator: String get() = Android.isEmulator()
    val advertisingId: String? get() = Android.advertisingId
    val deviceId: String? get() = Android.deviceID
    val androidId: String? get() = Android.androidId
    val mdn: String? get() = Android.mobileDeviceNumber
    val zone: String get() = ConfigurationImpl.zone.name
    val did: String? get() = Property.INSTANCE.getValue(AuthV4Keys.DID)

    /** "1" on a rooted device, else "0", as the server's is_hack field takes it. */
    val isRooting: String get() = if (Android.isRooting()) "1" else "0"

    /**
     * True while this app version's download is not yet reported: no version saved, or another
     * one. [isFunnelLog] sends the analytics-id funnel event on a first install (setup step 1
     * only; the requests that merely read the state pass false).
     */
    fun checkDownload(isFunnelLog: Boolean): Boolean {
        val savedVersion = Property.INSTANCE.getValue(AuthV4Keys.DOWNLOAD_CHECK_APP_VERSION)
        if (savedVersion == null) {
            if (isFunnelLog) AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.CREATE_ANALYTICS_ID)
            return true
        }
        // An empty saved version is what saveCheckDownloadResult(true) leaves: not reported.
        val changed = !TextUtils.equals(savedVersion.trim(), (curVersion ?: "").trim())
        LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier] checkDownload : $changed")
        return changed
    }

    /**
     * Records the download check. false: this version is reported (saves it, so checkDownload
     * answers false until the next update); true: still to report.
     */
    fun saveCheckDownloadResult(isDownload: Boolean) {
        Property.INSTANCE.setValue(AuthV4Keys.DOWNLOAD_CHECK_APP_VERSION, if (isDownload) "" else (curVersion ?: ""))
    }

    /**
     * True when a device value differs from the snapshot taken at the last call (a first call
     * counts as a change); the snapshot is then replaced by the current values.
     */
    fun checkDeviceChanged(): Boolean {
        val current = JSONObject().apply {
            put("app_version", curVersion ?: "")
            put("country", country ?: "")
            put("language", language ?: "")
            put("game_language", gameLanguage ?: "")
            put("device_model", deviceModel ?: "")
            put("os_version", osVersion ?: "")
            put("os_api_level", osApiLevel ?: "")
            put("is_hack", isRooting)
            put("emulator", emulator)
            put("advertising_id", advertisingId ?: "")
            put("imei", deviceId ?: "")
            put("android_id", androidId ?: "")
            put("mdn", mdn ?: "")
            put("zone", zone)
            put("did", did ?: "")
        }.toString()
        val saved = Property.INSTANCE.getValue(AuthV4Keys.DEVICE_SNAPSHOT)
        val changed = saved != current
        if (changed) {
            Property.INSTANCE.setValue(AuthV4Keys.DEVICE_SNAPSHOT, current)
            Property.INSTANCE.writeProperties()
        }
        LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier] checkDeviceChanged : $changed")
        return changed
    }
}
