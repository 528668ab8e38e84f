/*
 * Sends queued analytics logs to the server on a fixed timer. Ticks do nothing until
 * setIsReadyToSending(true); after that, each tick takes a batch from its AnalyticsLogPersisterV2
 * as a transaction, adds device and app header fields and posts it. A successful response commits
 * the batch, and anything else rolls it back into the queue. A flag shared by all instances lets
 * one send run at a time. Each early return and the normal end clear that flag and, when
 * isBlockLog is set, close the remote logger process opened at the start.
 */
package com.galvivo.analytics

import android.os.Build
import android.util.Log
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Platform
import com.prilerex.hivecore.Request
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.analytics.AnalyticsLog
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.base.Android
import java.util.Deque
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

internal class AnalyticsLogSender(
    path: String,
    private val maxSendLogCount: Int,
    private val maxSaveLogCount: Int,
    private var sendingCycleSecond: Float,
    private val isBlockLog: Boolean
) {

    internal val logPersister: AnalyticsLogPersisterV2
    private var timer: Timer? = null
    private var timerTask: TimerTask? = null

    /**
     * Size of the batch in flight, set back to 0 once the response is handled.
     */
    internal var currentSendingCount: Int = 0
        private set

    private var isReadyToSending = false

    companion object {
        /**
         * Lives in the companion object, so it is shared by every instance; a tick that finds it
         * set skips rather than waits.
         */
        @Volatile
        private var isSending: AtomicBoolean = AtomicBoolean(false)
    }

    fun setIsReadyToSending(readyFlag: Boolean) {
        isReadyToSending = readyFlag
    }

    // 여유 힙 메모리(MB)가 이 값보다 작으면 로그를 전송하지 않는다.
    private val LIMIT_FREEMEM_SIZE = 2L

    init {
        // Must be assigned before beginTimerTask, which names the timer after its logPath.
        logPersister = AnalyticsLogPersisterV2(path)
        beginTimerTask()
    }

    /**
     * Cancels any earlier task and timer, then schedules a new task whose delay and period both
     * equal sendingCycleSecond in milliseconds; for example, 1.5 seconds gives 1500 ms.
     * Timer.schedule throws if the period is not positive, so the cycle must be at least 0.001
     * seconds.
     */
    fun beginTimerTask() {
        if (timerTask != null) {
            timerTask?.cancel()
        }
        timer?.cancel()
        timerTask = object : TimerTask() {
            override fun run() {
                if(!isReadyToSending) {
                    return
                }

                sendingLog()

                // Only the sender held by AnalyticsLogTransfer follows changes to
                // AnalyticsImpl.analyticsSendCycleSeconds, rescheduling itself from the timer
                // thread.
                if (this@AnalyticsLogSender === AnalyticsLogTransfer.analyticsSender) {
                    if (sendingCycleSecond != AnalyticsImpl.analyticsSendCycleSeconds) {
                        sendingCycleSecond = AnalyticsImpl.analyticsSendCycleSeconds
                        beginTimerTask()
                    }
                }
            }
        }

        val timer = Timer(logPersister.logPath)
        val timerMS: Long = (sendingCycleSecond * 1000.0F).toLong()
        timer.schedule(timerTask, timerMS, timerMS)
        this.timer = timer
    }

    private fun addLogHeader(analyticsLog: Protocol<AnalyticsLog>) {
        try {
            analyticsLog.setParam(HiveKeys.KEY_appId, Configuration.appId)
            analyticsLog.setParam(HiveKeys.KEY_app_version, Android.appVersion)
            analyticsLog.setParam(HiveKeys.KEY_company, Configuration.company)
            analyticsLog.setParam(HiveKeys.KEY_companyIndex, Configuration.companyIndex)
            analyticsLog.setParam(HiveKeys.KEY_os, Platform.getPlatform())
            analyticsLog.setParam(HiveKeys.KEY_os_version, Build.VERSION.RELEASE)
            analyticsLog.setParam(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
            analyticsLog.setParam(HiveKeys.KEY_device_language, Android.languageCode)
            analyticsLog.setParam(HiveKeys.KEY_model, Android.deviceModel)
            analyticsLog.setParam(HiveKeys.KEY_cpu, Android.CPUType)
        } catch (e:Exception) {
            e.printStackTrace()
        }
    }

    private fun sendingLog() {
        if (!isSending.compareAndSet(false, true)) {
            return
        }

        if(isBlockLog) {
            RemoteLoggerV2.beginRemoteLoggerProcess()
        }

        val runtime = Runtime.getRuntime()
        // Heap still obtainable: room to grow plus free space in the current heap. Integer
        // division floors to whole MB, so 1.9 MB gives 1, which is below the limit, and the logs
        // wait for a later tick.
        val freeMem = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()
        val freeMB = freeMem / 1048576
        if (LIMIT_FREEMEM_SIZE > freeMB) {
            val logMsg =
                "Analytics Log Send Error : Limit Memory = %d MB, Free Memory = %d MB"
            Log.w("HIVE", String.format(logMsg, LIMIT_FREEMEM_SIZE, freeMB))
            isSending.set(false)

            if(isBlockLog) {
                RemoteLoggerV2.endRemoteLoggerProcess()
            }

            return
        }

        var request: Protocol<AnalyticsLog> = Protocol<AnalyticsLog>()
        addLogHeader(request)

        // Caps the batch at maxSendLogCount; with 50 allowed and 120 queued, 50 are taken.
        val getLogCount = if (maxSendLogCount < logPersister.getLogCount()) maxSendLogCount else logPersister.getLogCount()
        val logTransaction: AnalyticsLogPersisterV2.HiveLogTransaction = logPersister.getLogTransaction(getLogCount)

        // An empty batch is still committed so its key leaves the persister's transaction map.
        if (logTransaction.logs.size == 0) {
            logTransaction.commit()
            isSending.set(false)

            if(isBlockLog) {
                RemoteLoggerV2.endRemoteLoggerProcess()
            }

            return
        }

        val jsonLogArr = JSONArray()
        val logDeque: Deque<JSONObject> = logTransaction.logs
        for (jsonLog in logDeque) {
            jsonLogArr.put(jsonLog)
        }

        if (jsonLogArr.length() == 0) {
            isSending.set(false)

            if(isBlockLog) {
                RemoteLoggerV2.endRemoteLoggerProcess()
            }

            return
        }

        try {
            request.setParam(HiveKeys.KEY_logBody, jsonLogArr)       // 이벤트 리스트
        } catch (e: Exception) {
            e.printStackTrace()
            isSending.set(false)

            if(isBlockLog) {
                RemoteLoggerV2.endRemoteLoggerProcess()
            }

            return
        }

        currentSendingCount = jsonLogArr.length()

        request.setHeader("Accept", Request.ContentType.JSON.value)
        val result: AnalyticsLog = request.request()
        try {
            // On failure, rollback puts the batch back at the front of the queue, so it is retried
            // before newer logs.
            if (result.response.isSuccess()) {
                logTransaction.commit()
            } else {
                logTransaction.rollback() //롤백
                val logMsg = "Analytics Log Send Error : ${result.response}"
                Log.e("HIVE", String.format(logMsg))
            }
            currentSendingCount = 0
        } catch (e: Exception) {
            e.printStackTrace()
        }

        isSending.set(false)

        if(isBlockLog) {
            RemoteLoggerV2.endRemoteLoggerProcess()
        }
    }
}
