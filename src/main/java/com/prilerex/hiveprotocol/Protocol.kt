package com.prilerex.hiveprotocol

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Network
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Sends one [ProtocolRequest] made by [factory]: callers fill its body with setParam/setHeader,
 * then request() builds the core request, runs it through Network and hands the request object
 * back with its response read.
 */
class Protocol<T : ProtocolRequest>(factory: () -> T) {

    val protocolRequest: T = factory()

    /** As JSONObject.put: a null [value] leaves the key out of the body. */
    fun setParam(key: HiveKeys, value: Any?) {
        protocolRequest.jsonBody.put(key.value, value)
    }

    /** The same, for keys passed on as they came (a caller's JSON keys). */
    fun setParam(key: String, value: Any?) {
        protocolRequest.jsonBody.put(key, value)
    }

    /** A null [value] removes the header. */
    fun setHeader(key: HiveKeys, value: String?) {
        setHeader(key.value, value)
    }

    fun setHeader(key: String, value: String?) {
        if (value == null) {
            protocolRequest.coreRequest.header.remove(key)
        } else {
            protocolRequest.coreRequest.header[key] = value
        }
    }

    /** True when the body has no value, or JSON null, under [key]. */
    fun isNull(key: HiveKeys): Boolean = protocolRequest.jsonBody.isNull(key.value)

    /** Blocks until the answer is read, so never call it on the main thread. */
    fun request(): T {
        val coreRequest = protocolRequest.toCoreRequest()
        Logger.protocolLog("[Protocol] request $this")
        val coreResponse = Network.sync(coreRequest)
        protocolRequest.toResponse(coreResponse)
        return protocolRequest
    }

    /** Runs request() on a worker thread; [callback] is called there, callers post to main. */
    fun request(callback: (T) -> Unit) {
        executor.execute { callback(request()) }
    }

    override fun toString(): String = "Protocol(${protocolRequest.javaClass.simpleName}) body=${protocolRequest.jsonBody}"

    private companion object {
        // daemon threads, so a pending request never keeps the process alive
        val executor: ExecutorService = Executors.newCachedThreadPool { r ->
            Thread(r, "HiveProtocol").apply { isDaemon = true }
        }
    }
}

/** `Protocol<X>()`: a Protocol whose request is made by X's no-argument constructor. */
inline fun <reified T : ProtocolRequest> Protocol(): Protocol<T> =
    Protocol { T::class.java.getDeclaredConstructor().newInstance() }
