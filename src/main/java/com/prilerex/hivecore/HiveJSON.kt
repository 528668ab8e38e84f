package com.prilerex.hivecore

import org.json.JSONObject
import java.util.Locale
import java.util.TimeZone

/*
 * JSON helpers the request bodies are built with. A key put without a value gets the core's own
 * value for it (app, device, configuration), or JSON null when the core has none, so every body
 * lists its keys even before the caller fills them with setParam.
 */

/** The core's value for [key], or null when the core does not know that key. */
private fun coreDefault(key: HiveKeys): Any? = try {
    when (key) {
        HiveKeys.KEY_appid -> Configuration.appId
        HiveKeys.KEY_server_id -> Configuration.serverId
        HiveKeys.KEY_game_language -> Configuration.gameLanguage
        HiveKeys.KEY_hive_country -> Configuration.hiveCountry
        HiveKeys.KEY_timezone -> Configuration.timezone
        HiveKeys.KEY_sdk_version -> Configuration.sdkVersion
        HiveKeys.KEY_analytics_id -> Configuration.analyticsId
        HiveKeys.KEY_age_gate_u13 -> Configuration.ageGateU13
        HiveKeys.KEY_zone -> Configuration.zone.value
        HiveKeys.KEY_language -> Platform.getLanguage()
        HiveKeys.KEY_country -> Platform.getCountry()
        HiveKeys.KEY_platform, HiveKeys.KEY_os -> Platform.getPlatform()
        HiveKeys.KEY_osversion, HiveKeys.KEY_os_version -> Platform.getOsVersion()
        HiveKeys.KEY_os_api_level -> Platform.getOsAPILevel()
        HiveKeys.KEY_device, HiveKeys.KEY_device_model -> Platform.getDeviceModel()
        HiveKeys.KEY_mcc -> Platform.getMcc()
        HiveKeys.KEY_mnc -> Platform.getMnc()
        HiveKeys.KEY_mdn -> Platform.getMdn()
        HiveKeys.KEY_imei -> Platform.getImei()
        HiveKeys.KEY_android_id -> Platform.getAndroidId()
        HiveKeys.KEY_appversion, HiveKeys.KEY_app_version -> Product.buildVersion
        else -> null
    }
} catch (e: Exception) {
    // a value that can't be read (no context yet...) is sent as null rather than failing the body
    Logger.coreLog("[put] default of ${key.value} failed : $e", Logger.LogType.Warning)
    null
}

/** Puts the core's value for [key], or JSON null when it has none. */
fun put(json: JSONObject, key: HiveKeys): JSONObject = json.put(key.value, coreDefault(key) ?: JSONObject.NULL)

/** As JSONObject.put: a null [value] removes the key. The receiver forms below differ only in JVM name. */
fun put(json: JSONObject, key: HiveKeys, value: Any?): JSONObject = json.put(key.value, value)

@JvmName("putKey")
fun JSONObject.put(key: HiveKeys): JSONObject = put(this, key)

@JvmName("putKeyValue")
fun JSONObject.put(key: HiveKeys, value: Any?): JSONObject = put(this, key, value)

/** Puts [value] only when it is not null, leaving an earlier value of [key] in place otherwise. */
fun putCheck(json: JSONObject, key: String, value: Any?): JSONObject =
    if (value != null) json.put(key, value) else json

/** The global parameters every web page and platform body carries, each with the core's value. */
private val CI_KEYS = listOf(
    HiveKeys.KEY_appid,
    HiveKeys.KEY_app_version,
    HiveKeys.KEY_sdk_version,
    HiveKeys.KEY_os,
    HiveKeys.KEY_os_version,
    HiveKeys.KEY_os_api_level,
    HiveKeys.KEY_device_model,
    HiveKeys.KEY_country,
    HiveKeys.KEY_game_language,
    HiveKeys.KEY_hive_country,
    HiveKeys.KEY_timezone,
    HiveKeys.KEY_server_id,
    HiveKeys.KEY_analytics_id,
    HiveKeys.KEY_age_gate_u13,
    HiveKeys.KEY_zone
)

fun putCI(json: JSONObject): JSONObject = json.apply { CI_KEYS.forEach { put(this, it) } }

@JvmName("putCIExtension")
fun JSONObject.putCI(): JSONObject = putCI(this)

/**
 * The server sends the player's time zone with the agreement answer; until it has, and for any
 * field it left out, the device's zone fills in, so the timezone sent back always names a zone.
 */
internal fun putHiveTimeZone(json: JSONObject) {
    try {
        val tz = TimeZone.getDefault()
        val inDst = tz.inDaylightTime(java.util.Date())
        if (!json.has(HiveKeys.KEY_zone_id.value)) json.put(HiveKeys.KEY_zone_id.value, tz.id)
        if (!json.has(HiveKeys.KEY_zone_name.value)) json.put(HiveKeys.KEY_zone_name.value, tz.getDisplayName(inDst, TimeZone.LONG, Locale.US))
        if (!json.has(HiveKeys.KEY_abbreviation.value)) json.put(HiveKeys.KEY_abbreviation.value, tz.getDisplayName(inDst, TimeZone.SHORT, Locale.US))
        if (!json.has(HiveKeys.KEY_gmt_offset.value)) json.put(HiveKeys.KEY_gmt_offset.value, tz.getOffset(System.currentTimeMillis()) / 1000)
        if (!json.has(HiveKeys.KEY_dst.value)) json.put(HiveKeys.KEY_dst.value, if (inDst) 1 else 0)
    } catch (e: Exception) {
        Logger.coreLog("[putHiveTimeZone] $e", Logger.LogType.Warning)
    }
}
