/*
 * Drains the loader's shared request deque on a background thread, at most one thread per worker
 * at a time. For each request it rechecks the cache and serves hits; on a miss it either holds the
 * request while the loader is delayed or fetches it with a blocking GET, caching non-empty
 * successful bodies. Listener results are posted through the request's Handler. Held requests are
 * appended back to the deque once the loop ends.
 */
package com.prilerex.hivecore.cache

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Network
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response

internal class HiveResourceWorker (
    private val loader: HiveResourceLoader
){
    /**
     * Guarded by this object's lock; false means a thread is running the loop.
     */
    private var isIdle = true
    private val hashCode = hashCode()   // 로그에 표시할 worker 식별값

    fun work() {
        // Testing and clearing isIdle under the lock lets concurrent work() calls start at most
        // one thread.
        synchronized(this) {
            if (!isIdle) return
            isIdle = false
        }

        Thread(Runnable {
            val delayList = arrayListOf<HiveResourceRequestData>()  // 네트워크 현재 대기중인 요청들 담은 임시 큐
            // The loop ends only when markIdleIfEmpty sees an empty deque under the lock work()
            // also takes, so a request queued before a later work() is either picked up here or
            // makes work() start a new thread.
            while (loader.peekTaskQueue() != null || !markIdleIfEmpty()) {
                val data = loader.pollTaskQueue()
                // Null when another worker polled the item after the peek; the loop then tries
                // again.
                if (data != null) {
                    // Rechecked because another worker may have cached the same URL since it was
                    // queued.
                    val cacheData = loader.readCache(data.url)
                    if (cacheData != null) {
                        Logger.coreLog("[HiveResourceWorker]($hashCode) cache data exist: ${data.url}", Logger.LogType.Verbose)

                        data.listener?.also {
                            data.handler.post { it.onLoadingComplete(data.url, cacheData) }
                        }
                    } else {
                        if (loader.isDelayed()) {
                            // Held locally rather than requeued at once, which would make this
                            // loop poll the same request for the whole delay.
                            delayList.add(data)
                        } else {
                            val response: Response = Network.sync(Request(data.url, Request.MethodType.GET))
                            val byteArray = response.content
                            val errorMessage = response.result.message

                            // An empty body is reported as a failure and not cached.
                            if (response.result.isSuccess && byteArray != null && byteArray.isNotEmpty()) {
                                loader.writeCache(data.url, byteArray)

                                data.listener?.also {
                                    data.handler.post { it.onLoadingComplete(data.url, byteArray) }
                                }
                            } else {
                                data.listener?.also {
                                    data.handler.post { it.onLoadingFailed(data.url, errorMessage) }
                                }
                            }
                        }
                    }
                }
            }

            // Requeued without calling work(), so these wait for the next call that starts
            // workers.
            delayList.forEach {
                loader.offerTaskQueue(it)
            }

            Logger.coreLog("[HiveResourceWorker]($hashCode) worker state: idle", Logger.LogType.Debug)
        }).start()
    }

    private fun markIdleIfEmpty(): Boolean = synchronized(this) {
        if (loader.peekTaskQueue() == null) isIdle = true
        isIdle
    }
}
