package com.galvivo.analytics

import com.galvivo.analytics.logger.LoggerImpl
import org.json.JSONObject

/**
 * Holds the game-log sender and puts logs on its queue. The queue keeps at most the queue limit:
 * a new log past it pushes the oldest one out.
 */
internal object AnalyticsLogTransfer {

    // The trailing separator matters: the persister joins it with the saved files' names.
    internal const val LOG_PATH = "hive/analytics/"

    @Volatile
    internal var analyticsSender: AnalyticsLogSender? = null

    /** Starts the sender once, with the limits in force now. */
    @Synchronized
    internal fun start(): AnalyticsLogSender {
        return analyticsSender ?: AnalyticsLogSender(
            LOG_PATH,
            AnalyticsImpl.getAnalyticsSendLimit(),
            AnalyticsImpl.getAnalyticsQueueLimit(),
            AnalyticsImpl.analyticsSendCycleSeconds,
            false
        ).also { analyticsSender = it }
    }

    internal fun sendLog(log: JSONObject) {
        val persister = start().logPersister
        synchronized(persister) {
            while (persister.getLogCount() >= AnalyticsImpl.getAnalyticsQueueLimit()) {
                val dropped = persister.popLogs() ?: break
                LoggerImpl.wL("HIVE", "[Analytics] queue full, dropped: $dropped")
            }
            persister.pushBackLogs(log)
        }
    }

    internal fun setReady(ready: Boolean) {
        start().setIsReadyToSending(ready)
    }

    /** Moves the queue to an encrypted file (the app may be killed in the background). */
    internal fun save() {
        val persister = analyticsSender?.logPersister ?: return
        if (persister.getLogCount() > 0) persister.saveLogFile(true)
    }

    /** Puts saved logs back on the queue. */
    internal fun load() {
        start().logPersister.loadLogFile(true)
    }
}
