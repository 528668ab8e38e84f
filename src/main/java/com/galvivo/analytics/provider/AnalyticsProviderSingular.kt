/*
 * Registers the Singular SDK as an analytics provider and forwards app events to it. The tracker
 * id, key and event list are read lazily from the provider's JSON config. init must run first: it
 * fills providerEvent, which maps app event names to Singular event names, and then starts the SDK
 * with the stored FCM token. The send methods do nothing unless isEnable is set, and sendEvent
 * also does nothing while providerEvent is empty.
 */
package com.galvivo.analytics.provider

import android.content.Context
import android.content.Intent
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.Logger
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.base.Crypto
import com.galvivo.base.Property
import com.galvivo.push.PushKeys
import com.galvivo.standalone.HiveLifecycle
import com.singular.sdk.Singular
import com.singular.sdk.SingularConfig
import com.singular.sdk.SingularInstallReceiver
import org.json.JSONArray
import org.json.JSONObject

object AnalyticsProviderSingular : AnalyticsProviderAdapter(AnalyticsProviderType.SINGULAR) {

    /**
     * Lazy is needed because object properties initialise in declaration order, and the KEY_
     * constants below are not yet set at this point; the first access happens inside init.
     */
    private val ID by lazy { idValue() }
    private val KEY by lazy { keyValue() }
    private val events: JSONArray by lazy { eventsValue() }

    /**
     * The event map is filled even when id or key is blank, but in that case the SDK is not
     * initialised and false is returned.
     */
    override fun init(did: String?, analyticsId: String?): Boolean {
        setProviderEventData()

        if (ID.isNotBlank() && KEY.isNotBlank()) {
            val sc = SingularConfig(ID, KEY).apply {
                enableLogging = Logger.logEnable
            }
            Singular.init(HiveCoreInitProvider.initContext, sc)
            //Push RegistrationID 연동
            Singular.setFCMDeviceToken(Property.INSTANCE.getValue(PushKeys.REGID_FCM, ""))
        } else {
            return false
        }

        return true
    }

    override fun sendEvent(eventName: String) {
        if (isEnable && providerEvent.isNotEmpty()) {
            // App event names with no entry in the map are dropped without any error.
            providerEvent[eventName]?.let {
                Singular.event(it)
            }
        }
    }

    override fun onReferrerReceive(context: Context, intent: Intent) {
        SingularInstallReceiver().onReceive(context, intent)
    }

    // 결제 이벤트
    override fun sendRevenueEvent(eventName: String, analyticsRevenue: AnalyticsImpl.AnalyticsRevenue) {
        if (isEnable) {
            val account = HiveLifecycle.account
            val serverId = Configuration.serverId
            val refId = analyticsRevenue.refId ?: ""
            val pid = analyticsRevenue.pid ?: ""
            val currentGamerId = account.vid ?: ""
            val hiveAcountId = Configuration.analyticsId
            // The fields are joined with no separators, and null refId, pid or vid become empty
            // strings, so the hash input is "google" followed by serverId, refId, pid, vid and
            // analyticsId.
            val format = String.format("%s%s%s%s%s%s", "google", serverId, refId, pid, currentGamerId, hiveAcountId)
            val hashString = Crypto.createHash(com.prilerex.hivecore.Crypto.HashType.SHA1, format.toByteArray(Charsets.UTF_8))

            // The quantity is always 1, and both the revenue and the product price carry the same
            // priceDouble.
            Singular.event(
                "__iap__",
                "pcc", analyticsRevenue.currency,
                "r", analyticsRevenue.priceDouble,
                "pk", refId,
                "pn", analyticsRevenue.title,
                "pc", "Inapp_Item",
                "pq", 1,
                "pp", analyticsRevenue.priceDouble,
                "market", "google",
                "server", serverId,
                "psku", pid,
                "pvid", currentGamerId,
                "haid", hiveAcountId,
                "hashsha1", hashString
            )
        }
    }

    override fun trackUnder13() {
        if (isEnable) {
            Singular.trackingUnder13()
        }
    }

    override fun setCustomUserId(userId: String?) {
        if (isEnable) {
            // A null or blank id clears any custom user id that was set before.
            if (userId.isNullOrBlank())
                Singular.unsetCustomUserId()
            else
                Singular.setCustomUserId(userId)
        }
    }

    private fun setProviderEventData() {
        for (i in 0 until events.length()) {
            val event: JSONObject? = events.optJSONObject(i)

            event?.run {
                try {
                    val name = getString(KEY_name)
                    val value = getString(KEY_value)
                    if (name.isNotBlank() && value.isNotBlank()) {
                        providerEvent[name] = value
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    // The hive_config tracker entry's values, as the Adjust provider reads them.
    private fun idValue(): String = providerJsonObject.optString(KEY_id)
    private fun keyValue(): String = providerJsonObject.optString(KEY_key)
    /**
     * The "event" value may be an array or a single object; a single object is wrapped in a
     * one-element array, and a missing value gives an empty array.
     */
    private fun eventsValue(): JSONArray =
        providerJsonObject.optJSONObject(KEY_events)?.let { e ->
            e.optJSONArray(KEY_event) ?: e.optJSONObject(KEY_event)?.let { JSONArray().put(it) }
        } ?: JSONArray()

    private val KEY_id = "@id"
    private val KEY_key = "@key"
    private val KEY_events = "events"
    private val KEY_event = "event"
    private val KEY_name = "@name"
    private val KEY_value = "@value"
}
