/*
 * Caches downloaded resources under the SHA-256 hex of their URL, first in an in-memory LruCache
 * bounded by bytes and then as files under the app cache directory. Requests become
 * HiveResourceRequestData and pass through one HandlerThread, which also runs cache writes, access
 * counting and disk trimming in posting order. One HiveResourceWorker per processor drains the
 * shared deque, rechecks the cache, downloads misses and posts results to each request's Handler.
 * Reads try memory, then disk, and a disk hit is copied into memory. Past 512 MB of tracked disk
 * use, the least-read files are deleted first.
 */
package com.prilerex.hivecore.cache

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.LruCache

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.Logger

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentLinkedDeque

object HiveResourceLoader {
    /**
     * Sets how a request enters: First jumps both the loader message queue and the deque and
     * starts workers, OfferWork appends and starts workers, OfferOnly appends without waking any
     * worker.
     */
    private enum class Offer {
        First,
        OfferWork,
        OfferOnly
    }

//    region 변수들
    private val AVAILABLE_THREAD_COUNT = Runtime.getRuntime().availableProcessors()
    /**
     * Counted in bytes because HiveLruCache sizes entries by array length; a 256 MB max heap gives
     * 32 MB, and the value must fit in an Int for the toInt below.
     */
    private val MEMORY_CACHE_MAX_SIZE = Runtime.getRuntime().maxMemory() / 8     // 최대 힙 메모리의 8분의 1까지만 사용.
    private val memoryCache = HiveLruCache(MEMORY_CACHE_MAX_SIZE.toInt())
    /**
     * Read during object initialization, so HiveCoreInitProvider.initContext must already be set
     * when this object is first used.
     */
    private val DISK_CACHE_PATH = HiveCoreInitProvider.initContext.cacheDir.path + "/hiveresourceloader"
    private val diskCacheDir = File(DISK_CACHE_PATH)
    /**
     * Seeded by a directory scan in init and after recycling, and adjusted by each write's size
     * difference in between.
     */
    private var diskCacheSize = 0L
    /**
     * Number of delayed() calls whose timer has not yet fired; changed and read only under the
     * object lock because workers check it from their own threads.
     */
    private var delayCount = 0

    /**
     * Hashed file name to read count; recycling deletes the lowest counts first, and files found
     * by a directory scan start at 0.
     */
    private val diskCacheAccessCount = LinkedHashMap<String, Int>()
    private val taskQueue = ConcurrentLinkedDeque<HiveResourceRequestData>()  // 비어 있을 때 peek 시 null 반환
    /**
     * Started only at the end of init.
     */
    private val loader = HandlerThread("HiveResourceLoader").apply {
        Logger.coreLog("[HiveResourceLoader] Created. Available Thread Count: $AVAILABLE_THREAD_COUNT / Memory Cache Available: ${MEMORY_CACHE_MAX_SIZE / 1048576} MB", Logger.LogType.Info)
    }
    /**
     * All workers poll the same taskQueue, so each request goes to whichever worker polls it
     * first.
     */
    private val workers = Array(AVAILABLE_THREAD_COUNT) { index ->
        HiveResourceWorker(this)
    }

//    endregion
//    region Task
    private fun offerTaskQueueOnly(url: String, handler: Handler, listener: HiveResourceLoadingListener?): Runnable {
        // Wrapped in Runnables so the insertion runs on the loader thread, in order with other
        // work posted there.
        return Runnable {
            val data = HiveResourceRequestData(handler, url, listener)
            offerTaskQueue(data)
        }
    }
    private fun offerTaskQueueWork(url: String, handler: Handler, listener: HiveResourceLoadingListener?): Runnable {
        return Runnable {
            val data = HiveResourceRequestData(handler, url, listener)
            offerTaskQueue(data)
            doWork()
        }
    }
    private fun offerTaskQueueFirst(url: String, handler: Handler, listener: HiveResourceLoadingListener?): Runnable {
        return Runnable {
            val data = HiveResourceRequestData(handler, url, listener)
            // addFirst puts the request ahead of waiting ones, so the next poll by any worker
            // takes it.
            taskQueue.addFirst(data)
            doWork()
        }
    }
    /**
     * Runs on the loader thread once the delay passes; at 0, isDelayed turns false and workers
     * fetch from the network again.
     */
    private val delayedTask = Runnable {
        val count = synchronized(this) { --delayCount }
        Logger.coreLog("[HiveResourceLoader] delayed finished. Count: $count", Logger.LogType.Info)
    }
//    endregion

//    region 요청
    /**
     * 사용자가 최대한 빨리 리소스를 요청한다.
     * 요청 -> 캐시 확인 -> [캐시에 있음] : 가져와서 리턴, [캐시에 없음] : 요청 큐에 넣고 null 리턴.
     */
    fun loadResourceImmediately(url: String): ByteArray? {
        // When memory misses, this reads the disk file on the calling thread.
        val data = readCache(url)
        if (data == null) {
            // OfferWork queues with no listener and starts the workers. The bytes reach the cache
            // once the download finishes, and a later call here then returns
            // them.
            offerTaskQueue(Offer.OfferWork, url, null)
        }
        return data
    }

