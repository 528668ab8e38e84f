/*
 * Gathers device, display, locale and identifier data and supplies generic helpers for
 * reflection-based JSON and map conversion, Java serialization to hex text, threading and resource
 * lookup, all as members of one singleton object. Identifier getters such as androidId, deviceID,
 * advertisingId and mobileDeviceNumber first call getAgeGateU13 with their hwIds key and return
 * null when it reports true, so per-identifier flags in hwIds take precedence over the global
 * Configuration.ageGateU13 setting. The advertising ID is filled asynchronously: reading it while
 * it is empty starts updateAdvertisingId, and the Platform callback later stores the ID and the
 * limit-ad-tracking flag. executeAsync combines a fixed thread pool with a main-looper handler,
 * and both are created when the object is initialised. The conversion helpers recurse through
 * nested maps, lists, JSONObject and JSONArray values, and read or write public properties and
 * declared fields by name.
 */
package com.galvivo.base

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.text.ClipboardManager
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.View
import androidx.annotation.MainThread
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Platform
import com.prilerex.hivecore.Product
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.galvivo.HiveActivity
import com.galvivo.standalone.HiveLifecycle
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.math.BigInteger
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.reflect.KProperty1
import kotlin.reflect.KVisibility
import kotlin.reflect.full.memberProperties
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * As a Kotlin object, all state here, including hwIds, systemUI and the caches, is process-wide
 * and shared by every caller and thread.
 */
object Android {
    /**
     * Null means the emulator check has not completed yet. isEmulator then stores "" when no
     * emulator was found or the check threw, and the detected name otherwise, so later calls
     * return the stored value without running the detector again.
     */
    internal var cachedEmulatorResult: String? = null
    val TAG: String = Android::class.java.simpleName

    /**
     * Written only by the updateAdvertisingId callback. isLimitAdTracking() reports it unless the
     * age gate for its key applies.
     */
    private var isLimitAdTracking: Boolean = false
    /**
     * Set while an advertising-info request is in flight and cleared only by its callback, so
     * further updateAdvertisingId calls return at once until Platform reports back.
     */
    private var isUpdating: Boolean = false

    /**
     * Maps an identifier key such as HW_IDS_IMEI to whether that identifier may be read.
     * getAgeGateU13 checks this map first, and keys that are absent fall back to
     * Configuration.ageGateU13.
     */
    val hwIds: HashMap<String, Boolean> = HashMap()

    /**
     * Keys for hwIds. Each gated getter passes one of these to getAgeGateU13, and the MCC key also
     * gates getNetworkCountryIso.
     */
    val HW_IDS_ANDROID_ID = "androidId"
    val HW_IDS_IMEI = "imei"
    val HW_IDS_ADVERTISING_ID = "advertisingId"
    val HW_IDS_IS_LIMIT_AD_TRACKING = "isLimitAdTracking"

    val HW_IDS_VENDOR_ID = "vendorId"
    val HW_IDS_DEVICE_TOKEN = "deviceToken"

    val HW_IDS_DEVICE_MODEL = "deviceModel"
    val HW_IDS_MDN = "mdn"
    val HW_IDS_MCC = "mcc"
    val HW_IDS_MNC = "mnc"

    /**
     * Returns true when the identifier must be withheld. For a non-blank key present in hwIds the
     * stored value is inverted: hwIds["imei"] = true gives false, so deviceID is read, and
     * hwIds["imei"] = false gives true, so deviceID is null. A null, blank or absent key uses
     * Configuration.ageGateU13 directly.
     */
    private fun getAgeGateU13(hwIdsKey: String?): Boolean {
        var response = true

        if (hwIdsKey != null && !hwIdsKey.isBlank() && hwIds.containsKey(hwIdsKey)) {
            // A key that is present but mapped to null counts as withheld.
            if (hwIds[hwIdsKey] == null) {
                response = true
            } else {
                response = !hwIds[hwIdsKey]!!
            }
        } else {
            response = Configuration.ageGateU13
        }

        return response
    }

    /**
     * package 명을 가져온다.
     */
    val packageName: String?
        get() = Product.appIdentifier

    /**
     * 애플리케이션의 이름을 반환한다.
     * @return Returns "Sample Application".
     */
    val applicationName: String
        get() = Product.applicationName

    val appVersion: String?
        get() = Product.buildVersion

    val appVersionCode: Int
        get() = Product.appVersionCode

    fun isGrantedPermission(permission: String): Boolean {
        return Platform.isGrantedPermission(permission)
    }

    /**
     * Null whenever getAgeGateU13 reports the HW_IDS_ANDROID_ID key as withheld.
     */
    val androidId: String?
        get() = if (getAgeGateU13(HW_IDS_ANDROID_ID)) {
            null
        } else {
            internalGetAndroidId()
        }

    /**
     * Reads the ID from Platform with no age-gate check, unlike the androidId property.
     */
    internal fun internalGetAndroidId(): String? {
        return Platform.getAndroidId()
    }

    /**
     * Gated by HW_IDS_DEVICE_MODEL and null when that key is withheld.
     */
    val deviceModel: String?
        get() = if (getAgeGateU13(HW_IDS_DEVICE_MODEL)) {
            null
        } else {
            Platform.getDeviceModel()
        }

