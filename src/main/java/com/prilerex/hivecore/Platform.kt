/*
 * Reads device and environment details for the library, such as identifiers, telephony codes,
 * locale, OS and CPU data. Every lookup that needs a Context uses
 * HiveCoreInitProvider.initContext. Most failures are logged as warnings and turned into null or
 * false instead of propagating. Country and language are read from the default Locale once and
 * then kept in memory until they come back null or blank. The advertising ID is fetched on a new
 * thread and delivered through a callback.
 */
package com.prilerex.hivecore

import android.Manifest
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.core.content.PermissionChecker
import com.prilerex.hivecore.Logger.LogType
import com.prilerex.hivecore.Logger.coreLog
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.Locale

object Platform {

    // for memory cache
    private var deviceLanguage: String? = null
    /**
     * Both caches are re-read on every call while they hold null or blank, so a failed first read
     * is retried later.
     */
    private var deviceCountry: String? = null

    private fun getAdvertisingClientInfo(): AdvertisingIdClient.Info? {
        return try {
            AdvertisingIdClient.getAdvertisingIdInfo(HiveCoreInitProvider.initContext)
        } catch (e: Exception) {
            coreLog(message = "[Platform] getAdvertisingClientInfo() Exception : ${e.toString()}", type = LogType.Warning)
            null
        }
    }

    /**
     * Google's advertising ID lookup blocks and refuses to run on the main thread, so it runs on a
     * new thread. The callback is invoked on that background thread. On failure it receives a null
     * id and false.
     */
    fun getAdvertisingInfo(callback: (id: String?, isLimitAdTrackingEnabled: Boolean) -> Unit) {
        val thread = Thread(Runnable {
            val info = getAdvertisingClientInfo()
            callback(info?.id, info?.isLimitAdTrackingEnabled ?: false)
        })
        thread.start()
    }

    fun getAndroidId(): String? {
        return try {
            Settings.Secure.getString(HiveCoreInitProvider.initContext.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            coreLog(message = "[Platform] getAndroidId() Exception : ${e.toString()}", type = LogType.Warning)
            null
        }
    }

    fun getMdn(): String? {
        // From API 23 the phone-state permission is granted at runtime and must be checked. Below
        // that it is granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            isGrantedPermission(Manifest.permission.READ_PHONE_STATE) == false) {
            return null
        }

        return try {
            val telephonyManager = HiveCoreInitProvider.initContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            telephonyManager.line1Number
        } catch (e: Exception) {
            coreLog(message = "[Platform] getMdn() Exception : ${e.toString()}", type = LogType.Warning)
            null
        }
    }

    fun getImei(): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            isGrantedPermission(Manifest.permission.READ_PHONE_STATE) == false) {
            return null
        }

        return try {
            val telephonyManager = HiveCoreInitProvider.initContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            telephonyManager.deviceId
        } catch (e: Exception) {
            coreLog(message = "[Platform] getImei() Exception : ${e.toString()}", type = LogType.Warning)
            null
        }
    }

    /**
     * Always returns null.
     */
    fun getMacAddress(): String? {
        coreLog(message = "[Platform] getMacAddress() default null")
        return null
    }

    fun getMcc(): String? {
        return try {
            val telephonyManager = HiveCoreInitProvider.initContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            // The first three digits are the MCC. For "45005" the result is "450". An empty
            // operator string makes substring throw, which the catch turns into null.
            val simOperator: String? = telephonyManager.networkOperator
            if (simOperator != null) {
                simOperator.substring(0, 3)
            } else {
                telephonyManager.simOperator?.substring(0, 3)
            }
        } catch (e: Exception) {
            coreLog(message = "[Platform] getMcc() Exception : ${e.toString()}", type = LogType.Warning)
            null
        }
    }

    fun getMnc(): String? {
        return try {
            val telephonyManager = HiveCoreInitProvider.initContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            val simOperator: String? = telephonyManager.networkOperator
            if (simOperator != null) {
                // Everything after the MCC is the MNC, so "45005" gives "05".
                simOperator.substring(3)
            } else {
                telephonyManager.simOperator?.substring(3)
            }
        } catch (e: Exception) {
            coreLog(message = "[Platform] getMnc() Exception : ${e.toString()}", type = LogType.Warning)
            null
        }
    }

    fun getCountry(): String? {
        if (deviceCountry.isNullOrBlank()) {
            try {
                // Uppercased with Locale.US so the result does not depend on the device's own case
                // rules.
                val country: String? = Locale.getDefault().country.uppercase(Locale.US)
                if (country.isNullOrBlank()) {
                    coreLog(message = "[Platform] getCountry() Error : Country is Empty")
                }
                deviceCountry = country
            } catch (e: Exception) {
                coreLog(message = "[Platform] getCountry() Exception : ${e.toString()}", type = LogType.Warning)
            }
        }
        return deviceCountry
    }

    fun getLanguage(): String? {
        if (deviceLanguage.isNullOrBlank()) {
            try {
                val language: String? = Locale.getDefault().language.lowercase(Locale.US)
                if (language.isNullOrBlank()) {
                    coreLog(message = "[Platform] getLanguage() Error : Language is Empty")
                }
                deviceLanguage = language
                // Java reports Indonesian with the legacy code "in", and this maps it to the ISO
                // code "id".
                if (deviceLanguage == "in") {
                    deviceLanguage = "id"
                }
            } catch (e: Exception) {
                coreLog(message = "[Platform] getLanguage() Exception : ${e.toString()}", type = LogType.Warning)
            }
        }
        return deviceLanguage
    }

    fun getOsVersion(): String? {
        return Build.VERSION.RELEASE
    }

    fun getOsAPILevel(): Int {
        return Build.VERSION.SDK_INT
    }

    fun getCpuType(): String {
        val cpuType = "unknown"
        val cpuAbi = System.getProperty("os.arch")

        // Order matters because the checks use substrings. For example, "armeabi-v7" must be
        // tested before "armeabi", and "86" catches both "x86" and "x86_64". An os.arch of
        // "armv7l" falls through to "armv7".
        return when {
            cpuAbi == null->
                cpuType

            cpuAbi.contains("armeabi-v7") ->
                "armeabi-v7a"

            cpuAbi.contains("armeabi") ->
                "armeabi"

            cpuAbi.contains("86") ->
                "x86"

            cpuAbi.contains("mips") ->
                "mips"

            cpuAbi.contains("aarch64") || cpuAbi.contains("arm64-v8a") ->
                "aarch64"

            cpuAbi.contains("armv7") ->
                "armv7"

            else ->
                cpuType
        }
    }

    fun getDeviceModel(): String? {
        return Build.MODEL
    }

    fun isGrantedPermission(permission: String): Boolean {
        return try {
            // Checks the permission for the calling process or this app. Any exception counts as
            // not granted.
            PermissionChecker.checkCallingOrSelfPermission(HiveCoreInitProvider.initContext, permission) == PermissionChecker.PERMISSION_GRANTED
        } catch (e: Exception) {
            coreLog(message = "[Platform] isGrantedPermission() Exception : ${e.toString()}", type = LogType.Warning)
            false
        }
    }

    /**
     * Always returns the same one-letter constant.
     */
    fun getPlatform(): String? {
        return "A"
    }

    // request builders read it as a property, older callers call getPlatform()
    val platform: String?
        @JvmName("platformValue") get() = getPlatform()
}
