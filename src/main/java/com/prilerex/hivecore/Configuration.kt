/*
 * Holds process-wide SDK settings in one singleton: server zone, network timeouts, app and company
 * identifiers, game language, country, time zone, an under-13 age-gate flag, an analytics ID and a
 * mirror URL. Language, country, time zone, age gate, analytics ID and mirror URL are kept in the
 * "hivecoreconfig.dat" property store under "coreconfig." keys, and their setters call write()
 * after set(). Country and time zone are read from that store on first access while their
 * in-memory value is still empty. A language value passes through processLanguage, which stores
 * the resolved code and updates HiveContext's locale before returning.
 */
package com.prilerex.hivecore

import android.util.Base64
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

object Configuration {

    /*
    * Hive Zone Type
    * - REAL(Production) / SANDBOX / TEST / DEV
     */
    enum class ZoneType(val value: String) {
        REAL("real"),
        SANDBOX("sandbox"),
        TEST("test"),
        DEV("dev")
    }

    /*
    Hive Zone Setting
     */
    var zone: ZoneType = ZoneType.REAL

    /*
   네트워크 연결 제한 시간
    */
    var readTimeoutSeconds = 30

    var connectTimeoutSeconds = 30

    /**
     * A val that is always true, so it cannot be changed at runtime, unlike the two timeouts
     * above.
     */
    val retryNetwork = true

    /*
    Game company code
    */
    var company: String = ""

    /*
    Company index
    */
    var companyIndex: Int = -1

    /*
    App Index
    */

    var appindex: Int = -1

    /*
    App identifier
    */
    var appId: String = Product.appIdentifier?: ""

    /*
    Server ID
     */
    var serverId: String = ""

    /*
      SDK Version
       */
    var sdkVersion: String = ""

    /* HIVE language */
    enum class HIVELanguage (val value : String) {
        LanguageDE    ("de"),
        LanguageEN    ("en"),
        LanguageES    ("es"),
        LanguageFR    ("fr"),
        LanguageIN    ("in"),
        LanguageIT    ("it"),
        LanguageJA    ("ja"),
        LanguageKO    ("ko"),
        LanguagePT    ("pt"),
        LanguageRU    ("ru"),
        LanguageTH    ("th"),
        LanguageTR    ("tr"),
        LanguageVI    ("vi"),
        LanguageZHS   ("zh-hans"),
        LanguageZHT   ("zh-hant")
    }

    /**
     * Used both before resolution starts and as the final result when no lookup in processLanguage
     * matches.
     */
    private val HIVE_LANGUAGE_DEFAULT : HIVELanguage = HIVELanguage.LanguageEN

