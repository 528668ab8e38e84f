/*
 * Drives the Adjust SDK from the provider's Hive configuration block. init must run first: it
 * loads the name-to-token event map, starts the SDK when a key is present and picks production or
 * sandbox from the configured zone. Later event and revenue calls translate the caller's event
 * name through that map and drop names that have no mapping. Resume, pause and the user id go
 * straight to Adjust.
 */
package com.galvivo.analytics.provider

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.AdjustReferrerReceiver
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.base.Property
import com.galvivo.push.PushKeys
import org.json.JSONArray

object AnalyticsProviderAdjust : AnalyticsProviderAdapter(AnalyticsProviderAdapter.AnalyticsProviderType.ADJUST) {
    /**
     * Each setting is an attribute of the provider block, and a missing one reads as an empty
     * string.
     */
    private val KEY: String by lazy { providerJsonObject.optString(KEY_key) }
    private val SECRET_ID: String by lazy { providerJsonObject.optString(KEY_secretId) }
    private val INFO1: String by lazy { providerJsonObject.optString(KEY_info1) }
    private val INFO2: String by lazy { providerJsonObject.optString(KEY_info2) }
    private val INFO3: String by lazy { providerJsonObject.optString(KEY_info3) }
    private val INFO4: String by lazy { providerJsonObject.optString(KEY_info4) }
    /**
     * Reads the array at events.event (a single event, which the XML reader gives as an object,
     * becomes a one-entry array). When either level is missing, the array is empty and no events
     * are mapped.
     */
    private val events: JSONArray by lazy {
        providerJsonObject.optJSONObject(KEY_events)?.let { e ->
            e.optJSONArray(KEY_event) ?: e.optJSONObject(KEY_event)?.let { JSONArray().put(it) }
        } ?: JSONArray()
    }

    /**
     * The event map is loaded before the key check, so mappings exist even when the SDK is not
     * started and false is returned.
     */
    override fun init(did: String?, analyticsId: String?): Boolean {
        setProviderEventData()
        if (KEY.isNullOrBlank()) {
            Log.i("HIVE", "Adjust key empty ")
            return false
        }
        val context = HiveCoreInitProvider.getInitContext()
        val adjustEnv = if (Configuration.zone == Configuration.ZoneType.REAL) AdjustConfig.ENVIRONMENT_PRODUCTION else AdjustConfig.ENVIRONMENT_SANDBOX
        val adjustConfig: AdjustConfig = AdjustConfig(context, KEY, adjustEnv)
        if (!TextUtils.isEmpty(did)) {
            Adjust.addSessionCallbackParameter("did", did)
        }
        // All five values are needed, and each must parse as a Long, because toLong throws on any
        // other text and that would end init before onCreate.
        if (!TextUtils.isEmpty(SECRET_ID) && !TextUtils.isEmpty(INFO1) && !TextUtils.isEmpty(INFO2) && !TextUtils.isEmpty(INFO3) && !TextUtils.isEmpty(INFO4)) {
            adjustConfig.setAppSecret(SECRET_ID.toLong(), INFO1.toLong(), INFO2.toLong(), INFO3.toLong(), INFO4.toLong())
            Log.i("HIVE", "<Adjust> setAppSecret value set")
        } else {
            Log.i("HIVE", "<Adjust> more than one of setAppSecret value is empty.")
        }
        Adjust.onCreate(adjustConfig)
        // Falls back to an empty token when no FCM registration id has been stored.
        Adjust.setPushToken(Property.INSTANCE.getValue(PushKeys.REGID_FCM, ""), context)
        return true
    }

    override fun sendEvent(eventName: String) {
        if (isEnable && !providerEvent.isNullOrEmpty()) {
            providerEvent[eventName]?.let {
                Adjust.trackEvent(AdjustEvent(it))
            }
        }
    }

    override fun onReferrerReceive(context: Context, intent: Intent) {
        AdjustReferrerReceiver().onReceive(context, intent)
    }

    /**
     * The price, currency and reference id from the revenue object go on the mapped Adjust event;
     * without a mapping for eventName, no revenue is reported.
     */
    override fun sendRevenueEvent(eventName: String, analyticsRevenue: AnalyticsImpl.AnalyticsRevenue) {
        if (isEnable) {
            providerEvent[eventName]?.let {
                val event = AdjustEvent(it)
                event.setRevenue(analyticsRevenue.getPriceDouble(), analyticsRevenue.getCurrency())
                event.setOrderId(analyticsRevenue.getRefId())
                Adjust.trackEvent(event)
            }
        }
    }

    /**
     * This is not gated by isEnable; a null or empty id removes the "vid" parameter instead of
     * sending it.
     */
    override fun setCustomUserId(userId: String?) {
        if (!TextUtils.isEmpty(userId)) {
            Adjust.addSessionCallbackParameter("vid", userId)
        } else {
            Adjust.removeSessionCallbackParameter("vid")
        }
    }

    override fun onResume() {
        if (isEnable) Adjust.onResume()
    }

    override fun onPause() {
        if (isEnable) {
            Adjust.onPause()
        }
    }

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
    private const val KEY_secretId = "@secretId"
    private const val KEY_info1 = "@info1"
    private const val KEY_info2 = "@info2"
    private const val KEY_info3 = "@info3"
    private const val KEY_info4 = "@info4"
    private const val KEY_value: String = "@value"
    private const val KEY_event: String = "event"
    private const val KEY_events: String = "events"
}
