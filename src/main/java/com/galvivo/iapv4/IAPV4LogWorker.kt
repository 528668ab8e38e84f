/*
 * Drains IAPV4LogSender's queue on a background thread. Each entry's JSON goes to its URL, and the
 * server's "result" code plus the entry's revenue record go to IAPV4Network.sendAnalyticsRevenue.
 * isIdle, guarded by this instance's monitor, allows at most one drain thread per worker.
 * finishIfEmpty shares that monitor with work(), so an item offered just before the thread stops
 * is either seen by its final empty check or starts a new thread. Failed entries are collected and
 * given back to the sender after the loop ends.
 */
package com.galvivo.iapv4

import com.prilerex.hivecore.Network
import com.prilerex.hivecore.Request
import com.galvivo.analytics.logger.LoggerImpl
import org.json.JSONObject

class IAPV4LogWorker {
    private var isIdle = true
    /**
     * Captured once, only to tag log lines.
     */
    private val hashCode = hashCode()

    @Synchronized
    fun work() {
        if (!isIdle) {
            LoggerImpl.d("[IAPV4LogWorker]($hashCode) is working")
            return
        }

        LoggerImpl.v("[IAPV4LogWorker]($hashCode) work!")

        isIdle = false
        Thread(object : Runnable {
            override fun run() {
                val failList = ArrayList<IAPV4LogRequestData>()
                // Runs while the queue has items. finishIfEmpty is consulted only when peek saw an
                // empty queue, and it checks again under the lock before marking the worker idle.
                while (IAPV4LogSender.peek() != null || !finishIfEmpty()) {
                    val taskData = IAPV4LogSender.poll()
                    taskData?.let {
                        val url = it.url
                        val originalJson = it.originalJson
                        val request = Request(url, originalJson.toByteArray())
                        val response = Network.sync(request)
                        try {
                            // A missing body, text that is not JSON, a missing "result" field, or
                            // a false from sendAnalyticsRevenue all put the entry on failList.
                            val content = response.content ?: throw Exception("")
                            val responseString = String(content)
                            if (!IAPV4Network.sendAnalyticsRevenue(JSONObject(responseString).getInt("result"), it.analyticsRevenue)) {
                                failList.add(it)
                            }
                        } catch (e: Exception) {
                            failList.add(it)
                        }
                    }
                }

                // Requests that failed are queued again for a later attempt
                if (!failList.isNullOrEmpty()) {
                    // These go back at the tail after isIdle is already true. The list offer does
                    // not start a thread, so they are sent on the next doWork.
                    IAPV4LogSender.offer(failList)
                }
            }
        }).start()
    }

    // Checks the queue and resets isIdle under the same monitor as work().
    @Synchronized
    private fun finishIfEmpty(): Boolean {
        if (IAPV4LogSender.peek() != null) return false
        isIdle = true
        return true
    }
}
