package com.galvivo.analytics.logger

import android.app.Activity
import android.content.Intent
import com.galvivo.analytics.AnalyticsLogSender
import com.galvivo.base.Property
import com.prilerex.hivecore.Logger
import org.json.JSONObject

/**
 * Sends the SDK's own log lines to the analytics log server while remote logging is on, through
 * an AnalyticsLogSender of its own (isBlockLog = true).
 *
 * Remote logging is on while the time stored under [PROPERTY_EXPIRE] (ms since the epoch) lies
 * ahead; it is checked at setup and again on each resume and new intent.
 */
object RemoteLoggerV2 {

    const val PROPERTY_EXPIRE = "remotelogger.expire"

    private const val LOG_PATH = "hive/remotelog/"
    private const val MAX_SEND = 100
    private const val MAX_SAVE = 1000
    private const val CYCLE_SECONDS = 10.0F

    @Volatile
    private var enabled = false

    private var sender: AnalyticsLogSender? = null

    // Set on the sender's thread while it sends: the lines that sending writes are not queued,
    // or every send would feed the next one.
    private val blocked = object : ThreadLocal<Boolean>() {
        override fun initialValue() = false
    }

    fun isEnableRemoteLogging(): Boolean = enabled

    fun beginRemoteLoggerProcess() {
        blocked.set(true)
    }

    fun endRemoteLoggerProcess() {
        blocked.set(false)
    }

    fun onNewIntent(activity: Activity, intent: Intent?) {
        remoteLoggingValidation(activity)
    }

    fun onResume(activity: Activity) {
        remoteLoggingValidation(activity)
    }

    /** Turns remote logging on or off from the stored expiry. */
    @Synchronized
    fun remoteLoggingValidation(activity: Activity) {
        val expire = Property.INSTANCE.getValue(PROPERTY_EXPIRE)?.toLongOrNull() ?: 0L
        val on = System.currentTimeMillis() < expire
        if (on && sender == null) {
            sender = AnalyticsLogSender(LOG_PATH, MAX_SEND, MAX_SAVE, CYCLE_SECONDS, true).also {
                it.setIsReadyToSending(true)
            }
        }
        sender?.setIsReadyToSending(on)
        if (on != enabled) {
            enabled = on
            // Remote logging wants the core lines too (ConfigurationImpl leaves that flag to it).
            Logger.coreLogEnable = on
        }
    }

    internal fun log(type: Logger.LogType, tag: String, msg: String?) {
        if (!enabled || blocked.get() == true) return
        val s = sender ?: return
        try {
            s.logPersister.pushBackLogs(JSONObject().apply {
                put("category", "hive_sdk_log")
                put("level", type.name)
                put("tag", tag)
                put("message", msg ?: "(null)")
                put("time", System.currentTimeMillis())
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
