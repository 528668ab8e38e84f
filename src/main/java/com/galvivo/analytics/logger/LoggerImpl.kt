package com.galvivo.analytics.logger

import com.prilerex.hivecore.Logger

/**
 * The SDK's log entry point. Each level exists in three forms:
 * - `v/d/i/w/e`: printed locally (core Logger) and, while remote logging is on, queued remotely;
 * - `vL/dL/iL/wL/eL`: local only (e.g. a full payload that must not leave the device);
 * - `vR/dR/iR/wR/eR`: remote only (e.g. the redacted form of that payload).
 * A null tag means the SDK's default tag.
 */
object LoggerImpl {

    private const val DEFAULT_TAG = "HIVE"

    private fun local(type: Logger.LogType, tag: String?, msg: String?) {
        val t = tag ?: DEFAULT_TAG
        when (type) {
            Logger.LogType.Verbose -> Logger.v(t, msg)
            Logger.LogType.Debug -> Logger.d(t, msg)
            Logger.LogType.Info -> Logger.i(t, msg)
            Logger.LogType.Warning -> Logger.w(t, msg)
            Logger.LogType.Error -> Logger.e(t, msg)
        }
    }

    private fun remote(type: Logger.LogType, tag: String?, msg: String?) {
        RemoteLoggerV2.log(type, tag ?: DEFAULT_TAG, msg)
    }

    private fun both(type: Logger.LogType, tag: String?, msg: String?) {
        local(type, tag, msg)
        remote(type, tag, msg)
    }

    fun v(msg: String?) = both(Logger.LogType.Verbose, null, msg)
    fun v(tag: String?, msg: String?) = both(Logger.LogType.Verbose, tag, msg)
    fun d(msg: String?) = both(Logger.LogType.Debug, null, msg)
    fun d(tag: String?, msg: String?) = both(Logger.LogType.Debug, tag, msg)
    fun i(msg: String?) = both(Logger.LogType.Info, null, msg)
    fun i(tag: String?, msg: String?) = both(Logger.LogType.Info, tag, msg)
    fun w(msg: String?) = both(Logger.LogType.Warning, null, msg)
    fun w(tag: String?, msg: String?) = both(Logger.LogType.Warning, tag, msg)
    fun e(msg: String?) = both(Logger.LogType.Error, null, msg)
    fun e(tag: String?, msg: String?) = both(Logger.LogType.Error, tag, msg)

    fun vL(msg: String?) = local(Logger.LogType.Verbose, null, msg)
    fun vL(tag: String?, msg: String?) = local(Logger.LogType.Verbose, tag, msg)
    fun dL(msg: String?) = local(Logger.LogType.Debug, null, msg)
    fun dL(tag: String?, msg: String?) = local(Logger.LogType.Debug, tag, msg)
    fun iL(msg: String?) = local(Logger.LogType.Info, null, msg)
    fun iL(tag: String?, msg: String?) = local(Logger.LogType.Info, tag, msg)
    fun wL(msg: String?) = local(Logger.LogType.Warning, null, msg)
    fun wL(tag: String?, msg: String?) = local(Logger.LogType.Warning, tag, msg)
    fun eL(msg: String?) = local(Logger.LogType.Error, null, msg)
    fun eL(tag: String?, msg: String?) = local(Logger.LogType.Error, tag, msg)

    fun vR(msg: String?) = remote(Logger.LogType.Verbose, null, msg)
    fun vR(tag: String?, msg: String?) = remote(Logger.LogType.Verbose, tag, msg)
    fun dR(msg: String?) = remote(Logger.LogType.Debug, null, msg)
    fun dR(tag: String?, msg: String?) = remote(Logger.LogType.Debug, tag, msg)
    fun iR(msg: String?) = remote(Logger.LogType.Info, null, msg)
    fun iR(tag: String?, msg: String?) = remote(Logger.LogType.Info, tag, msg)
    fun wR(msg: String?) = remote(Logger.LogType.Warning, null, msg)
    fun wR(tag: String?, msg: String?) = remote(Logger.LogType.Warning, tag, msg)
    fun eR(msg: String?) = remote(Logger.LogType.Error, null, msg)
    fun eR(tag: String?, msg: String?) = remote(Logger.LogType.Error, tag, msg)

    /** A public API was entered; the API is the facade method that called this. */
    fun apiCalledLog(tag: String?, msg: String?) {
        i(tag, "[API Called] ${getCallMethodName(2)} $msg")
    }

    /** A public API returned to the game. */
    fun apiReturnLog(tag: String?, msg: String?) {
        i(tag, "[API Return] ${getCallMethodName(2)} $msg")
    }

    /** A public API's listener is about to be called. */
    fun apiCallbackLog(tag: String?, apiName: String?, msg: String?) {
        i(tag, "[API Callback] $apiName $msg")
    }

    /**
     * The name of a method on the current stack: depth 1 is the method calling this one, 2 its
     * caller, and so on (callers pass 2 to name the API that called them).
     */
    fun getCallMethodName(depth: Int): String {
        val stack = Thread.currentThread().stackTrace
        // stack[0] is Thread.getStackTrace and stack[1] this method.
        val index = depth + 1
        if (index < 0 || index >= stack.size) return ""
        val element = stack[index]
        return "${element.className.substringAfterLast('.')}.${element.methodName}"
    }
}
