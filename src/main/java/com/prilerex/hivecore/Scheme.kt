package com.prilerex.hivecore

/**
 * A URL a web page asked to open, split into its parts; [parameter] holds the query parameters.
 * Some callers use getScheme()/getHost()/getUrl(), so those stand beside the properties.
 */
class Scheme(
    scheme: String?,
    host: String?,
    path: String?,
    parameter: MutableMap<String, String?>,
    url: String
) {
    val scheme: String? = scheme
        @JvmName("schemeValue") get
    val host: String? = host
        @JvmName("hostValue") get
    val path: String? = path
    val parameter: MutableMap<String, String?> = parameter
    val url: String = url
        @JvmName("urlValue") get

    fun getScheme(): String? = scheme

    fun getHost(): String? = host

    fun getUrl(): String = url

    override fun toString(): String = "Scheme(scheme=$scheme, host=$host, path=$path, parameter=$parameter, url=$url)"
}