    /**
     * Picks the input language, or the platform language when the input is null or blank, and maps
     * it through a lookup table. It tries three keys in order: language-script, then
     * language_COUNTRY, then the bare language. The script and country always come from the
     * device's default Locale, not from the input. For example, input "ZH" on a device with script
     * "Hant" tries "zh-hant" first and finds "zh-hant".
     */
    private fun processLanguage(inputLanguage : String?) : String {
        var finalLanguage : String

        // If all fail, Specify the default language.
        finalLanguage = HIVE_LANGUAGE_DEFAULT.value

        // The given language has the highest priority.
        if (inputLanguage.isNullOrBlank()) {
            // Specifies the language(locale) of the processing platform.
            Platform.getLanguage()?.let {
                finalLanguage = it
            }
        } else {
            finalLanguage = inputLanguage
        }

        // Keys are bare codes, script forms and language_COUNTRY forms, and values are the codes
        // returned. Both "in" and "id" map to "id". A bare "zh" maps to the marker "exception",
        // which is resolved further below.
        val availableLanguages : String = "{\"ko\":\"ko\",\"en\":\"en\",\"ja\":\"ja\",\"zh-hans\":\"zh-hans\",\"zh-hant\":\"zh-hant\",\"ru\":\"ru\",\"de\":\"de\",\"fr\":\"fr\",\"es\":\"es\",\"id\":\"id\",\"in\":\"id\",\"th\":\"th\",\"tr\":\"tr\",\"vi\":\"vi\",\"it\":\"it\",\"pt\":\"pt\",\"zh\":\"exception\",\"zh_HK\":\"zh-hant\",\"zh_TW\":\"zh-hant\",\"zh_MO\":\"zh-hant\",\"zh_CN\":\"zh-hans\",\"zh_SG\":\"zh-hans\"}"

        val jsonLanguage : JSONObject = try {
            JSONObject(availableLanguages)
        } catch (e : JSONException) {
            e.printStackTrace()
            JSONObject()
        }

        val specifiedJsonLanguage : JSONObject = try {
            JSONObject("{\"zh\":\"zh-hant\"}")
        } catch (e : JSONException) {
            e.printStackTrace()
            JSONObject()
        }

        // Script of the current locale, looked up by reflection.
        var locale_script : String? = null
        // getScript is called by reflection only on Lollipop and later. If the call fails,
        // locale_script stays null and the script-qualified lookup is skipped.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                val localeClass: Class<*> = Locale.getDefault().javaClass
                val localeScript = localeClass.getMethod("getScript")
                var scriptStr = localeScript.invoke(Locale.getDefault()) as String
                scriptStr = scriptStr.lowercase(Locale.US)
                locale_script = scriptStr
            } catch (e: Exception) {
                e.stackTrace
            }
        }

        val finalLandLower = finalLanguage.lowercase(Locale.US)
        var processedLanguage : String? = null

        // First, it tries to check with detailed local region.
        if(locale_script != null){
            // opt() returns null for a missing key, and the safe cast also yields null for a
            // non-string value, so either case falls through to the country step.
            val strOption = String.format("%s-%s", finalLandLower, locale_script)
            val innerStrOption = strOption.lowercase(Locale.US)
            try {
                processedLanguage =  jsonLanguage.opt(innerStrOption) as? String
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val finalCountry = Locale.getDefault().country
        val innerCountryStr = finalCountry.uppercase(Locale.US)

        // If there is no detailed region, try with country.
        if (processedLanguage == null) {
            // Language is lowercase and country uppercase, matching keys such as "zh_CN". For
            // example, "zh" with country "TW" becomes "zh_TW", which resolves to "zh-hant".
            val strOption = String.format("%s_%s", finalLandLower, innerCountryStr)
            try {
                processedLanguage = jsonLanguage.opt(strOption) as? String
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // If there is no both, simply get language.
        if (processedLanguage == null) {
            try {
                processedLanguage = jsonLanguage.opt(finalLandLower) as? String
                // If the language is 'zh', opt() returns 'exception'.
                // So, it follows the conversion rule for 'zh'.
                if (processedLanguage == "exception") {
                    // Only "zh" is present in the second table, so the marker always becomes
                    // "zh-hant" here.
                    processedLanguage = specifiedJsonLanguage.opt(finalLandLower) as? String
                }
            } catch (e: Exception) {
                e.stackTrace
                processedLanguage = null
            }
        }

        // If everything fails, set the English.
        finalLanguage = processedLanguage ?: HIVE_LANGUAGE_DEFAULT.value

        // Updated the new Locale.
        val coreConfig = PropertyManager.getInstance("hivecoreconfig.dat")
        coreConfig.set("coreconfig.hive_language", finalLanguage)
        coreConfig.write()

        HiveContext.updateLocale(finalLanguage)

        return finalLanguage
    }

    /**
     * Game language
     */
    var gameLanguage: String = PropertyManager.getInstance("hivecoreconfig.dat").get("coreconfig.hive_language").let { if (it.isNullOrBlank()) processLanguage(null) else it }
        set(value) {
            field = processLanguage(value)
        }

    /*
   Hive Country
     */
    var hiveCountry: String = "UNKNOWN"
        get() {
            // Reloads from the store on each read while the field is blank or "UNKNOWN". If no
            // value is stored, the result stays "UNKNOWN".
            if(field.isBlank() || field == "UNKNOWN") {
                field = PropertyManager.getInstance("hivecoreconfig.dat")?.get("coreconfig.hive_country") ?: "UNKNOWN"
            }
            return field
        }
        set(value) {
            // Blank values are ignored. The store is written only when the value actually changes.
            if (value.isNotBlank()) {
                if(field != value) {
                    field = value
                    val coreConfig = PropertyManager.getInstance("hivecoreconfig.dat")
                    coreConfig.set("coreconfig.hive_country", value)
                    coreConfig.write()
                }
            }
        }

    /*
   Hive TimeZone
     */
    var timezone: JSONObject = JSONObject()
        get(){
                // An empty object triggers a reload from the stored string. A missing key or a
                // parse error leaves an empty object.
                if(field.length() <= 0) {
                    field = try {
                        PropertyManager.getInstance("hivecoreconfig.dat")?.get("coreconfig.hive_timezone")?.let{ JSONObject(it) } ?: JSONObject()
                    } catch (e: Exception) {
                        JSONObject()
                    }
                }

                // putHiveTimeZone receives the value on every read as well as on every set.
                putHiveTimeZone(field)

            return field
        }
        set(value) {

            putHiveTimeZone(value)

            // JSONObject does not override equals, so this compares references. Assigning a new
            // object with the same content still writes it again.
            if(field != value) {
                field = value
                val coreConfig = PropertyManager.getInstance("hivecoreconfig.dat")
                coreConfig.set("coreconfig.hive_timezone", value.toString())
                coreConfig.write()

            }
        }

    /* User Metadata (age_gate) */
    var ageGateU13: Boolean = PropertyManager.getInstance("hivecoreconfig.dat").get("coreconfig.hive_age_gate_u13", "false").toBoolean()
        set(value) {
            if (field != value) {
                field = value
                val put = PropertyManager.getInstance("hivecoreconfig.dat")
                put.set("coreconfig.hive_age_gate_u13", value.toString())
                put.write()
            }
        }

    /*
    Analytics ID : stored UUID, encoded as Base64
     */
    val analyticsId: String by lazy {
        // Computed once per process. A stored ID is kept only if UUID.fromString accepts it; a
        // missing or invalid one is replaced by a random UUID, which is written back so later
        // launches reuse it.
        var tempAnalyticsId: String? = null

        val id = PropertyManager.getInstance("hivecoreconfig.dat").get("coreconfig.hive_analytics_id")
        if (id != null) {
            try {
                tempAnalyticsId = UUID.fromString(id).toString()
            } catch (e: Exception) {
                Logger.coreLog("load AnalyticsId exception : $e", Logger.LogType.Warning)
                tempAnalyticsId = null
            }
        }

        if (tempAnalyticsId == null) {
            tempAnalyticsId = UUID.randomUUID().toString().apply {
                PropertyManager.getInstance("hivecoreconfig.dat").set("coreconfig.hive_analytics_id", this)
                PropertyManager.getInstance("hivecoreconfig.dat").write()
            }
        }

        val uuid = UUID.fromString(tempAnalyticsId)
        // Writing the least significant long and then the most significant long, both
        // little-endian, lays out the whole 128-bit value in little-endian byte order. These 16
        // bytes encode to a 24-character Base64 string ending in "==".
        val bb = ByteBuffer.wrap(ByteArray(16)).apply {
            order(ByteOrder.LITTLE_ENDIAN)
            putLong(uuid.leastSignificantBits)
            putLong(uuid.mostSignificantBits)
        }

        Base64.encodeToString(bb.array(), Base64.NO_WRAP)
    }

    /*
    Mirror Url
     */
    var mirrorUrl: String? = PropertyManager.getInstance("hivecoreconfig.dat")?.get("coreconfig.mirror_url")
        set(value) {
            // Assigning null removes the key instead of storing it. The store is written on every
            // assignment, even when the value has not changed.
            field = value
            val put = PropertyManager.getInstance("hivecoreconfig.dat")
            if (value == null) put?.remove("coreconfig.mirror_url")
            else put?.set("coreconfig.mirror_url", value)
            put?.write()
        }
}
