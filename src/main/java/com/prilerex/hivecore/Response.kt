package com.prilerex.hivecore

/**
 * What Network.sync returns for one [request]: the [result], the HTTP status, the response
 * headers (first value of each) and the body bytes.
 */
class Response(
    val result: Result,
    val request: Request
) {
    /** -1 until a status line was read. */
    var httpStatusCode: Int = -1

    val header: MutableMap<String, String> = mutableMapOf()
        @JvmName("headerMap") get

    var content: ByteArray? = null

    val isSuccess: Boolean
        @JvmName("isSuccessValue") get() = result.isSuccess

    fun getHeader(): MutableMap<String, String> = header

    fun isSuccess(): Boolean = isSuccess

    override fun toString(): String =
        "\n\n  [Response] : \n" +
            "result = $result\n" +
            "httpStatusCode = $httpStatusCode\n" +
            "header = $header\n" +
            "content = ${content?.toString(Charsets.UTF_8)}\n"
}
