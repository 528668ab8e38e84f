/*
 * Queues analytics log entries as JSON objects in an in-memory deque and moves them between that
 * deque, JSON array files under the app's files directory, and send batches. saveLogFile writes
 * the whole deque to one new file and clears it, while loadLogFile reads saved files back into the
 * deque and deletes each one it parsed. getLogTransaction pops a batch into a HiveLogTransaction
 * registered by key; commit unregisters it, and rollback also returns its logs to the front of the
 * deque. The methods that touch the deque or the map lock on this instance and share one monitor.
 */
package com.galvivo.analytics

import android.text.format.Time
import android.util.Log
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.base.Crypto
import com.galvivo.base.Resource
import java.io.File
import java.util.Arrays
import java.util.Deque
import java.util.LinkedList
import org.json.JSONArray
import org.json.JSONObject

internal class AnalyticsLogPersisterV2 {

    private val LOG_MAX_COUNT = 1000
    /**
     * Relative to the files directory; paths are built as logPath + name with no separator added,
     * so logPath must end with one for files to land in the directory made below.
     */
    var logPath: String
    var logDeque: Deque<JSONObject>
    @Volatile
    private var tickCounter: Int
    internal var transactions: HashMap<String, Any>

    constructor(logPath: String) {
        this.logPath = logPath
        logDeque = LinkedList()

        val appContext = HiveCoreInitProvider.getInitContext()

        var dir = File(appContext.filesDir, this.logPath)
        if (!dir.exists()) {
            dir.mkdirs()
        }

        tickCounter = 0
        transactions = HashMap()
    }


    @Synchronized
    fun getLogCount(): Int {
        return logDeque.size
    }

    /**
     * The name is the current time in milliseconds followed by a counter that runs 1 to 99 and
     * then wraps to 0, so names made in the same millisecond differ. For example, millis 5000 with
     * the counter at 7 gives "50007".
     */
    @Synchronized
    fun generateLogFileName(): String {
        val time = Time()
        time.setToNow()
        var timeMillis = time.toMillis(false)

        tickCounter++
        if (tickCounter > 99)
            tickCounter = 0

        return timeMillis.toString() + tickCounter.toString()
    }

    fun getSavedLogFileList(maxCount: Int): Array<String> {
        val mContext = HiveCoreInitProvider.getInitContext()
        var logStorage = File(mContext.filesDir, logPath)

        if (!logStorage.exists())
            return arrayOf()

        var listFiles = logStorage.list()

        if (listFiles != null) {
            listFiles.sort()
            if (listFiles.size > maxCount)
                return Arrays.copyOf(listFiles, maxCount)
            else
                return listFiles
        } else
            return arrayOf()
    }

