package com.prilerex.hivecore

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log

/**
 * Hive logger.
 *
 */
@Suppress("MemberVisibilityCanBePrivate", "unused")
object Logger {
    /** Log level. */
    enum class LogType {
        Verbose,
        Debug,
        Info,
        Warning,
        Error,
    }

    /**
     * 로그 데이터.
     *
     * @property type 로그 타입.
     * @property tag 태그
     * @property message 로그 메시지
     */
    private data class LogData(
        val type: LogType,
        val tag: String,
        val message: String,
    )

    /** 로그 리스너. */
    interface OnLoggerListener {
        fun onLogEvent(type: LogType, tag: String, message: String)
    }

    /** HIVE 로그 출력 활성/비활성 상태값. */
    var logEnable = false

    /** Hive Core 로그 출력 활성/비활성 상태값. */
    var coreLogEnable = false

    private val logQueue = ArrayList<LogData>()
    private val listenerMap = mutableMapOf<OnLoggerListener, Handler>()

    private var isIdle = true

    /**
     * 로그 리스너 추가.
     *
     * @param listener 로그 리스너.
     * @param handler 로그 이벤트 핸들러.
     */
    fun addListener(listener: OnLoggerListener?, handler: Handler = Handler(Looper.getMainLooper())) {
        listener?.let { listenerMap[it] = handler }
    }

    /**
     * 로그 리스너 삭제.
     *
     * @param listener 로그 리스너.
     */
    fun removeListener(listener: OnLoggerListener?) {
        listener?.let { listenerMap.remove(it) }
    }

    /**
     * Hive Verbose 로그
     *
     * @param message - Log 메시지.
     */
    fun v(message: String?) {
        v(tag = "HIVE", message = message)
    }

    /**
     * Verbose 로그
     *
     * @param tag - Log 태그.
     * @param message - Log 메시지.
     */
    fun v(tag: String?, message: String?) {
        log(LogType.Verbose, tag, message)
    }

    /**
     * Debug 로그
     *
     * @param tag - Log 태그.
     * @param message - Log 메시지.
     */
    fun d(tag: String?, message: String?) {
        log(LogType.Debug, tag, message)
    }

    /**
     * Hive Info 로그
     *
     * @param message - Log 메시지.
     */
    fun i(message: String?) {
        i(tag = "HIVE", message = message)
    }

    /**
     * info 로그
     *
     * @param tag - Log 태그.
     * @param message - Log 메시지.
     */
    fun i(tag: String?, message: String?) {
        log(LogType.Info, tag, message)
    }

    /**
     * Hive Warning 로그
     *
     * @param message - Log 메시지.
     */
    fun w(message: String?) {
        w(tag = "HIVE", message = message)
    }

    /**
     * Warning 로그
     *
     * @param tag - Log 태그.
     * @param message - Log 메시지.
     */
    fun w(tag: String?, message: String?) {
        log(LogType.Warning, tag, message)
    }

    /**
     * Hive Error 로그
     *
     * @param message - Log 메시지.
     */
    fun e(message: String?) {
        e(tag = "HIVE", message = message)
    }

    /**
     * Error 로그
     *
     * @param tag - Log 태그.
     * @param message - Log 메시지.
     */
    fun e(tag: String?, message: String?) {
        log(LogType.Error, tag, message)
    }

    private fun log(type: LogType, tag: String?, message: String?) {
        val logTag = tag ?: "HIVE"
        val logMessage = message ?: "(null)"

        if (logEnable || coreLogEnable)
            printLog(type, logTag, logMessage)

        sendLogEvent(type, logTag, logMessage)
    }

    /**
     * Hive Core Verbose 로그
     *
     * @param message - Log 메시지.
     * @param type - Log 타입.
     */
    internal fun coreLog(message: String, type: LogType = LogType.Verbose) {
        val coreLog = "[HIVECore] $message"

        if (coreLogEnable)
            printLog(type, "HIVECore", coreLog)

        sendLogEvent(LogType.Verbose, "HIVECore", coreLog)
    }

    /**
     * Hive Protocol Verbose 로그
     *
     * @param message - Log 메시지.
     * @param type - Log 타입.
     */
    fun protocolLog(message: String, type: LogType = LogType.Verbose) {
        val protocolLog = "[HIVEProtocol] $message"

        if (coreLogEnable)
            printLog(type, "HIVEProtocol", protocolLog)

        sendLogEvent(LogType.Verbose, "HIVEProtocol", protocolLog)
    }

    private fun printLog(type: LogType, tag: String, message: String) {
        if (message.length > 4000) {
            outputLog(type, tag, message.substring(0, 4000))
            printLog(type, tag, message.substring(4000))
        } else {
            outputLog(type, tag, message)
        }
    }

    private fun outputLog(type: LogType, tag: String, message: String) {
        when (type) {
            LogType.Verbose -> Log.v(tag, message)
            LogType.Debug -> Log.d(tag, message)
            LogType.Info -> Log.i(tag, message)
            LogType.Warning -> Log.w(tag, message)
            LogType.Error -> Log.e(tag, message)
        }
    }

    private fun sendLogEvent(type: LogType, tag: String, message: String) {
        if (listenerMap.isEmpty()) {
            return
        }

        synchronized(logQueue) {
            logQueue.add(LogData(type, tag, message))

            if (isIdle.not())
                return

            isIdle = false
        }

        val handlerThread = HandlerThread("logWorkerThread")
        handlerThread.start()

        val handler = Handler(handlerThread.looper)
        handler.post(object : Runnable {
            override fun run() {
                while (true) {
                    val logData = synchronized(logQueue) {
                        if (logQueue.isEmpty()) {
                            isIdle = true
                            null
                        } else {
                            logQueue.removeAt(0)
                        }
                    } ?: break

                    for ((listener, handler) in listenerMap) {
                        handler.post {
                            listener.onLogEvent(logData.type, logData.tag, logData.message)
                        }
                    }
                }
                handlerThread.quit()
            }
        })
    }
}
