/*
 * Holds the parts of an HTTP request: URL, method, headers, content type, raw body bytes and
 * timeouts. The timeouts default to the Configuration values at construction. addUrlParam appends
 * URL-encoded query parameters to url, and toString builds a log view whose body is pretty-printed
 * when it parses as JSON.
 */
package com.prilerex.hivecore

import org.json.JSONObject
import java.net.URLEncoder

class Request constructor(
    var url: String,
    var method: MethodType = MethodType.POST,
    val header: MutableMap<String, String> = mutableMapOf(),
    var contentType: ContentType = ContentType.TEXT_HTML,
    var body: ByteArray = byteArrayOf(),
    var readTimeoutSeconds: Int = Configuration.readTimeoutSeconds,
    var connectTimeoutSeconds: Int = Configuration.connectTimeoutSeconds
) {
    /**
     * When this is not blank, getLogBody returns it in place of the decoded body.
     */
    private var logBody: String? = null
    // URL 쿼리 파라미터가 처음인지 두번째 이후인지 확인용 flag
    private var isUrlParamFirst: Boolean = true

    fun setLogBody(logBody: String?) {
        this.logBody = logBody
    }

    // json 만 쉽게 읽을 수 있게 포맷변경이 가능하도록 구현, 아직은 식별 못하는 body 는 string 으로만 사용 가능
    fun getLogBody(): String? =
        if (logBody.isNullOrBlank()) {
            // Without an override, the body is decoded as UTF-8 and parsed as a JSON object, so
            // {"a":1} becomes a block indented by 4 spaces. A JSON array or plain text makes the
            // parser throw and is returned unchanged.
            runCatching {
                JSONObject(body.toString(Charsets.UTF_8)).toString(4)
            }.getOrDefault(body.toString(Charsets.UTF_8))
        } else {
            logBody
        }

    /**
     * 쿼리String 생성
     * 처음은 "?"로 시작하고 두번째 이후부터는 "&{key}=값" 형태로 생성
     * @params key
     * @params value
     */
    fun addUrlParam(key: String, value: String) {
        val encodedKey = URLEncoder.encode(key, Charsets.UTF_8.name())
        val encodedValue = URLEncoder.encode(value, Charsets.UTF_8.name())

        // The flag alone picks the separator, not the URL's contents. With url "a", adding ("q","x
        // y") gives "a?q=x+y", and adding ("p","1") after that gives "a?q=x+y&p=1".
        if (isUrlParamFirst) {
            isUrlParamFirst = false
            url += ("?" + encodedKey + "=" + encodedValue)
        } else {
            url += ("&" + encodedKey + "=" + encodedValue)
        }
    }

    /**
     * A URL with a body makes a POST, a URL with a method gets an empty body, and the no-argument
     * form starts with an empty URL.
     */
    constructor(url: String, body: ByteArray): this(url, MethodType.POST, body = body)
    constructor(url: String, method: MethodType): this(url, method, body = byteArrayOf())
    constructor(): this("")

    override fun toString(): String
        = "\n\n  [Request] : \n" +
            "url = $url\n" +
            "method = $method\n" +
            "readTimeoutSeconds = $readTimeoutSeconds\n" +
            "connectTimeoutSeconds = $connectTimeoutSeconds\n" +
            "header = $header\n" +
            "contentType = $contentType\n" +
            "human readable body = \n${getLogBody()}\n"

    enum class MethodType(val value: String) {
        POST("POST"),
        GET("GET"),
        DELETE("DELETE"),
        PUT("PUT"),
    }

    enum class ContentType(val value: String) {
        TEXT_HTML("text/html"),
        TEXT_PLAIN("text/plain"),
        URL_ENCODING("application/x-www-form-urlencoded"),
        JSON("application/json"),
        GZIP("gzip"),
        OCTET_STREAM("application/octet-stream"),
        ALL("*/*"),
        NONE("none"),
    }
}