    /**
     * Reads at most LOG_MAX_COUNT files in sorted order and appends their entries to the back of
     * the deque. A missing file or a null read ends the loop. A decrypt or parse error is printed,
     * skips only that file, and leaves it on disk.
     */
    fun loadLogFile(isCrypt: Boolean) {
        synchronized(this) {
            Log.w("ANALYTICSLOG", " loadLogFile Called ")
            var files = getSavedLogFileList(LOG_MAX_COUNT)

            for (file in files) {
                var filePath = logPath + file
                val appContext = HiveCoreInitProvider.getInitContext()
                if (!Resource.isExistFile(appContext, filePath)) {
                    break
                }

                try {
                    val f = File(appContext.filesDir, filePath)
                    var data = Resource.readFile(f) ?: break

                    var rawJsonData = String(data)

                    if (isCrypt) {
                        // The key is hashed from the file's own name, just as saveLogFile made it,
                        // so a renamed file no longer decrypts.
                        val aesKey = Crypto.createHash(
                            com.prilerex.hivecore.Crypto.HashType.MD5,
                            file.toByteArray()
                        )
                        rawJsonData =
                            Crypto.decryptAES(com.prilerex.hivecore.Crypto.HashType.MD5, aesKey, rawJsonData)
                    }
                    val logArr = JSONArray(rawJsonData)

                    val logCount = logArr.length()
                    for (i in 0 until logCount) {
                        var jsonLogData = logArr.getJSONObject(i)
                        logDeque.add(jsonLogData)
                    }
                    deleteLogFile(filePath)

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Pop throws on an empty deque; that is caught and null returned, which getLogTransaction
     * skips.
     */
    @Synchronized
    fun popLogs(): JSONObject? {
        var result: JSONObject? = null
        try {
            result = logDeque.pop()
        } catch (_: Exception) {
        }

        return result
    }

    @Synchronized
    fun pushBackLogs(jsonLogData: JSONObject): Boolean {
        logDeque.addLast(jsonLogData)
        return true
    }

    @Synchronized
    fun pushFrontLogs(jsonLogData: JSONObject): Boolean {
        logDeque.addFirst(jsonLogData)

        return true
    }

    /**
     * Writes the whole deque as one JSON array to a newly named file, encrypted with a key hashed
     * from that name when isCrypt is set. The deque is cleared only if nothing threw, so on
     * failure the entries stay in memory.
     */
    fun saveLogFile(isCrypt: Boolean): Boolean {
        synchronized(this) {
            var result = false
            var fileName: String = generateLogFileName()

            val appContext = HiveCoreInitProvider.getInitContext()
            var filePath = logPath + fileName

            try {
                var logArr: JSONArray = JSONArray(logDeque)

                var logCount = logArr.length()
                for (i in 0 until logCount) {
                    val log = logArr.getJSONObject(i)
                }

                var fileData = logArr.toString()

                if (isCrypt) {
                    val aesKey = Crypto.createHash(
                        com.prilerex.hivecore.Crypto.HashType.MD5,
                        fileName.toByteArray()
                    )
                    fileData = Crypto.encryptAES(com.prilerex.hivecore.Crypto.HashType.MD5, aesKey, fileData)
                }

                val f = File(appContext.filesDir, filePath)
                Resource.writeFile(f, fileData)

                result = true
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (result == true)
                logDeque.clear()

            return result
        }
    }

    @Synchronized
    fun deleteLogFile(filePath: String): Boolean {
        val appContext = HiveCoreInitProvider.getInitContext()
        if (!Resource.isExistFile(appContext, filePath)) {
            return false
        }

        var file = File(appContext.filesDir, filePath)
        return file.delete()
    }

    @Synchronized
    fun removeTransaction(transactionId: String) {
        transactions.remove(transactionId)
    }

    /**
     * Pops min(maxLog, queued) entries from the front; maxLog 50 with 20 queued takes 20. The
     * monitor is re-entrant, so the nested synchronized calls run under this same lock and no
     * other push or pop interleaves.
     */
    fun getLogTransaction(maxLog: Int): HiveLogTransaction {
        synchronized(this) {
            var key: String = generateLogFileName()
            var trans: HiveLogTransaction = HiveLogTransaction(this, key)

            this.transactions.put(key, trans)

            var listPopLogs = LinkedList<JSONObject>()
            var getLogCount = maxLog
            if (getLogCount >= getLogCount()) {
                getLogCount = getLogCount()
            }

            for (i in 0 until getLogCount) {
                var log = this.popLogs()
                if (log != null) {
                    listPopLogs.add(log)
                }
            }

            trans.setLogDeque(listPopLogs)

            return trans
        }
    }


    public inner class HiveLogTransaction {
        private var mLogPersister: AnalyticsLogPersisterV2
        var logs: Deque<JSONObject> = LinkedList()
        internal var key: String

        fun setLogDeque(argDeque: Deque<JSONObject>) {
            logs = argDeque
        }

        internal constructor(mLogPersister: AnalyticsLogPersisterV2, key: String) {
            this.mLogPersister = mLogPersister
            this.key = key
        }

        /**
         * Each log goes back through pushFrontLogs, taking the lock separately, before the key is
         * unregistered.
         */
        fun rollback() {
            for (jsonLog in this.logs) {
                mLogPersister.pushFrontLogs(jsonLog)
            }
            mLogPersister.removeTransaction(this.key)
        }

        fun commit() {
            mLogPersister.removeTransaction(this.key)
        }
    }
}
