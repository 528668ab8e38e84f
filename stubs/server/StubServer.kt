/*
 * Stand-in for the platform's servers (not the real service): a JDK HttpServer on 127.0.0.1
 * that answers the endpoints the SDK's request classes call, computing each answer from the
 * request and a small state in memory. UrlManager reaches it once core
 * Configuration.mirrorUrl is set to [baseUrl]. The example game and the tests start it.
 */
package com.galvivo.stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

/** One request as the server saw it. */
class Call(val path: String, val headers: Map<String, String>, val query: Map<String, String>, val body: String) {
    /** The body as JSON (form-encoded bodies become their fields); `{}` when it is neither. */
    val json: JSONObject by lazy {
        runCatching { JSONObject(body) }.getOrElse { JSONObject(parseQuery(body)) }
    }

    fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, true) }?.value
}

/** An answer: status, body and extra headers; [bytes] for a binary body (an image). */
class Reply(val status: Int = 200, val body: String = "", val headers: Map<String, String> = emptyMap(), val bytes: ByteArray = body.toByteArray()) {
    constructor(json: JSONObject, status: Int = 200) : this(status, json.toString(), mapOf("Content-Type" to "application/json"))
    constructor(json: JSONArray) : this(200, json.toString(), mapOf("Content-Type" to "application/json"))
}

internal fun parseQuery(s: String?): Map<String, String> =
    s.orEmpty().split('&').filter { it.contains('=') }.associate {
        val (k, v) = it.split('=', limit = 2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

class StubServer : AutoCloseable {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val routes = ConcurrentHashMap<String, (Call) -> Reply>()
    private val states = ConcurrentHashMap<String, Any>()

    /** Every call received, in order: tests read what the SDK sent while the server adds to it. */
    val calls: MutableList<Call> = java.util.concurrent.CopyOnWriteArrayList()

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        server.createContext("/") { ex -> handle(ex) }
        // each area adds its endpoints here
        promoRoutes()
        socialRoutes()
        commonRoutes()
        iapRoutes()
        authRoutes()
    }

    /** Answers [path] (the URL's path, exact; one ending in '/' answers the files under it) with [handler]. */
    fun route(path: String, handler: (Call) -> Reply) {
        routes[path] = handler
    }

    /** The state an area keeps between calls, made on first use. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> state(key: String, create: () -> T): T = states.getOrPut(key, create) as T

    fun start(): StubServer = apply { server.start() }

    override fun close() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val call = Call(
            ex.requestURI.path,
            ex.requestHeaders.entries.associate { it.key to it.value.joinToString(",") },
            parseQuery(ex.requestURI.rawQuery),
            ex.requestBody.readBytes().toString(Charsets.UTF_8)
        )
        calls += call
        val reply = (routes[call.path] ?: routes[call.path.substringBeforeLast('/') + "/"])?.let { runCatching { it(call) }.getOrElse { e -> Reply(500, e.toString()) } }
            ?: Reply(404, "no route ${call.path}")
        val bytes = reply.bytes
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.responseHeaders.add("Date", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC)))
        ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