    /**
     * Returns the IMEI from Platform, gated by the HW_IDS_IMEI key.
     */
    val deviceID: String?
        get() = if (getAgeGateU13(HW_IDS_IMEI)) {
            null
        } else {
            Platform.getImei()
        }

    /**
     * From API 17 the real size of the default display is used, which includes areas taken by
     * system decorations such as the navigation bar. Older releases fall back to getDisplaySize.
     */
    fun getRealDisplaySize(activity: Activity): Point {
        if (Build.VERSION.SDK_INT >= 17) {
            val point = Point()
            val windowManager = activity.windowManager
            windowManager.getDefaultDisplay().getRealSize(point)
            return Point(point.x, point.y)
        } else {
            return getDisplaySize(activity)
        }
    }

    /**
     * Returns the usable display size: getSize from API 13, and otherwise the width and height
     * from DisplayMetrics.
     */
    @SuppressLint("NewApi")
    fun getDisplaySize(activity: Activity): Point {
        val point = Point()
        val windowManager = activity.getWindowManager()
        val defaultDisplay = windowManager.getDefaultDisplay()
        if (Build.VERSION.SDK_INT >= 13) {
            defaultDisplay.getSize(point)
            return Point(point.x, point.y)
        }
        val displayMetrics = DisplayMetrics()
        defaultDisplay.getMetrics(displayMetrics)
        return Point(displayMetrics.widthPixels, displayMetrics.heightPixels)
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and converts it to pixels.
     * Returns 0 on extra-large screen layouts and when no resource with that name is found.
     */
    fun getStatusBarHeight(context: Context): Int {
        var result = 0
        if ((context.resources.getConfiguration().screenLayout and android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) != android.content.res.Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            val resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                result = context.getResources().getDimensionPixelSize(resourceId)
            }
        }
        return result
    }

    /**
     * Applies the flags from getHiveUiFlags. A null view is logged and ignored.
     */
    internal fun setSystemUiVisibility(view: View?) {
        if (view == null) {
            Logger.i(TAG, "setSystemUiVisibility() view is null.")
            return
        }

        view.systemUiVisibility = getHiveUiFlags()
    }

    /**
     * Applies the flags once now, then registers a listener that reapplies them on every
     * visibility change, so bars the system shows again are hidden once more by the same flags.
     */
    fun setOnSystemUiVisibilityChangeListener(view: View?) {
        if (view == null) {
            Logger.i(TAG, "setOnSystemUiVisibilityChangeListener() view is null.")
            return
        }

        setSystemUiVisibility(view)
        // re-apply the hive flags whenever the system changes the visibility
        view.setOnSystemUiVisibilityChangeListener { setSystemUiVisibility(view) }
    }

    /**
     * A nonzero value replaces the default flag set built in getHiveUiFlags; 0 selects the
     * defaults.
     */
    var systemUI = 0
    /**
     * Returns systemUI unchanged when it is nonzero. With 0 it combines hide-navigation,
     * fullscreen, layout-stable, layout-hide-navigation and layout-fullscreen, and adds
     * immersive-sticky from KitKat on, which gives a full-screen immersive layout.
     */
    internal fun getHiveUiFlags(): Int {
        var res = systemUI

        if (systemUI == 0) {
            res = 0
            res = res or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            res = res or View.SYSTEM_UI_FLAG_FULLSCREEN
            res = res or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            res = res or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            res = res or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                res = res or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
        }

        return res
    }

    val OSVersion: String?
        get() = Platform.getOsVersion()

    val OSVersionCode: Int
        get() = Platform.getOsAPILevel()