    /**
    * 일정 시간동안 네트워크 요청을 지연시켜야 할 경우 사용한다.
    */
    fun delayed(delayMillis: Long = Configuration.connectTimeoutSeconds * 1000L) {
        // Each call adds one and posts its own delayedTask, so calls stack: 5000 ms and 10000 ms
        // calls made together keep isDelayed true until the second fires.
        val count = synchronized(this) { ++delayCount }
        Logger.coreLog("[HiveResourceLoader] delayed. ($delayMillis millis) / Count: $count", Logger.LogType.Info)
        Handler(loader.looper).postDelayed(delayedTask, delayMillis)
    }

    /**
     * 큐에 요청을 넣는다.
     */
    private fun offerTaskQueue(offer: Offer = Offer.OfferWork, url: String, listener: HiveResourceLoadingListener?, handler: Handler = Handler(Looper.getMainLooper())) {
        // A blank URL never enters the deque; the failure goes through the loader thread to the
        // given handler, which defaults to the main looper.
        if (url.isBlank()) {
            Handler(loader.looper).post {
                handler.post {
                    listener?.onLoadingFailed(url, "loadImage url is empty")
                    Logger.coreLog("[HiveResourceLoader] loadImage url is empty", Logger.LogType.Warning)
                }
            }
        } else if (offer == Offer.First){
            // postAtFrontOfQueue runs this insertion before other pending loader messages, and
            // addFirst then places it before waiting requests.
            Handler(loader.looper).postAtFrontOfQueue(offerTaskQueueFirst(url, handler, listener))
        } else if (offer == Offer.OfferWork){
            Handler(loader.looper).post(offerTaskQueueWork(url, handler, listener))
        } else {
            Handler(loader.looper).post(offerTaskQueueOnly(url, handler, listener))
        }
    }

    /**
     * Used by workers to requeue held requests; unlike the Offer paths it starts no worker.
     */
    internal fun offerTaskQueue(requestData: HiveResourceRequestData) {
        taskQueue.offer(requestData)
    }
    internal fun peekTaskQueue(): HiveResourceRequestData? {
        return taskQueue.peek()
    }
    /**
     * Null when empty, or when another worker took the last item between a peek and this poll.
     */
    internal fun pollTaskQueue(): HiveResourceRequestData? {
        return taskQueue.poll()
    }
//    endregion
//    region 캐시
    /**
    * 캐시에서 검색 후 있으면 byte array 로 return 하고 없으면 null 을 return 한다.
    */
    internal fun readCache(url: String): ByteArray? {
        if (url.isBlank()) return null
        // The hex string is both the memory key and the disk file name, 64 characters for any URL.
        val hashUrl = makeToSHA256(url)
        if (hashUrl == null || hashUrl.isBlank()) {
            Logger.coreLog("[HiveResourceLoader] readDiskCache invaild hash string: $hashUrl", Logger.LogType.Warning)
            return null
        }
        // Posted so the count changes on the loader thread; it runs after this read has returned.
        Handler(loader.looper).post {
            diskCacheAccessCount[hashUrl] = (diskCacheAccessCount[hashUrl] ?: 0) + 1
        }

        // A disk hit is also copied into memory by readDiskCache.
        return readMemoryCache(hashUrl) ?: readDiskCache(hashUrl, url)
    }

