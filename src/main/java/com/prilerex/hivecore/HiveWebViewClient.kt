/*
 * Extends the platform WebView client to time page loads, serve some subresources from a local
 * loader, and hand every navigation to an overridable hook. Page start records a timestamp per URL
 * in a map that page finish reads to log the elapsed time. Both request-intercept overloads reduce
 * the request to a URL string and share one helper, which returns a response only when the loader
 * supplies bytes. Both navigation overloads parse the target into a Scheme object and delegate to
 * schemeEvent, whose result decides whether the WebView loads the URL itself.
 */
package com.prilerex.hivecore

import android.annotation.TargetApi
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.MimeTypeMap
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.prilerex.hivecore.cache.HiveResourceLoader

import java.io.ByteArrayInputStream

/**
 * Web View Client.
 *
 */
@Suppress("unused")
open class HiveWebViewClient : WebViewClient() {

    /**
     * Keyed by the exact URL string passed to onPageStarted; a later start for the same URL
     * overwrites the earlier time.
     */
    private val timeLogMap: MutableMap<String, Long> = mutableMapOf()

    private val currentTimeMillis: Long
        get() = System.currentTimeMillis()

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        Logger.coreLog("[HiveWebViewClient] onPageStarted : $url", Logger.LogType.Info)
        timeLogMap[url] = currentTimeMillis
        HiveResourceLoader.delayed()
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView, url: String) {
        // Elapsed time is now minus the stored start, e.g. started at 1000 and finished at 1350
        // gives 350; a URL with no recorded start prints "unknown".
        Logger.coreLog("[HiveWebViewClient] onPageFinished : $url (${timeLogMap[url]?.let { currentTimeMillis - it } ?: "unknown"} Millis)", Logger.LogType.Info)
        super.onPageFinished(view, url)
    }

    /**
     * Older string-based overload; it and the request-based overload both end in
     * hiveResourceHandle.
     */
    override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
        Logger.coreLog("[HiveWebViewClient] shouldInterceptRequest url : $url")

        return hiveResourceHandle(url)
    }

    @TargetApi(21)
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        Logger.coreLog("[HiveWebViewClient] shouldInterceptRequest WebResourceRequest : ${request.url}")

        val url: String = request.url.toString()

        return hiveResourceHandle(url)
    }

    /**
     * Returns null, so the WebView fetches normally, unless the URL's extension maps to a MIME
     * type, the URL does not end in "html", and the loader returns bytes. For example,
     * ".../style.css" gives extension "css" and type "text/css", so the loader is asked for it.
     */
    private fun hiveResourceHandle(url: String): WebResourceResponse? {
        val extension: String = MimeTypeMap.getFileExtensionFromUrl(url)
        val mimeType: String? = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)

        Logger.coreLog("[HiveWebViewClient] extension: $extension, mimeType: $mimeType")

        var webResourceResponse: WebResourceResponse? = null
        mimeType?.let {
            if (!url.endsWith("html", ignoreCase = true)) {
                HiveResourceLoader.loadResourceImmediately(url)?.let { bytes ->
                    val stream = ByteArrayInputStream(bytes)
                    // The charset passed is "utf-8" for every MIME type, including binary ones.
                    webResourceResponse = WebResourceResponse(it, "utf-8", stream)
                }
            }
        }

        return webResourceResponse
    }

    override fun onLoadResource(view: WebView, url: String) {
        Logger.coreLog("[HiveWebViewClient] onLoadResource : $url")
        super.onLoadResource(view, url)
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        Logger.coreLog("[HiveWebViewClient] onReceivedSslError errorCode: ${error.primaryError}, failingUrl : ${error.url}")

        if (error.primaryError == SslError.SSL_INVALID) {
            // Major version of the Chrome token in the WebView user agent, 0 if absent
            val webViewChromeVersion = view.settings?.userAgentString
                ?.split(" ")
                ?.find { it.contains("Chrome") }
                ?.split("/")?.get(1)
                ?.takeIf { !it.isBlank() }
                ?.split(".")?.get(0)?.toInt()
                ?: 0

            if (webViewChromeVersion == 53 || webViewChromeVersion == 54)
                handler.proceed()
            else
                handler.cancel()
        } else
            super.onReceivedSslError(view, handler, error)
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        Logger.coreLog("[HiveWebViewClient] shouldOverrideUrlLoading url : $url")

        // Any exception from parsing or from schemeEvent is logged and yields false, so the
        // WebView loads the URL itself.
        return try {
            hiveSchemeHandle(view, Uri.parse(url))
        } catch (e: Exception) {
            Logger.coreLog("[HiveWebViewClient] schemeEvent Exception : $e", Logger.LogType.Warning)
            false
        }
    }

    @TargetApi(24)
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        Logger.coreLog("[HiveWebViewClient] shouldOverrideUrlLoading WebResourceRequest : ${request.url}")

        return try {
            hiveSchemeHandle(view, request.url)
        } catch (e: Exception) {
            Logger.coreLog("[HiveWebViewClient] schemeEvent Exception : $e", Logger.LogType.Warning)
            false
        }
    }

    private fun hiveSchemeHandle(view: WebView, uri: Uri): Boolean {
        val params: MutableMap<String, String?> = mutableMapOf()
        // Opaque URIs such as "mailto:" throw here; the callers catch this and return false.
        val parameterNames = uri.queryParameterNames
        for (key in parameterNames) {
            try {
                // For a repeated name, only the first value is kept, e.g. "a=1&a=2" stores "1".
                params[key] = uri.getQueryParameter(key)
            } catch (e: Exception) {
                Logger.coreLog("[HiveWebViewClient] hiveSchemeHandle getQueryParameter Exception : $e", Logger.LogType.Warning)
            }
        }

        val scheme = Scheme(
            uri.scheme,
            uri.host,
            uri.path,
            params,
            uri.toString()
        )

        Logger.coreLog("[HiveWebViewClient] schemeEvent : $scheme")

        return schemeEvent(view, scheme)
    }

    /**
     * Default hook; a subclass returning true stops the WebView from loading the URL.
     */
    open fun schemeEvent(view: WebView, scheme: Scheme): Boolean = false

}