    /**
     * Below Gingerbread the serial comes from the ro.serialno system property, read by reflection,
     * and any failure leaves null. Later releases read Build.SERIAL. No age-gate key applies to
     * this value.
     */
    val deviceSerialNumber: String?
        @SuppressLint("HardwareIds")
        get() {
            var serialnum: String? = null
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                try {
                    val c: Class<*> = Class.forName("android.os.SystemProperties")
                    val get = c.getMethod("get", String::class.java)
                    serialnum = get.invoke(c, "ro.serialno") as String?
                } catch (ex: Exception) {
                }
            } else {
                serialnum = Build.SERIAL
            }
            return serialnum
        }

    /* device language setting */
    /**
     * 국가를 반환한다.
     * @return Returns "KR".
     */
    val country: String?
        get() = Platform.getCountry()

    /**
     * 현재 사용중인 언어를 반환한다.
     * @return Returns "ko".
     */
    val language: String?
        get() = Platform.getLanguage()

    /** server query langCode
     * 현재 사용중인 언어를 문자 형태로 반환한다.
     * @return Returns "ko".
     */
    val languageCode: String?
        get() = getLanguageAddScriptCode(this.language)

    /** local factors of language. 지역적 형태를 판단한다.
     * 서버로 요청하는 국가코드로 치환.
     * 예) JA -> ja
     * @param argLanguage 디폴트 언어코드
     * @return null or national_code
     */
    fun getLanguageAddScriptCode(argLanguage: String?): String? {
        // Maps a device language to the server code by trying, in order, language-script,
        // language_COUNTRY and the bare language against listCodeJson. Example: "zh" on a zh_TW
        // locale with an empty script first tries "zh-" (a miss) and then "zh_TW", giving
        // "zh-hant". "en" on en_US misses "en-" and "en_US", and the bare "en" then gives "en".
        // Unknown languages come back exactly as passed.
        var codeLanguage = argLanguage
        val listCodeJson: JSONObject
        try {
            listCodeJson = JSONObject(
                """{"ko":"ko","en":"en","ja":"ja","zh-hans":"zh-hans","zh-hant":"zh-hant","ru":"ru","de":"de","fr":"fr","es":"es","id":"id","th":"th","tr":"tr","vi":"vi","it":"it","pt":"pt","zh":"exception","zh_HK":"zh-hant","zh_TW":"zh-hant","zh_MO":"zh-hant","zh_CN":"zh-hans","zh_SG":"zh-hans"}"""
            )
        } catch (e: JSONException) {
            e.printStackTrace()
            return argLanguage
        }

        // Used only when the bare-language lookup yields "exception", so "zh" resolves to
        // "zh-hant".
        var listFallbackJson: JSONObject? = null
        try {
            listFallbackJson = JSONObject("""{"zh":"zh-hant"}""")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        //랭귀지
        codeLanguage = codeLanguage?.lowercase(Locale.US) //소문자.

        // From Lollipop, Locale.getScript returns an empty string when the locale has no script,
        // so codeScript is null only on older releases or when reading it threw.
        var codeScript: String? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                codeScript = Locale.getDefault().script //zh-Hans
            } catch (ex: Exception) {
                ex.stackTrace
            }
        }

        val country = Locale.getDefault().country //대소문자.
        var codeCountry: String? = country.uppercase(Locale.US) //대문자.변환. CN KR 스크립트에 넣기위해.

        // A region that is not an ISO country code is dropped from the country step. On older
        // releases, where no script was read, it is lowercased and tried as the script instead.
        if (!Locale.getISOCountries().toMutableSet().contains(codeCountry)) {
            //국가지정있지만 적당한 나라 아닌경우
            if (codeScript == null && codeCountry != null) {
                codeScript = codeCountry.lowercase(Locale.US)
            }
            codeCountry = null
        }

        // language code 생성.
        if (codeScript != null) {
            // Lowercases both parts, so "zh" with script "Hant" becomes "zh-hant" to match the
            // table keys. A table value of "exception" counts as a miss.
            val scriptLanguage =
                String.format("%s-%s", codeLanguage, codeScript).lowercase(Locale.US) // ko-hans, zh-cn, en-us
            try {
                val result = listCodeJson.optString(scriptLanguage, null)
                if (result != null && result != "exception") {
                    return result
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        if (codeCountry != null) {
            // Keeps the country uppercase to match keys such as "zh_CN". This step runs only for
            // recognised ISO countries.
            val countryLanguage =
                String.format("%s_%s", codeLanguage, codeCountry) // ko_KR, zh_CN, en_US
            try {
                val result = listCodeJson.optString(countryLanguage, null)
                if (result != null && result != "exception") {
                    return result
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        // fallback 처리.
        codeLanguage = argLanguage?.lowercase(Locale.US)
        // The bare lookup lowercases argLanguage again, which equals codeLanguage at this point.
        var result = try {
            listCodeJson.optString(codeLanguage, null)
        } catch (e: Exception) {
            e.stackTrace
            null
        }
        // A miss returns argLanguage unchanged, in its original case.
        if (result == null) {
            return argLanguage
        } else if (result == "exception") {
            //fallback 지원
            if (listFallbackJson != null) {
                // For "zh" this yields "zh-hant". A language mapped to "exception" that has no
                // fallback entry ends with argLanguage.
                result = try {
                    listFallbackJson.optString(codeLanguage, null)
                } catch (e: Exception) {
                    null
                }
            } else {
                return argLanguage
            }
        }
        return if (result != null) {
            result
        } else {
            argLanguage
        }
    }

    /**
     * The getter returns the value stored at the moment of the call. While that value is null, the
     * call starts updateAdvertisingId and still returns null, and later reads see the ID once the
     * callback has stored it. When the HW_IDS_ADVERTISING_ID gate applies, it returns null without
     * starting a fetch.
     */
    var advertisingId: String? = null
        get() {
            if (getAgeGateU13(HW_IDS_ADVERTISING_ID)) {
                return null
            } else {
                val localAdIdForGet = field
                if (localAdIdForGet == null) {
                    updateAdvertisingId()
                }
                return localAdIdForGet
            }
        }
        private set

    /**
     * Returns false, not the stored flag, when HW_IDS_IS_LIMIT_AD_TRACKING is withheld.
     */
    fun isLimitAdTracking(): Boolean {
        return if (getAgeGateU13(HW_IDS_IS_LIMIT_AD_TRACKING)) {
            false
        } else {
            isLimitAdTracking
        }
    }

    /**
     * Synchronized so that two threads cannot both see isUpdating as false and start two requests.
     * Only the callback clears isUpdating, so a new request can start only after the previous one
     * has reported.
     */
    @Synchronized
    fun updateAdvertisingId() {
        if (isUpdating) {
            return
        } else {
            isUpdating = true
        }
        Platform.getAdvertisingInfo { adId, limitAdTracking ->
            advertisingId = adId
            isLimitAdTracking = limitAdTracking
            isUpdating = false
        }
    }

    /**
     * 클립보드 메모리에 문자열을 복사한다.
     * @param context
     * @param label
     * @param text
     */
    @SuppressLint("NewApi")
    fun copyToClipboard(context: Context, label: String, text: String) {
        // Before Honeycomb only the text ClipboardManager exists, so the label is dropped there.
        // Later releases store a plain-text ClipData that carries the label.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

            // This method is deprecated but must be used for the compatibility
            clipboard.text = text
        } else {
            val clipboard =
                context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            val clip = ClipData.newPlainText(label, text)
            clipboard.setPrimaryClip(clip)
        }
    }

    /**
     * 메인 CPU에서 사용되는 cpu 유형을 반환한다.
     * @return Returns "arm/armv7a/v7/Features: neon".
     */
    val CPUType: String
        get() = Platform.getCpuType()

    /**
     * Returns the detected emulator name, or "" for a real device or when detection threw, and
     * uses the cached result after the first completed call. The detector is built from
     * HiveActivity.getRecentActivity(), and any exception is logged as a warning.
     */
    @MainThread
    fun isEmulator(): String {
        if (cachedEmulatorResult != null) {
            return cachedEmulatorResult!!
        }

        try {
            val detector = EmulatorDetector(HiveActivity.getRecentActivity())
            val emulator = detector.checkEmulator()
            if (emulator == null) {
                cachedEmulatorResult = ""
            } else {
                cachedEmulatorResult = emulator.emulatorName
                return emulator.emulatorName
            }
        } catch (e: Exception) {
            cachedEmulatorResult = ""
            Logger.w(e.toString())
        }
        return ""
    }

    /**
     * Reports a rooted device when any listed su binary or superuser path exists. Only if none
     * exists does it try to run "su", and a process that starts at all counts as root; that
     * process is destroyed immediately.
     */
    fun isRooting(): Boolean {
        val filePaths: Array<String> = arrayOf(
            "/system/bin/su",
            "/system/xbin/su",
            "/system/app/Superuser.apk",
            "/data/data/com.noshufou.android.su",
            "/sbin/su",
            "/system/bin/failsafe/su",
            "/system/sd/xbin/su",
            "/data/local/su",
            "/data/local/bin/su",
            "/data/local/xbin/su"
        )
        // OR-ing over every path checks all of them, even after a match.
        var isRooting = false
        for (filePath in filePaths) {
            isRooting = isRooting or File(filePath).exists()
        }
        if (!isRooting) {
            try {
                Runtime.getRuntime().exec("su").destroy()
                isRooting = true
            } catch (_: Exception) {
            }
        }
        return isRooting
    }

    /**
     * Mac 어드레스 정보를 가져온다.
     */
    @get:Deprecated("")
    val macAddress: String?
        get() = Platform.getMacAddress()

    /**
     * Gated by HW_IDS_MDN. internalGetMobileDeviceNumber reads the same value without the gate.
     */
    val mobileDeviceNumber: String?
        @SuppressLint("HardwareIds")
        get() = if (getAgeGateU13(HW_IDS_MDN)) {
            null
        } else {
            internalGetMobileDeviceNumber()
        }

    fun internalGetMobileDeviceNumber(): String? {
        return Platform.getMdn()
    }

    /**
     * MCC 를 반환한다.
     * @return Returns "1".
     */
    val mobileCountryCode: String?
        get() = Platform.getMcc()

    /**
     * MNC 를 반환한다.
     * @return Returns "1".
     */
    val mobileNetworkCode: String?
        get() = Platform.getMnc()

    /**
     * Withheld under the HW_IDS_MCC key. Otherwise returns the ISO country code of the current
     * network from TelephonyManager, or null if the lookup throws.
     */
    fun getNetworkCountryIso(context: Context): String? {
        if (getAgeGateU13(HW_IDS_MCC)) {
            return null
        }
        try {
            val telephonyManager =
                context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            return telephonyManager.networkCountryIso
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Calls the first public method whose name matches, with no check on parameter types. Because
     * Class.getMethods returns methods in no specified order, overloads are not told apart. The
     * method is invoked with a null receiver, so it must be static. Returns null for void methods
     * and the method's result otherwise, and a null objList means no arguments. A missing class or
     * method, or any exception, yields "".
     */
    fun invokeStaticMethod(className: String, methodName: String, objList: Array<Any?>?): Any? {
        try {
            val c = Class.forName(className)
            val methods = c.methods
            for (i in methods.indices) {
                if (methods[i].name == methodName) {
                    return if (methods[i].returnType.name == "void") {
                        methods[i].invoke(null, *(objList ?: arrayOf()))
                        null
                    } else {
                        methods[i].invoke(null, *(objList ?: arrayOf()))
                    }
                }
            }
        } catch (ex: Exception) {
        }
        return ""
    }

    /**
     * Recursively turns Maps into JSONObjects, keyed by each key's toString(), and any Iterable
     * into a JSONArray. Other values, including null and arrays, are returned unchanged. An
     * exception while converting a map or list gives an empty JSONObject in its place.
     */
    fun mapToJSON(mapObject: Any?): Any? {
        try {
            if (mapObject is Map<*, *>) {
                val jObject = JSONObject()
                for (key in mapObject.keys) {
                    jObject.put(key.toString(), mapToJSON(mapObject[key]))
                }
                return jObject
            } else if (mapObject is Iterable<*>) { // is java.util.List<*>
                val jArray = JSONArray()
                for (value in mapObject) {
                    jArray.put(mapToJSON(value))
                }
                return jArray
            } else {
                return mapObject
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            return JSONObject()
        }
    }

    /**
     * jsonObject -> Map 변환.
     * jsonToList() 의 경우 주의 요구.
     * @param jsonObject
     * @return Map<String, Any>
     */
    fun jsonToMap(jsonObject: JSONObject): Map<String, Any?> {
        // The LinkedHashMap keeps the JSON key iteration order. Nested JSONArray and JSONObject
        // values are converted recursively, and other values, including JSONObject.NULL, are
        // stored as given.
        val retMap: Map<String, Any?> = LinkedHashMap()
        val keyIterator = jsonObject.keys()
        var value: Any?
        while (keyIterator.hasNext()) {
            val key = keyIterator.next()
            value = jsonObject.opt(key)
            when (value) {
                is JSONArray -> {
                    value = jsonToList(value)
                }

                is JSONObject -> {
                    value = jsonToMap(value)
                }
            }
            (retMap as MutableMap<String, Any?>)[key] = value
        }
        return retMap
    }

    /**
     * jsonArray -> List 변환.
     * List<Any> 로 변환하기에 안드로이드의 Map 의 value 값in Any 와 호환이 떨어짐.
     * 변환 시 type 을 대체 하여 달아줘야함.
     * @param jsonArray
     * @return List<Any>
     */
    fun jsonToList(jsonArray: JSONArray?): List<Any> {
        // Nested values are converted as in jsonToMap. Elements for which opt returns null are
        // skipped, so the list can be shorter than the array.
        val retList: MutableList<Any> = ArrayList()
        var value: Any
        if (jsonArray != null) {
            for (idx in 0..<jsonArray.length()) {
                value = jsonArray.opt(idx) ?: continue
                if (value is JSONArray) {
                    value = jsonToList(value)
                } else if (value is JSONObject) {
                    value = jsonToMap(value)
                }
                retList.add(value)
            }
        }
        return retList
    }

    /**
     * Reads every public Kotlin member property of obj's runtime class by reflection. Arrays and
     * Iterables become JSONArrays with null elements dropped and DataModel elements replaced by
     * their toJSON(). Enums are stored by name, and other values are put directly. A failed put
     * leaves that property out, and a null value leaves no key.
     */
    fun fieldToJSON(obj: Any): JSONObject {
        val jsonData = JSONObject()
        val publicAccessFields: MutableList<KProperty1<Any, *>> = ArrayList()

        for (prop in obj::class.memberProperties) {
            if (prop.visibility == KVisibility.PUBLIC) {
                publicAccessFields.add(prop as KProperty1<Any, *>)
            }
        }

        for (property in publicAccessFields) {
            try {
                val key = property.name
                val objValue = property.get(obj)
                if (objValue is Array<*>) {
                    val jsonArray = JSONArray()

                    for (objTemp in objValue) {
                        if (objTemp != null) {
                            if (objTemp is DataModel) {
                                jsonArray.put(objTemp.toJSON())
                            } else {
                                jsonArray.put(objTemp)
                            }
                        }
                    }

                    try {
                        jsonData.put(key, jsonArray)
                    } catch (_: JSONException) {
                    }
                } else if (objValue is Iterable<*>) {
                    val jsonArray = JSONArray()
                    for (objTemp in objValue) {
                        if (objTemp != null) {
                            if (objTemp is DataModel) {
                                jsonArray.put(objTemp.toJSON())
                            } else {
                                jsonArray.put(objTemp)
                            }
                        }
                    }
                    try {
                        jsonData.put(key, jsonArray)
                    } catch (_: JSONException) {
                    }
                } else if (objValue is Enum<*>) {
                    try {
                        jsonData.put(key, objValue.name)
                    } catch (_: JSONException) {
                    }
                } else {
                    try {
                        jsonData.put(key, objValue)
                    } catch (_: JSONException) {
                    }
                }
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }

        return jsonData
    }

    /**
     * @param obj the object to be converted by the map
     * @return the converted map
     */
    fun fieldToMap(obj: Any): Map<String, Any> {
        // Selects public properties as fieldToJSON does, but keeps arrays, Lists and other
        // Iterables as the original objects and stores enums by name. Properties whose value is
        // null are omitted, and the HashMap keeps no property order.
        val fieldData = HashMap<String, Any>()
        val publicAccessFields: MutableList<KProperty1<Any, *>> = ArrayList()

        for (prop in obj::class.memberProperties) {
            if (prop.visibility == KVisibility.PUBLIC) {
                publicAccessFields.add(prop as KProperty1<Any, *>)
            }
        }

        for (property in publicAccessFields) {
            try {
                val key = property.name
                val objValue = property.get(obj)

                if (objValue is Array<*>) {
                    fieldData[key] = objValue
                    continue
                } else if (objValue is List<*>) {
                    fieldData[key] = objValue
                    continue
                } else if (objValue is Iterable<*>) {
                    fieldData[key] = objValue
                } else if (objValue is Enum<*>) {
                    fieldData[key] = objValue.name
                    continue
                }
                // Reached by non-List Iterables and by plain values; a non-null Iterable is
                // written again with the same value.
                if (objValue != null) {
                    fieldData[key] = objValue
                }
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }

        return fieldData
    }

    /**
     * @param json [JSONObject]
     * @param returnType fill to type object
     * @param <T>
     * @return the object should have the fields that have to be filled
     */
    fun <T> fromJSON(json: JSONObject, returnType: Class<T>): T? {
        // Builds a T through its no-argument constructor and fills each field declared directly on
        // returnType from the JSON value with the same name; inherited fields are not visited.
        // Returns null if the instance cannot be created. Keys missing from json leave fields
        // untouched, and a value that cannot be assigned is logged while the field keeps its
        // default.
        val declaredFields = returnType.declaredFields

        var instance: T? = null

        try {
            instance = returnType.newInstance()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
            return instance
        } catch (e: InstantiationException) {
            e.printStackTrace()
            return instance
        }

        for (field in declaredFields) {
            try {
                // setAccessible lets private fields be written.
                field.isAccessible = true

                val key = field.name
                val jsonObject = json.opt(key) //object is null?
                val type = field.type //fields type
                // has() separates a missing key from one mapped to JSONObject.NULL; the latter
                // goes on to the type checks.
                if (!json.has(key)) { //json data don't have the key
                    continue
                }

                // Array fields need a non-empty JSONArray. Each element is stored as its raw JSON
                // value, and an element that does not fit the component type is skipped, leaving
                // that slot at its default. An empty or non-array value leaves the field as it
                // was.
                if (type.isArray) {
                    val jArrData = json.optJSONArray(key)
                    if (jArrData != null && jArrData.length() > 0) {
                        val arrayInstance = java.lang.reflect.Array.newInstance(
                            type.componentType, jArrData.length()
                        )
                        for (i in 0..<jArrData.length()) {
                            try {
                                val iJSON = jArrData.get(i)
                                java.lang.reflect.Array.set(
                                    arrayInstance, i, iJSON
                                )
                            } catch (_: Exception) {
                            }
                        }
                        field[instance] = arrayInstance
                    }
                } else if (type.isAssignableFrom(MutableList::class.java) || type.isAssignableFrom(
                        ArrayList::class.java
                    )
                ) {
                    // Fields whose type is List, ArrayList or any type those can be assigned to
                    // receive an ArrayList of the raw JSON elements, so nested objects stay
                    // JSONObject. An empty array leaves the field unchanged.
                    val jsonArray = json.optJSONArray(key)
                    if (jsonArray != null && jsonArray.length() > 0) {
                        val list: MutableList<Any> = ArrayList()
                        for (i in 0..<jsonArray.length()) {
                            try {
                                val jsonValue = jsonArray.get(i)
                                if (jsonValue != null) {
                                    list.add(jsonValue)
                                }
                            } catch (_: JSONException) {
                            }
                        }
                        field[instance] = list
                    }
                } else if (type.isEnum) {
                    // An enum field accepts an instance of its own type, or a string that matches
                    // a constant's exact name. An unmatched string leaves the field unchanged.
                    if (type.isInstance(jsonObject)) {
                        field[instance] = jsonObject
                    } else if (jsonObject is String) {
                        enumConstantOf(type, jsonObject)?.let { field[instance] = it }
                    }
                } else if (java.lang.Boolean.TYPE == type) {
                    // Only primitive boolean uses optBoolean, which also accepts the strings
                    // "true" and "false" and otherwise gives false. A boxed Boolean field takes
                    // the else branch.
                    field[instance] = json.optBoolean(key)
                } else {
                    // Other fields receive the raw value. A mismatch, such as an Integer into a
                    // String field, throws IllegalArgumentException, which is logged and leaves
                    // the default.
                    field[instance] = jsonObject
                }
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            } catch (e: ClassCastException) {
                e.printStackTrace()
            }
        }

        return instance
    }

    /**
     * @param mapData map data that will be converted
     * @param returnType [Map]의 값을 설정할 타입
     * @param <T>
     * @return result data
     */
    fun <T> fromMap(mapData: Map<String, Any>, returnType: Class<T>): T? {
        // Walks the fields the same way as fromJSON. Errors on single fields are ignored silently,
        // only a failed construction is logged, and null is returned when the instance cannot be
        // created.
        val declaredFields = returnType.declaredFields

        var instance: T? = null

        try {
            instance = returnType.newInstance()

            for (field in declaredFields) {
                try {
                    field.isAccessible = true
                    val key = field.name
                    if (mapData.containsKey(key)) {
                        val value = mapData[key]
                        val type = field.type
                        // Only String[] fields get special handling: an array value is assigned
                        // directly, and a String is split on commas, so "a,b,c" becomes
                        // ["a","b","c"]. Other array types fall through to plain assignment.
                        if (type.isArray && Array<String>::class.java == type) {
                            if (value is Array<*>) {
                                field[instance] = value
                            } else if (value is String) {
                                field[instance] = TextUtils.split(value, ",")
                            }
                        } else if (type.isEnum) {
                            if (type.isInstance(value)) {
                                field[instance] = value
                            } else if (value is String) {
                                enumConstantOf(type, value)?.let { field[instance] = it }
                            }
                        } else if (java.lang.Boolean.TYPE == type) {
                            if (value is Boolean) {
                                field[instance] = value
                            } else if (value is String) {
                                // String.toBoolean is true only for "true", ignoring case, so
                                // "yes" or "1" give false.
                                field[instance] = value.toBoolean()
                            }
                        } else {
                            field[instance] = value
                        }
                    }
                } catch (_: IllegalAccessException) {
                } catch (_: IllegalArgumentException) {
                } catch (_: ClassCastException) {
                }
            }
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: InstantiationException) {
            e.printStackTrace()
        }

        return instance
    }

    /**
     * @param obj
     * @return a hex string of the serialized object
     */
    fun serialize(obj: Any): String? {
        // Java-serializes obj, reads the bytes as a signed BigInteger and returns its base-16
        // text. obj must be Serializable; otherwise the exception is printed and null is returned.
        return try {
            val byteArrayOutputStream = ByteArrayOutputStream()
            val objOut = ObjectOutputStream(byteArrayOutputStream)
            objOut.writeObject(obj)
            val printableBaseBinary = BigInteger(byteArrayOutputStream.toByteArray())
            printableBaseBinary.toString(16) //hex string
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
    }

    /**
     * @param hexString a string that converted by serialize
     * @return the object deserialized from a hex string
     */
    fun deserialize(hexString: String): Any? {
        try {
            // Rebuilds the bytes with BigInteger.toByteArray and reads one object. Malformed hex,
            // a broken stream or an unknown class returns null.
            val value = BigInteger(hexString, 16)
            val inputStream = ByteArrayInputStream(value.toByteArray())
            val objIn = ObjectInputStream(inputStream)
            return objIn.readObject()
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Runs a runnable on the main looper thread
     *
     * @param r Runnable to run on the main looper thread
     */
    fun runOnMainThread(r: Runnable) {
        // Runs r synchronously when already on the main thread, so it completes before this method
        // returns. Otherwise r is queued on the main looper and runs later.
        val mainLooper = Looper.getMainLooper()
        val thread = mainLooper.getThread()

        if (thread === Thread.currentThread()) {
            r.run()
        } else {
            val mainThreadHandler = Handler(Looper.getMainLooper())
            mainThreadHandler.post(r)
        }
    }

    /**
     * Request code passed to the Play Services error dialog in isGooglePlayServicesAvailable.
     */
    const val REQUEST_CODE_GPS_ERROR_DIALOG: Int = 11442

    /**
     * Resets HiveLifecycle, finishes the recent activity and the activities below it with the same
     * affinity, and then ends the process with status 0. HiveActivity.getRecentActivity() must be
     * non-null, or the !! throws before the process exits.
     */
    fun finish() {
        HiveLifecycle.onReset()
        ActivityCompat.finishAffinity(HiveActivity.getRecentActivity()!!)
        exitProcess(0)
    }

    /**
     * Runs the timeout checks of executeAsync on the main thread.
     */
    private val mUiThreadHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Read once when the pool below is created, so changing it afterwards does not resize the
     * pool.
     */
    var NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors()
    /**
     * Fixed pool with one thread per available processor. It is shared by every executeAsync task
     * and by any caller of getExecutorService().
     */
    private val mExecutorService: ExecutorService = Executors.newFixedThreadPool(NUMBER_OF_CORES)

    fun getExecutorService(): ExecutorService {
        return mExecutorService
    }

    /**
     * Returns defaultValue for a null object and when the stored text is "{}", so a key that holds
     * an empty JSON object counts as absent. For example, {"name":{}} with default "x" gives "x".
     */
    fun jsonOptString(jsonObject: JSONObject?, key: String, defaultValue: String): String {
        if (jsonObject == null) {
            return defaultValue
        }

        var result = jsonObject.optString(key, defaultValue)
        if (result == null) {
            result = ""
        }

        return if ("{}" == result) {
            defaultValue
        } else {
            result
        }
    }

    /**
     * Svg Drawable to bitmap
     *
     * @param context Context object
     * @param drawableId Drawable resource
     */
    fun getBitmapFromVectorDrawable(context: Context, drawableId: Int): Bitmap? {
        // Draws the drawable at its intrinsic size into an ARGB_8888 bitmap, and returns null if
        // the resource yields no drawable. The intrinsic width and height must be positive,
        // because Bitmap.createBitmap rejects zero or negative sizes and drawables without an
        // intrinsic size report -1.
        var drawable = ContextCompat.getDrawable(context, drawableId)
        // Before Lollipop the drawable is wrapped and mutated, so changes to it do not reach the
        // shared constant state.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && drawable != null) {
            drawable = DrawableCompat.wrap(drawable).mutate()
        }
        if (drawable != null) {
            val bitmap = Bitmap.createBitmap(
                drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)

            return bitmap
        } else {
            return null
        }
    }

    /**
     * Check necessary or optional permission
     *
     * @param context Context object
     */
    fun hasDangerousPermissions(context: Context): Boolean {
        // Returns true if any permission the app requests belongs to one of the nine listed
        // groups; the loop does not stop at the first match. A failed lookup for a single
        // permission is printed and skipped, and failing to read the package info leaves false.
        var hasDangerous = false
        try {
            val packageInfo = context.applicationContext.packageManager.getPackageInfo(
                context.packageName, PackageManager.GET_PERMISSIONS
            )

            val requestedPermissions = packageInfo?.requestedPermissions
            if (requestedPermissions != null) {
                for (permission in requestedPermissions) {
                    if (permission != null) {
                        try {
                            val pi = context.packageManager.getPermissionInfo(permission, 0)
                            val pgi = context.packageManager.getPermissionGroupInfo(pi.group, 0)
                            if (pgi == null) {
                                continue
                            }

                            if ("android.permission-group.PHONE" == pgi.name || "android.permission-group.STORAGE" == pgi.name || "android.permission-group.CONTACTS" == pgi.name || "android.permission-group.MICROPHONE" == pgi.name || "android.permission-group.LOCATION" == pgi.name || "android.permission-group.CAMERA" == pgi.name || "android.permission-group.CALENDAR" == pgi.name || "android.permission-group.SMS" == pgi.name || "android.permission-group.SENSORS" == pgi.name) {
                                hasDangerous = true
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return hasDangerous
    }

    /**
     * maxTimeout 의 95% 가 지나도 끝나지 않으면 취소하고 onTimeout 을 실행한다.
     * @param <T> future 결과 타입
     */
    fun <T> executeAsync(callable: Callable<T>, maxTimeout: Long, onTimeout: Runnable?): Future<T>? {
        // The check fires at 95 percent of maxTimeout in milliseconds, truncated: maxTimeout 10000
        // gives 9500, and 1001 gives 950.
        val timeout = (maxTimeout * 0.95).toLong()
        val future: Future<T>
        try {
            // A rejected submission, for example after the pool has been shut down, returns null
            // and schedules no check.
            future = getExecutorService().submit(callable)
        } catch (e: Exception) {
            return null
        }
        // The check runs on the main thread. If the task has not finished, it is cancelled with
        // interruption and onTimeout runs there; a task that finished in time makes the posted
        // check do nothing.
        mUiThreadHandler.postDelayed({
            if (!future.isDone) {
                future.cancel(true)
                onTimeout?.run()
            }
        }, timeout)
        return future
    }

    /**
     * Reads the int array of the declare-styleable called name from the class packageName +
     * ".R$styleable" by reflection. Any failure, including a missing class or field, returns null.
     */
    fun getResourceDeclareStyleableIntArray(context: Context, name: String): IntArray? {
        try {
            val clazz = Class.forName(context.packageName + ".R\$styleable")
            val fields = clazz.fields
            for (field in fields) {
                if (field.name == name) {
                    return field.get(null) as IntArray
                }
            }
        } catch (e: Throwable) {
            // no action
        }

        return null
    }

    /**
     * Collects every field named name followed by an underscore, such as "MyView_color" for name
     * "MyView", into a map from field name to attribute index. Returns an empty map on any failure
     * or when nothing matches.
     */
    fun getResourceDeclareStyleableIntIndexArray(context: Context, name: String): HashMap<String, Int> {
        val indexMap = HashMap<String, Int>()

        try {
            val clazz = Class.forName(context.packageName + ".R\$styleable")
            val fields = clazz.fields
            for (field in fields) {
                if (field.name != name && field.name.startsWith(name + "_")) {
                    indexMap[field.name] = field.get(null) as Int
                }
            }
        } catch (e: Throwable) {
            // no action
        }
        return indexMap
    }

    /**
     * Matches the constant name exactly, case included. Returns null when nothing matches or type
     * is not an enum.
     */
    private fun enumConstantOf(type: Class<*>, name: String): Any? {
        return type.enumConstants?.firstOrNull { (it as Enum<*>).name == name }
    }

    /**
     * Logs the status text and returns true only for SUCCESS; every other status gives false. For
     * the five listed statuses it shows the Play Services error dialog when show is true, using
     * REQUEST_CODE_GPS_ERROR_DIALOG. getErrorDialog must return a dialog there, or the !! throws.
     */
    fun isGooglePlayServicesAvailable(activity: Activity, show: Boolean): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()

        val connectionStatusCode = googleApiAvailability.isGooglePlayServicesAvailable(activity)
        val connectionStatusErrorMessage = googleApiAvailability.getErrorString(connectionStatusCode)
        Logger.i(TAG, "isGooglePlayServicesAvailable : $connectionStatusErrorMessage")

        if (connectionStatusCode == ConnectionResult.SUCCESS) {
            return true
        }

        if (connectionStatusCode == ConnectionResult.SERVICE_MISSING || connectionStatusCode == ConnectionResult.SERVICE_UPDATING || connectionStatusCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED || connectionStatusCode == ConnectionResult.SERVICE_INVALID || connectionStatusCode == ConnectionResult.SERVICE_DISABLED) {
            if (show) {
                val errorDialog = googleApiAvailability.getErrorDialog(
                    activity, connectionStatusCode, REQUEST_CODE_GPS_ERROR_DIALOG
                )
                errorDialog!!.show()
            }
        }

        return false
    }

}
