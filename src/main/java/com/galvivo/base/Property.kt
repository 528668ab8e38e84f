package com.galvivo.base

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.PropertyManager
import com.galvivo.auth.AuthKeys
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.standalone.HiveLifecycle
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Properties

class Property {
    enum class PropertySaveOption {
        NotSave,
        SaveEmptyString
    }

    private val sdkFileName = "hivesdkv4config.dat"

    var lastZoneType: Configuration.ZoneType? = null
        private set

    private lateinit var properties : com.prilerex.hivecore.Property
    private var propertiesFileName = sdkFileName
    private fun isPropertiesInitialized() = ::properties.isInitialized

    /**
     * When true, the file name is prefixed with the current zone value.
     */
    var isPrefixFileName = true

    /**
     * The properties are loaded on first access.
     *
     * @param propertiesFileName set a file name
     */
    constructor(propertiesFileName : String) {
        this.propertiesFileName = propertiesFileName
    }

    /**
     * This constructor, used by INSTANCE, loads at once. The public constructor waits for first
     * access.
     */
    private constructor() {
        properties = loadProperties()
    }

    @Synchronized
    private fun loadProperties(context: Context? = null) : com.prilerex.hivecore.Property {
        lastZoneType = Configuration.zone
        // The file name is the zone value, an underscore, then the base name. For zone value Z and
        // the default name this gives "Z_hivesdkv4config.dat"; without the prefix, every zone
        // shares one file.
        val newFileName = if (isPrefixFileName)  "${Configuration.zone.value}_$propertiesFileName" else propertiesFileName
        val curProp:com.prilerex.hivecore.Property
        if (context == null) {
            curProp = PropertyManager.getInstance(newFileName)
        } else {
            // An Activity is swapped for its application context, so the init provider does not
            // hold the Activity.
            val tempContext = when (context) {
                is Activity -> context.applicationContext
                else -> context
            }
            HiveCoreInitProvider.setInitContext(tempContext)
            curProp = PropertyManager.getInstance(context, newFileName)
        }

        return migration(curProp, newFileName)
    }

    private fun checkZoneAndLoad() {
        // A zone change since the last load switches to another file, so the properties are
        // reloaded instead of reusing the old zone's data.
        if (!isPropertiesInitialized() || lastZoneType != Configuration.zone) {
            properties = loadProperties()
        }
    }

    /**
     * @param name key string
     * @return specific property value of key, null otherwise.
     */
    fun getValue(name : String): String? {
        synchronized(this) {
            checkZoneAndLoad()
            // Once the lifecycle is set up, reading "auth.did" from the default SDK file returns
            // the "authv4.did" value.
            return if (HiveLifecycle.isSetup
                && TextUtils.equals(propertiesFileName, sdkFileName)
                && TextUtils.equals(AuthKeys.DID, name)) {
                properties.get(AuthV4Keys.DID)
            } else {
                properties.get(name)
            }
        }
    }

    /**
     * @param name key string
     * @param defValue default return string.
     * @return specific property value of key, or default value.
     */
    fun getValue(name : String, defValue : String): String {
        synchronized(this) {
            checkZoneAndLoad()
            return if (HiveLifecycle.isSetup && TextUtils.equals(propertiesFileName, sdkFileName)
                && TextUtils.equals(AuthKeys.DID, name)) {
                properties.get(AuthV4Keys.DID)
            } else {
                properties.get(name)
            } ?: defValue
        }
    }

    fun removeValue(name : String): Boolean {
        synchronized(this) {
            checkZoneAndLoad()
            // The removal happens only after setup and only on the default SDK file. The result is
            // always true.
            if (HiveLifecycle.isSetup && TextUtils.equals(propertiesFileName, sdkFileName)) properties.remove(name)
            return true
        }
    }

    /**
     * @param name key string
     * @param value value string. null is handled according to saveOption.
     * @param saveOption for null option
     * @return boolean. false if a null value was not saved, true otherwise.
     */
    fun setValue(name : String, value : String?, saveOption: PropertySaveOption = PropertySaveOption.SaveEmptyString): Boolean {
        synchronized(this) {
            checkZoneAndLoad()
            return when (value != null) {
                true -> {
                    properties[name] = value
                    true
                }

                false -> when (saveOption) {
                    PropertySaveOption.NotSave -> false
                    PropertySaveOption.SaveEmptyString -> {
                        properties[name] = ""
                        true
                    }
                }
            }
        }
    }

    /**
     * properties write to file.
     *
     * @return true that a file save successfully. false otherwise.
     */
    fun writeProperties(): Boolean {
        synchronized(this) {
            checkZoneAndLoad()
            return properties.write()
        }
    }

    /**
     * Delete all properties list and file.
     * The properties are based on the current zone.
     *
     * @return boolean type, returning true if properties list file was deleted.
     */
    fun deletePropertyFile(): Boolean {
        synchronized(this) {
            checkZoneAndLoad()
            if (properties.delete()) {
                // Clearing the zone makes the next access reload, even when the zone is unchanged.
                lastZoneType = null
                return true
            }
            return false
        }
    }

    private fun migration(
        property: com.prilerex.hivecore.Property,
        propertiesFileName: String
    ) : com.prilerex.hivecore.Property {
        val context = HiveCoreInitProvider.initContext
        var fn = propertiesFileName
        // For the SDK file, with or without the zone prefix, values are read from the zone's
        // "Hivev2Prop.dat" file. Any other file is read from its own name.
        if (fn.endsWith(sdkFileName))
            fn = "${Configuration.zone.value}_Hivev2Prop.dat"

        if (!Resource.isExistFile(context, fn))
            return property

        val prop = Properties()
        try {
            val f = File(context.filesDir, fn)
            val data = String(Resource.readFile(f) ?: return property, Charsets.UTF_8)
            if (data.isNullOrBlank()) return property

            Logger.i("[Property Migration] : $fn")
            // The key must be the same one the source file was encrypted with. Without an Android
            // id, the file name is used instead.
            val key = Android.internalGetAndroidId() ?: fn
            val hs = Crypto.createHash(com.prilerex.hivecore.Crypto.HashType.MD5, key.toByteArray())
            val datas = Crypto.decryptAES(com.prilerex.hivecore.Crypto.HashType.MD5, hs, data)
            prop.load(ByteArrayInputStream(datas.toByteArray(Charsets.UTF_8)))

            for (item in prop.stringPropertyNames()) {
                val value = prop.getProperty(item)
                // Blank values are skipped, so they never overwrite values already in the target.
                if (value.isNullOrBlank()) continue
                property[item] = value
                Logger.i("[Property Migration] [$fn]: $item")
            }

            // The source file is deleted only after a successful write, so a failed write retries
            // the migration on the next load.
            if (property.write()) {
                prop.clear()
                f.delete()
                Logger.i("[Property Migration] Complete.")
            } else {
                Logger.e("[Property Migration] Failed.")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return property
    }


    companion object {
        /**
         * use following sample code in your activity.
         *
         * val name = Property.INSTANCE.getValue("name")
         * Property.INSTANCE.setValue("age", "10")
         */
        val INSTANCE: Property by lazy { Property() }
    }
}
