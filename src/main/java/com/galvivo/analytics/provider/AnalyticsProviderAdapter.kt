/*
 * Chooses attribution providers, registers them and fans calls out to them. getInstance returns a
 * provider singleton only when that provider's SDK class loads. The first touch of the singleton
 * runs the base init block, which adds it to the shared providerMap. The companion's broadcast
 * methods walk that map, so a provider gets events, revenue, user ids and lifecycle calls only
 * after getInstance has reached it, normally through initializeProviders. Each provider lazily
 * reads its own settings from the Hive configuration under its type name.
 */
package com.galvivo.analytics.provider

import android.content.Context
import android.content.Intent
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject

abstract class AnalyticsProviderAdapter(val providerType: AnalyticsProviderType) {
    enum class AnalyticsProviderType(val value: String) {
        ADJUST("Adjust"),
        APPSFLYER("AppsFlyer"),
        SINGULAR("Singular")
    }

    companion object {
        /**
         * When the SDK class cannot be loaded, the provider object is never referenced, so it
         * never registers in providerMap.
         */
        fun getInstance(providerType: AnalyticsProviderType): AnalyticsProviderAdapter? {
            return when (providerType) {
                AnalyticsProviderType.ADJUST -> {
                    if (findClassForName("com.adjust.sdk.Adjust")) {
                        AnalyticsProviderAdjust
                    } else {
                        null
                    }
                }
                AnalyticsProviderType.APPSFLYER -> {
                    if (findClassForName("com.appsflyer.AppsFlyerLib")) {
                        AnalyticsProviderAppsFlyer
                    } else {
                        null
                    }
                }
                AnalyticsProviderType.SINGULAR -> {
                    if (findClassForName("com.singular.sdk.Singular")) {
                        AnalyticsProviderSingular
                    } else {
                        null
                    }
                }
            }
        }

        /**
         * A provider stays registered even when its init returns false, for example when its key
         * is empty.
         */
        fun initializeProviders(did: String?, analyticsId: String?) {
            AnalyticsProviderType.values().forEach { type ->
                getInstance(type)?.init(did, analyticsId)
            }
        }

        /**
         * The match ignores case, so "adjust" toggles ADJUST; unknown names and types not yet
         * registered change nothing.
         */
        fun setEnableProvider(providerName: String, isEnable: Boolean) {
            for (type in AnalyticsProviderType.values()) {
                if (type.value.equals(providerName, true)) {
                    providerMap[type]?.isEnable = isEnable
                }
            }
        }

        fun sendEvents(eventName: String) {
            providerMap.values.forEach { provider ->
                provider.sendEvent(eventName)
            }
        }

        /**
         * This goes through getInstance rather than providerMap, so it also reaches providers not
         * yet registered, and registers them on the way.
         */
        fun onReferrerReceives(context: Context, intent: Intent) {
            val providers = AnalyticsProviderType.values()
            for (type in providers) {
                getInstance(type)?.onReferrerReceive(context, intent)
            }
        }

        fun sendRevenueEvents(eventName: String, analyticsRevenue: AnalyticsImpl.AnalyticsRevenue) {
            providerMap.values.forEach { provider ->
                provider.sendRevenueEvent(eventName, analyticsRevenue)
            }
        }

        fun setAgeGateUnder13() {
            providerMap.values.forEach { provider ->
                provider.trackUnder13()
            }
        }

        fun setCustomUserId(userId: String?) {
            providerMap.values.forEach { provider ->
                provider.setCustomUserId(userId)
            }
        }

        fun onResumed() {
            providerMap.values.forEach { provider ->
                provider.onResume()
            }
        }

        fun onPaused() {
            providerMap.values.forEach { provider ->
                provider.onPause()
            }
        }

        private val providerMap = HashMap<AnalyticsProviderType, AnalyticsProviderAdapter>()

        /**
         * For a missing class, Class.forName throws ClassNotFoundException, which maps to false.
         */
        private fun findClassForName(className: String): Boolean {
            return try {
                Class.forName(className)
                true
            } catch (e: Exception) {
                false
            }
        }
    }

    init {
        // This runs on the first access to a provider object, which getInstance triggers.
        providerMap[providerType] = this
    }

    internal open fun onResume() {
        // do nothing.
    }

    internal open fun onPause() {
        // do nothing.
    }

    /**
     * Returns the first provider block whose key matches the type value, ignoring case; the return
     * inside forEach leaves the whole function. No config, no match or a value that is not an
     * object all give an empty JSONObject, so later optString reads return empty strings.
     */
    protected open fun getProviderFromHiveConfig(): JSONObject {
        HiveLifecycle.getHiveConfigProviders()?.let { providers ->
            try {
                providers.keys().forEach {
                    if (it.equals(providerType.value, true)) {
                        return providers.getJSONObject(it)
                    }
                }
            } catch (e: Exception) {
                // Ignore exception.
            }
        }
        return JSONObject()
    }

    /**
     * Read once on first access, so later config changes are not seen.
     */
    protected val providerJsonObject: JSONObject by lazy {
        getProviderFromHiveConfig()
    }

    /**
     * Maps the caller's event name to the provider's event identifier and is filled during each
     * provider's init.
     */
    protected val providerEvent = mutableMapOf<String, String>()

    /**
     * Set by setEnableProvider; each provider decides which of its calls check it.
     */
    internal var isEnable = true

    abstract fun init(did: String?, analyticsId: String?): Boolean
    abstract fun sendEvent(eventName: String)
    open fun setCustomUserId(userId: String?) {
        // do nothing.
    }

    open fun trackUnder13() {
        // do nothing.
    }

    abstract fun onReferrerReceive(context: Context, intent: Intent)
    abstract fun sendRevenueEvent(eventName: String, analyticsRevenue: AnalyticsImpl.AnalyticsRevenue)
}