    private fun readMemoryCache(hashUrl: String): ByteArray? {
        return memoryCache[hashUrl]
    }

    private fun readDiskCache(hashUrl: String, url: String): ByteArray? {
        val read = File("$DISK_CACHE_PATH/$hashUrl")
        if (!read.exists()) {
            Logger.coreLog("[HiveResourceLoader] not found disk cache file (not exception) : $url", Logger.LogType.Debug)
            return null
        }
        // A read failure counts as a miss, so callers queue a download instead.
        return try {
            val byte = read.readBytes()
            writeMemoryCache(hashUrl, byte)

            byte
        } catch (e: Exception) {
            Logger.coreLog("[HiveResourceLoader] read file failed: $e", Logger.LogType.Warning)
            null
        }
    }

    /**
    * Byte array 를 캐시에 저장한다. (Memory + Disk)
    */
    internal fun writeCache(url: String, data: ByteArray?) {
        // Checks and writes run on the loader thread, so the caller returns at once; null data or
        // a blank URL is dropped.
        Handler(loader.looper).post {
            if (url.isBlank()) return@post
            if (data == null) return@post
            val hashUrl = makeToSHA256(url)
            if (hashUrl == null || hashUrl.isBlank()) {
                Logger.coreLog("[HiveResourceLoader] writeDiskCache invaild hash string: $hashUrl", Logger.LogType.Warning)
                return@post
            }
            writeMemoryCache(hashUrl, data)
            writeDiskCache(url, hashUrl, data)
        }
    }
    private fun writeMemoryCache(hashUrl: String, data: ByteArray) {
        // LruCache evicts least-recently-used entries once the summed array sizes pass the limit.
        memoryCache.put(hashUrl, data)
    }
    private fun writeDiskCache(url: String, hashUrl: String, data: ByteArray) {
        val write = File("$DISK_CACHE_PATH/$hashUrl")

        try {
            // Recreates the cache directory if it is missing at write time.
            if (write.parentFile?.exists() == false) {
                write.parentFile?.mkdirs()
            }
            if (!write.exists()) {
                write.createNewFile()
            }
        } catch (e: Exception) {
            Logger.coreLog("[HiveResourceLoader] create file failed: $e", Logger.LogType.Warning)
            return
        }

        // The check uses the size before this write, so the total can pass 512 MB by one file
        // until the next write.
        if (diskCacheSize > 536870912L) { // 512 MB
            diskCacheRecycle()
        }

        try {
            val oldSize = write.length()
            write.writeBytes(data)

            // Adding the difference keeps the total right on overwrite: replacing 100 bytes with
            // 300 adds 200, and a newly created file starts at length 0.
            diskCacheSize += data.size - oldSize
            Logger.coreLog("[HiveResourceLoader] write file cached: $url", Logger.LogType.Debug)
        } catch (e: Exception) {
            Logger.coreLog("[HiveResourceLoader] write file failed: $e", Logger.LogType.Warning)
        }
    }
//    endregion

    private fun doWork() {
        workers.forEach {
            it.work()
        }
    }

    private class HiveLruCache(size: Int) : LruCache<String, ByteArray>(size) {
        override fun sizeOf(key: String, value: ByteArray): Int {
            // Array length makes the cache limit a byte count.
            return value.size
        }
    }

