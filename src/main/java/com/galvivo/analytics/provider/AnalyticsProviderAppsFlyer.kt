/*
 * Drives the AppsFlyer SDK from the provider's Hive configuration block. Given a non-blank key,
 * init loads the event-name map, initializes the shared AppsFlyerLib instance and starts tracking.
 * When the provider is enabled, the other methods send mapped events, purchase data and the
 * customer user id through that same instance.
 */
package com.galvivo.analytics.provider

import android.content.Context
import android.content.Intent
import android.util.Log
import com.appsflyer.AFInAppEventParameterName
import com.appsflyer.AFInAppEventType
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.appsflyer.SingleInstallBroadcastReceiver
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.HiveActivity
import com.galvivo.analytics.AnalyticsImpl
import org.json.JSONArray

object AnalyticsProviderAppsFlyer : AnalyticsProviderAdapter(AnalyticsProviderAdapter.AnalyticsProviderType.APPSFLYER) {
    private val KEY: String by lazy { providerJsonObject.optString(KEY_key) }
    // A single event is an object from the XML reader, several an array.
    private val events: JSONArray by lazy {
        providerJsonObject.optJSONObject(KEY_events)?.let { e ->
            e.optJSONArray(KEY_event) ?: e.optJSONObject(KEY_event)?.let { JSONArray().put(it) }
        } ?: JSONArray()
    }

    /**
     * As in the Adjust provider, the event map is loaded before the key check.
     */
    override fun init(did: String?, analyticsId: String?): Boolean {
        setProviderEventData()
        if (KEY.isNullOrBlank()) {
            Log.i("HIVE", "AppsFlyer key empty ")
            return false
        }
        val context = HiveCoreInitProvider.getInitContext()
        // Every callback is empty, so conversion and attribution results arrive but are not acted
        // on.
        val conversionListener = object : AppsFlyerConversionListener {
            override fun onInstallConversionDataLoaded(conversionData: Map<String, String>?) {
            }

            override fun onInstallConversionFailure(errorMessage: String?) {
            }

            override fun onAppOpenAttribution(attributionData: Map<String, String>?) {
            }

            override fun onAttributionFailure(errorMessage: String?) {
            }
        }
        AppsFlyerLib.getInstance().init(KEY, conversionListener, context.applicationContext)
        // Tracking starts here only when a Hive activity already exists, and it uses that
        // activity's application.
        if (HiveActivity.isActivityInitialized()) AppsFlyerLib.getInstance().startTracking(HiveActivity.getRecentActivity().application)
        AppsFlyerLib.getInstance().trackEvent(context, null, null)
        return true
    }

    override fun sendEvent(eventName: String) {
        if (isEnable && !providerEvent.isNullOrEmpty()) {
            // The mapped AppsFlyer event name is sent with an empty value map; names without a
            // mapping send nothing.
            providerEvent[eventName]?.let { event ->
                val eventValue: HashMap<String, Any> = HashMap()
                AppsFlyerLib.getInstance().trackEvent(HiveCoreInitProvider.getInitContext(), event, eventValue)
            }
        }
    }

    override fun onReferrerReceive(context: Context, intent: Intent) {
        SingleInstallBroadcastReceiver().onReceive(context, intent)
    }

    /**
     * Every revenue call is reported as the purchase event type, whatever the event mapping holds.
     * Revenue and quantity are always set, and the other fields only when the revenue object
     * returns non-null for them.
     */
    override fun sendRevenueEvent(eventName: String, analyticsRevenue: AnalyticsImpl.AnalyticsRevenue) {
        if (isEnable) {
            val eventValue: MutableMap<String, Any> = HashMap<String, Any>()
            eventValue[AFInAppEventParameterName.REVENUE] = analyticsRevenue.getPriceDouble()
            analyticsRevenue.getCurrency()?.let { eventValue[AFInAppEventParameterName.CURRENCY] = it }
            eventValue[AFInAppEventParameterName.QUANTITY] = analyticsRevenue.getItemCount()
            analyticsRevenue.getDescription()?.let { eventValue[AFInAppEventParameterName.CONTENT] = it }
            analyticsRevenue.getRefId()?.let { eventValue[AFInAppEventParameterName.RECEIPT_ID] = it }
            analyticsRevenue.getPid()?.let { eventValue["custsom_product_id"] = it }
            analyticsRevenue.getTitle()?.let { eventValue[AFInAppEventParameterName.CONTENT_TYPE] = it }
            AppsFlyerLib.getInstance().trackEvent(HiveCoreInitProvider.getInitContext(), AFInAppEventType.PURCHASE, eventValue)
        }
    }

    /**
     * Unlike the Adjust provider, this is gated by isEnable, and a null or blank id is passed on
     * as null.
     */
    override fun setCustomUserId(userId: String?) {
        if (isEnable) {
            if (!userId.isNullOrBlank()) {
                AppsFlyerLib.getInstance().setCustomerUserId(userId)
            } else {
                AppsFlyerLib.getInstance().setCustomerUserId(null)
            }
        }
    }

    /**
     * Parsing matches the Adjust provider. Incomplete entries are skipped and blank names or
     * values are ignored. A repeated name keeps its last value, and the map is never cleared
     * between init calls.
     */
    private fun setProviderEventData() {
        val array = events
        for (i in 0 until array.length()) {
            array.optJSONObject(i)?.let { eventData ->
                try {
                    val name = eventData.getString(KEY_name)
                    val value = eventData.getString(KEY_value)
                    if (!name.isNullOrBlank() && !value.isNullOrBlank()) {
                        providerEvent[name] = value
                    }
                } catch (_: Exception) {
                    // do nothing.
                }
            }
        }
    }

    private const val KEY_name: String = "@name"
    private const val KEY_key: String = "@key"
    private const val KEY_value: String = "@value"
    private const val KEY_event: String = "event"
    private const val KEY_events: String = "events"
}
