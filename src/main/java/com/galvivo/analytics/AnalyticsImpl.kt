package com.galvivo.analytics

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveTime
import org.json.JSONObject

/**
 * The SDK's analytics: game logs queued for the log server (AnalyticsLogTransfer), the
 * concurrent-user beat (AnalyticsCCUSender) and the attribution trackers
 * (AnalyticsProviderAdapter).
 */
object AnalyticsImpl {

    private const val TAG = "HIVE"

    /** The steps of a player's first entry into the game, logged once reached. */
    enum class FunnelsTrack(val value: String) {
        AGREEMENT_POPUP("agreement_popup"),
        CREATE_ANALYTICS_ID("create_analytics_id"),
        LOGIN("login"),
        NOTICE_POPUP("notice_popup"),
        PERMISSION_POPUP("permission_popup"),
        PROMOTION_BANNER("promotion_banner"),
        SELECT_SERVER("select_server"),
        SERVER_MAINTENANCE_POPUP("server_maintenance_popup"),
    }

    /**
     * One purchase, as the trackers report revenue. Kotlin callers read the properties, Java-style
     * callers the getters, so both exist. A pending purchase log (IAPV4LogRequestData) holds one
     * and is Java-serialized into its file, so this is Serializable too.
     */
    class AnalyticsRevenue : java.io.Serializable {
        var amountMicros: Long = 0L

        @get:JvmName("currencyValue")
        var currency: String? = null

        @get:JvmName("descriptionValue")
        var description: String? = null

        var price: String? = null
        var formattedString: String? = null

        @get:JvmName("itemCountValue")
        var itemCount: Int = 0

        @get:JvmName("pidValue")
        var pid: String? = null

        @get:JvmName("titleValue")
        var title: String? = null

        @get:JvmName("refIdValue")
        var refId: String? = null

        /** The price in currency units, from the micros (4_500_000 gives 4.5). */
        @get:JvmName("priceDoubleValue")
        val priceDouble: Double
            get() = amountMicros / 1_000_000.0

        fun getCurrency(): String? = currency
        fun getDescription(): String? = description
        fun getItemCount(): Int = itemCount
        fun getPid(): String? = pid
        fun getTitle(): String? = title
        fun getRefId(): String? = refId
        fun getPriceDouble(): Double = priceDouble

        override fun toString(): String =
            "AnalyticsRevenue(amountMicros=$amountMicros, currency=$currency, price=$price, itemCount=$itemCount, pid=$pid, title=$title, refId=$refId)"
    }

    // The event name the trackers' hive_config maps a purchase under.
    private const val REVENUE_EVENT = "purchase"

    private var analyticsSendLimit = 50
    private var analyticsQueueLimit = 1000

    /** Seconds between two sends of the queue; a running sender follows a change at its next tick. */
    @get:JvmName("analyticsSendCycleSecondsValue")
    @set:JvmName("analyticsSendCycleSecondsAssign")
    var analyticsSendCycleSeconds: Float = 10.0F

    fun getAnalyticsSendLimit(): Int = analyticsSendLimit
    fun setAnalyticsSendLimit(limit: Int) {
        analyticsSendLimit = limit
    }

    fun getAnalyticsQueueLimit(): Int = analyticsQueueLimit
    fun setAnalyticsQueueLimit(limit: Int) {
        analyticsQueueLimit = limit
    }

    fun getAnalyticsSendCycleSeconds(): Float = analyticsSendCycleSeconds
    fun setAnalyticsSendCycleSeconds(seconds: Float) {
        analyticsSendCycleSeconds = seconds
    }

    /** At setup: starts the sender and puts back the logs saved last time. */
    fun initialize() {
        LoggerImpl.i(TAG, "[Analytics] initialize")
        AnalyticsLogTransfer.load()
    }

    /** Sending starts once setup has succeeded (the server needs the app's identity). */
    fun setTransferReadyState(ready: Boolean) {
        AnalyticsLogTransfer.setReady(ready)
    }

    fun onResume(activity: Activity) {
        // what onPause saved goes back on the queue (once initialize has started the sender)
        if (AnalyticsLogTransfer.analyticsSender != null) AnalyticsLogTransfer.load()
        AnalyticsProviderAdapter.onResumed()
    }

    fun onPause(activity: Activity) {
        AnalyticsLogTransfer.save()
        AnalyticsProviderAdapter.onPaused()
    }

    fun activateConCurrentUserLog() {
        AnalyticsCCUSender.onStart()
    }

    fun deactivateConcurrentUserLog() {
        AnalyticsCCUSender.onStop()
    }

    fun initializeTrackers(did: String?, analyticsId: String) {
        AnalyticsProviderAdapter.initializeProviders(did, analyticsId)
    }

    fun setAgeGateU13() {
        AnalyticsProviderAdapter.setAgeGateUnder13()
    }

    fun setCustomUserId(userId: String?) {
        AnalyticsProviderAdapter.setCustomUserId(userId)
    }

    fun onReferrerReceive(context: Context, intent: Intent) {
        AnalyticsProviderAdapter.onReferrerReceives(context, intent)
    }

    fun sendRevenueEvent(revenue: AnalyticsRevenue) {
        AnalyticsProviderAdapter.sendRevenueEvents(REVENUE_EVENT, revenue)
    }

    fun sendUserEntryFunnelsLogs(track: FunnelsTrack) {
        sendLog("hive_user_entry_funnels", JSONObject().put("funnel", track.value))
    }

    fun sendLoginServerSelectLog() {
        sendLog("hive_login_server_select", JSONObject())
    }

    fun sendClientEmulatorBaseDataLog(emulatorName: String, cause: String) {
        sendLog("hive_client_emulator", JSONObject().put("emulator", emulatorName).put("cause", cause))
    }

    /** A session the server measured: its start (s since the epoch) and length (s). */
    fun sendSessionTimespan(start: Long, length: Long) {
        sendLog("hive_session_timespan", JSONObject().put("start", start).put("length", length))
    }

    fun sendReviewClick(userSelected: String) {
        sendLog("hive_review_click", JSONObject().put("select", userSelected))
    }

    /** Queues one log with the fields every log carries: who, where and when. */
    private fun sendLog(category: String, body: JSONObject) {
        try {
            val account = HiveLifecycle.account
            body.put("category", category)
            body.put("appId", Configuration.appId)
            body.put("server_id", Configuration.serverId)
            body.put("analytics_id", Configuration.analyticsId)
            body.put("did", account.did ?: JSONObject.NULL)
            body.put("vid", account.vid ?: JSONObject.NULL)
            body.put("timestamp", HiveTime.hiveTimeTimestamp.time)
            LoggerImpl.iL(TAG, "[Analytics] log: $body")
            AnalyticsLogTransfer.sendLog(body)
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "[Analytics] log $category not queued: $e")
        }
    }
}