    internal fun isDelayed(): Boolean {
        return synchronized(this) { delayCount > 0 }
    }
//    region 디스크 캐시 사이즈 관리
    private fun diskCacheSize(fileDir: File): Long {
        // Recurses into subdirectories and gives any file not yet in diskCacheAccessCount a count
        // of 0, so files present at startup can be recycled.
        var size = 0L
        if (fileDir.isDirectory) {
            try {
                fileDir.listFiles()?.forEach { file ->
                    size += if (file.isDirectory) {
                        diskCacheSize(file)
                    } else {
                        if (!diskCacheAccessCount.containsKey(file.name)) {
                            diskCacheAccessCount[file.name] = 0
                        }

                        file.length()
                    }
                }
            } catch (e: Exception) {
                Logger.coreLog("[HiveResourceLoader] Disk cache size error: $e", Logger.LogType.Error)
            }
        }

        Logger.coreLog("[HiveResourceLoader] Disk cache size: $size (${size / 1048576} MB)", Logger.LogType.Info)   // File 용량은 1024 * 1024 = 1048576 Byte == 1 MB

        return size
    }

    private fun diskCacheRecycle() {
        Logger.coreLog("[HiveResourceLoader] Disk cache size overflow. Now delete cache files.", Logger.LogType.Info)

        // Ascending by count puts the least-read files first; sortedBy is stable, so ties keep the
        // map's insertion order.
        val sortedList = diskCacheAccessCount.toList().sortedBy { it.second }.toMap()
        for (key in sortedList.keys) {
            try {
                val delete = File("$DISK_CACHE_PATH/$key")
                if (delete.exists()) {
                    val size = delete.length()

                    delete.delete()
                    // The key stays in the map at 0, so a later recycle checks it again.
                    diskCacheAccessCount[key] = 0

                    diskCacheSize -= size

                    Logger.coreLog("[HiveResourceLoader] Disk cache recycling. : $size", Logger.LogType.Info)
                }
            } catch (e: Exception) {
                Logger.coreLog("[HiveResourceLoader] DiskCacheRecycle failed: $e", Logger.LogType.Warning)
                continue
            }

            // Stops once the running total falls below this lower threshold, leaving room before
            // the 512 MB check triggers again.
            if (diskCacheSize < 3.221225472E8) { // 약 0.3 GB
                break
            }
        }

        Logger.coreLog("[HiveResourceLoader] Disk cache recycled. cache size: $diskCacheSize Byte", Logger.LogType.Info)

        // A rescan replaces the running total with the directory's actual size.
        diskCacheSize = diskCacheSize(diskCacheDir)
    }
//    endregion

//    region 유틸 함수
    private fun makeToSHA256(str: String): String? {
        var sha: String? = null

        try {
            val messageDigest = MessageDigest.getInstance("SHA-256")
            messageDigest.update(str.toByteArray())
            val digests = messageDigest.digest()

            // Each of the 32 digest bytes becomes two hex digits; %02x formats a negative Byte as
            // unsigned, so -1 becomes ff.
            sha = ""
            digests.forEach { hash ->
                sha += "%02x".format(hash)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Null marks failure; callers log it and skip the request.
            sha = null
        }
        return sha
    }
//    endregion

    init {
        try {
            // An existing directory is scanned to seed diskCacheSize and the access counts; a new
            // one starts at 0.
            if (!diskCacheDir.exists()) {
                diskCacheDir.mkdirs()
            } else {
                diskCacheSize = diskCacheSize(diskCacheDir)
            }
            Logger.coreLog("[HiveResourceLoader] Make disk cache dir success: $DISK_CACHE_PATH", Logger.LogType.Info)
        } catch (e: Exception) {
            Logger.coreLog("[HiveResourceLoader] Make disk cache dir failed: $e", Logger.LogType.Error)
        }

        // Every Handler(loader.looper) in this object relies on this thread running.
        loader.start()
    }
}
