/*
 * Reports the current account's accumulated play time, in seconds, to AnalyticsNetwork.concurrent
 * every two minutes while started. onStart builds a new Timer and task, and onStop cancels them
 * and saves the last run and stop times, so the next start resumes the remaining interval. Play
 * time carries over across stop/start pairs and is cleared only when the account vid changes.
 * isStarted turns repeated onStart or onStop calls into no-ops.
 */
package com.galvivo.analytics

import com.prilerex.hivecore.HiveTime
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import java.util.Timer
import java.util.TimerTask

object AnalyticsCCUSender {
    private val TAG: String = AnalyticsCCUSender::class.java.name

    private var timer: Timer? = null
    private var timerTask: TimerTask? = null
    private var timerTaskLastTime: Long = 0    // ms
    private var timerStopTime: Long = 0 // ms
    private var playTime: Long = 0   // s
    private var beforeVid: String = ""   // 이전 vid
    private const val timerPeriodTime: Long = 120000L   // ms
    private var isStarted: Boolean = false

    fun onStart() {
        LoggerImpl.i( TAG,  "onStart()")
        if (isStarted) {
            LoggerImpl.i( TAG,  "already onStart()")
            return
        }
        isStarted = true

        // vid 가 변경 되었을 때 초기화
        if (beforeVid != HiveLifecycle.getAccount().vid) {
            reset()
            // Remembered, so a later start with the same player keeps counting its play time.
            beforeVid = HiveLifecycle.getAccount().vid ?: ""
        }

        // 이전 실행 정보를 복구
        var firstPeriod = timerPeriodTime - (getCurrentTime() - timerTaskLastTime)
        // A gap longer than one period means the tick is overdue, so it runs at once; a last run
        // 100 s ago gives a 20000 ms first delay.
        if (firstPeriod < 0) {
            firstPeriod = 0
        }
        var backgroundTime = getCurrentTime() - timerStopTime
        // Stopped time, capped at one period, is taken off only the first tick: a 30 s stop adds
        // 90 s. After reset the stop time is 0, so the cap applies and that tick adds 0.
        if (backgroundTime > timerPeriodTime) {
            backgroundTime = timerPeriodTime
        }

        timer = Timer(AnalyticsCCUSender::class.java.name)
        timerTask = object : TimerTask() {
            override fun run() {
                playTime += (timerPeriodTime - backgroundTime) / 1000
                backgroundTime = 0
                AnalyticsNetwork.concurrent(playTime, object : AnalyticsNetwork.NetworkCallBack {
                    override fun onSuccess(callBackData: String?) {
                    }
                    override fun onFail(callBackData: String?) {
                    }
                })
            }
        }
        timer?.scheduleAtFixedRate(timerTask, firstPeriod, timerPeriodTime)
    }

    fun onStop() {
        LoggerImpl.i( TAG,  "onStop()")
        if (!isStarted) {
            LoggerImpl.i( TAG,  "already onStop()")
            return
        }
        isStarted = false

        if (timerTask != null) {
            // Saved so the next onStart can compute the remaining interval.
            timerTaskLastTime = timerTask?.scheduledExecutionTime() ?: 0
            timerTask?.cancel()
            timerTask = null
        }
        if (timer != null) {
            timer?.cancel()
            timer?.purge()
            timer = null
        }
        timerStopTime = getCurrentTime()
    }

    /**
     * beforeVid is cleared here, and onStart sets it again right after.
     */
    private fun reset() {
        timerTaskLastTime = 0
        timerStopTime = 0
        playTime = 0
        beforeVid = ""
    }

    private fun getCurrentTime(): Long {
        return HiveTime.hiveTimeTimestamp.time
    }
}
