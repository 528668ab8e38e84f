/*
 * Keeps a first-in, first-out queue of purchase log requests, each a URL, a JSON body and an
 * optional revenue record, and saves it to a property file after every change so pending entries
 * outlive the process. The public offer checks and enqueues one request, then wakes the single
 * IAPV4LogWorker. That worker drains the queue on its own thread through peek and poll, and it
 * hands failed entries back through the internal list offer. Every queue access is locked on
 * taskQueue itself. The object's init loads any saved queue before the first call can use it.
 */
package com.galvivo.iapv4

import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import java.util.LinkedList
import org.json.JSONObject

object IAPV4LogSender {
    private val taskQueue = LinkedList<IAPV4LogRequestData>()
    private val worker = IAPV4LogWorker()
    /**
     * The single key "iapv4.purchase_log_data" in this file holds the whole serialized queue.
     */
    private val property = Property("hiveiapv4log.dat")

    init {
        LoggerImpl.d("[IAPV4LogSender] create IAPV4LogSender")
        property.isPrefixFileName = false
        // This runs on first access to the object, so entries saved by an earlier run are back in
        // the queue before any offer, peek or poll.
        readFile()
    }

    fun offer(url: String, originalJson: String, analyticsRevenue: AnalyticsImpl.AnalyticsRevenue? = null): Boolean {
        LoggerImpl.d("[IAPV4LogSender] offerTaskQueue url : $url")
        // A blank URL or blank JSON is refused with false, and nothing is queued or saved.
        if (url.isBlank()) {
            LoggerImpl.w("[IAPV4LogSender] offerTaskQueue url is empty")
            return false
        }

        if (originalJson.isBlank()) {
            LoggerImpl.w("[IAPV4LogSender] offerTaskQueue originalJson is empty")
            return false
        }

        synchronized(taskQueue) {
            try {
                // Parsing only checks that originalJson is a JSON object. Malformed text throws,
                // so offer returns false and queues nothing. The raw string, not the indented
                // form, is what gets stored and sent.
                JSONObject(originalJson).also { jsonObject ->
                    LoggerImpl.dL("[IAPV4LogSender] offerTaskQueue originalJson : \n${jsonObject.toString(4)}")
                }
                LoggerImpl.dR("[IAPV4LogSender] offerTaskQueue originalJson : \n")
                taskQueue.offer(IAPV4LogRequestData(url, originalJson, analyticsRevenue))
                writeFile()
            } catch (e: Exception) {
                return false
            }
        }

        // This is called outside the lock. The worker returns at once if a drain thread is already
        // running.
        doWork()
        return true
    }

    /**
     * The worker uses this to put failed entries back at the tail of the queue. It saves the file
     * but does not start the worker, so they wait for the next doWork.
     */
    internal fun offer(list: ArrayList<IAPV4LogRequestData>) {
        LoggerImpl.d("[IAPV4LogSender] offer list")
        synchronized(taskQueue) {
            for (data in list) {
                taskQueue.offer(data)
            }
            writeFile()
        }
    }

    internal fun peek(): IAPV4LogRequestData? {
        LoggerImpl.d("[IAPV4LogSender] peekTaskQueue")
        return synchronized(taskQueue) {
            taskQueue.peek()
        }
    }

    /**
     * Removes the head and rewrites the file, even when the queue was empty and null is returned.
     */
    internal fun poll(): IAPV4LogRequestData? {
        LoggerImpl.d("[IAPV4LogSender] pollTaskQueue")
        return synchronized(taskQueue) {
            taskQueue.poll().also {
                writeFile()
            }
        }
    }

    private fun writeFile() {
        LoggerImpl.d("[IAPV4LogSender] writeFile")
        synchronized(taskQueue) {
            // The nested lock on the same monitor is reentrant. When serialize gives null or a
            // blank string, the stored value and the file are left as they were.
            Android.serialize(taskQueue)?.let {
                if (!it.isNullOrBlank()) {
                    property.setValue("iapv4.purchase_log_data", it)
                    property.writeProperties()
                }
            }
        }
    }

    private fun readFile() {
        LoggerImpl.d("[IAPV4LogSender] readFile")
        val datString = property.getValue("iapv4.purchase_log_data")
        if (datString.isNullOrBlank()) {
            return
        }
        try {
            Android.deserialize(datString)?.let {
                // Only a LinkedList is accepted, and its items replace the in-memory queue. Any
                // other type is ignored, and a failure is only printed.
                if (it is LinkedList<*>) {
                    synchronized(taskQueue) {
                        taskQueue.clear()
                        @Suppress("UNCHECKED_CAST")
                        for (data in it as LinkedList<IAPV4LogRequestData>) {
                            taskQueue.add(data)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun doWork() {
        worker.work()
    }

    fun reset() {
        LoggerImpl.d("[IAPV4LogSender] reset")
        // Empties the queue and deletes the property file under one lock, so no writeFile can slip
        // in between the two steps.
        synchronized(taskQueue) {
            taskQueue.clear()
            property.deletePropertyFile()
        }
    }
}
