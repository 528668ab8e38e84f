/*
 * Sends one HTTP or HTTPS request synchronously and packs the outcome into a Response instead of
 * throwing. The Response starts as Failed, and each exit path overwrites its code and message.
 * Setup errors return early, while errors during the exchange fall through to the shared catch
 * blocks and the finally block that disconnects. On success the Response holds the status code,
 * the first value of each header and the decoded body bytes. Each log line carries the request's
 * hash code, so lines from one call can be matched.
 */
package com.prilerex.hivecore

import com.prilerex.hivecore.Logger.LogType
import com.prilerex.hivecore.Logger.coreLog
import com.prilerex.hivecore.Logger.coreLogEnable
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection

object Network {

    /**
     * Blocks the calling thread for the whole exchange, so it must run off the main thread. The
     * returned Response is the same object that is mutated along the way.
     */
    fun sync(request: Request): Response {
        val response = Response(
            result = Result(
                code = Result.Code.Failed
            ),
            request = request
        )

        // The hash code only tags log lines. It is not a thread identifier, and two requests may
        // share it.
        val threadId = request.hashCode()
        val start = System.nanoTime()
        coreLog("Network [${threadId}] Start network sync at [$start] $request", LogType.Verbose)

        val connection = try {
            URL(request.url).openConnection() as HttpURLConnection
        } catch (iae: IllegalArgumentException) {
            if (coreLogEnable) {
                iae.printStackTrace()
            }

            val message = "IllegalArgumentException : $iae"
            coreLog(message, LogType.Error)

            response.result.code = Result.Code.InvalidParameters
            response.result.message = message
            return response
        } catch (me: MalformedURLException) {
            if (coreLogEnable) {
                me.printStackTrace()
            }

            val message = "Invalid Url : $me"
            coreLog(message, LogType.Error)

            response.result.code = Result.Code.InvalidParameters
            response.result.message = message
            return response
        } catch (e: SocketTimeoutException) {
            if (coreLogEnable) {
                e.printStackTrace()
            }

            val message = "SocketTimeoutException : $e"
            coreLog(message, LogType.Error)

            response.result.code = Result.Code.Timeout
            response.result.message = message
            return response
        } catch (e: Exception) {
            if (coreLogEnable) {
                e.printStackTrace()
            }

            val message = "Exception : $e"
            coreLog(message, LogType.Error)

            response.result.code = Result.Code.Unknown
            response.result.message = "${response.result.message}\n $message"
            return response
        } catch (t: Throwable) {
            return response
        }

        try {
            if (connection is HttpsURLConnection) {
                // Wraps the platform default verifier, so hostnames are checked the same way the
                // default would check them.
                connection.hostnameVerifier = HostnameVerifier { hostname, session ->
                    HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
                }
            }

            connection.requestMethod = request.method.value
            connection.useCaches = false
            connection.instanceFollowRedirects = true
            // Timeouts arrive in seconds, so 30 becomes 30000 ms. As with HttpURLConnection
            // generally, 0 means no timeout.
            connection.readTimeout = request.readTimeoutSeconds * 1000
            connection.connectTimeout = request.connectTimeoutSeconds * 1000

            request.header.entries.forEach { entry ->
                connection.setRequestProperty(entry.key, entry.value)
            }

            // Added after the caller's headers with addRequestProperty, so a caller-supplied
            // Content-Type gets a second value instead of being replaced.
            connection.addRequestProperty("Content-Type", request.contentType.value)
            connection.addRequestProperty("Connection", "close")
            connection.addRequestProperty("HiveCore-Agent", "HIVE_Core_v14.5.0")

            when (request.method) {
                Request.MethodType.GET -> {
                    connection.doOutput = false
                }

                else -> {
                    // Must be set before outputStream is requested. It sends a Content-Length of
                    // exactly the body size, and a zero-length body is allowed.
                    connection.setFixedLengthStreamingMode(request.body.size)
                    connection.doOutput = true

                    // Getting the output stream opens the connection and writing sends the body.
                    // That is why the connect() call below has no further effect for non-GET
                    // requests.
                    connection.outputStream.use {
                        it.write(request.body)
                        it.flush()
                    }
                }
            }

            connection.connect()

            response.httpStatusCode = connection.responseCode
            response.result.message = connection.responseMessage
            coreLog("Network [${threadId}] response [HttpStatusCode] : ${response.httpStatusCode} [Message] : ${response.result.message}")

            // Only exactly 200 counts as success. For example, 201 or 204 leave the code at Failed
            // even though the body is still read.
            if (response.httpStatusCode == HttpURLConnection.HTTP_OK) {
                response.result.code = Result.Code.Success
            }

            connection.headerFields.entries.let {
                val log = StringBuffer()
                it.forEach { entry ->
                    val headerKey = entry.key
                    val headerValue = entry.value
                    // the status line is reported with a null key
                    if (headerKey != null) {
                        // A header can carry several values, but only the first one is kept.
                        response.header[headerKey] = headerValue[0]
                    }
                    log.append("\n [$headerKey] = [${headerValue[0]}]")
                }

                coreLog("Network [${threadId}] response [Header Fields] : $log")
            }

            coreLog("Network [${threadId}] response [Content Encoding Type] : ${connection.contentEncoding}")

            // The decoder is chosen from Content-Encoding, ignoring case. A missing encoding
            // compares as not equal, so the raw stream is used.
            val contentStream = when {
                connection.contentEncoding.equals("gzip", true) -> {
                    GZIPInputStream(connection.inputStream)
                }
                connection.contentEncoding.equals("deflate", true) -> {
                    // Inflater(false) expects zlib-wrapped deflate data, not raw deflate.
                    InflaterInputStream(connection.inputStream, Inflater(false))
                }
                else -> {
                    connection.inputStream
                }
            }

            // For a status of 400 or more, inputStream throws an IOException. The Exception branch
            // then sets Unknown and appends the exception text to the status message already
            // stored.
            val result = contentStream.buffered().use { it.readBytes() }
            // The body is decoded as UTF-8 only for logging, and only for plain text, HTML or any
            // type containing "json". The bytes stored in content are never altered.
            val contentTypeString = connection.contentType?.let {
                val humanReadable = when {
                    it.contains("text/plain", true) ||
                            it.contains("text/html", true) ||
                            it.contains("json", true) -> {
                        result.toString(Charsets.UTF_8)
                    }
                    else -> {
                        "Can't human-readable content type: ${connection.contentType}"
                    }
                }

                humanReadable ?: "No Content Type"
            } ?: "No Content Type"

            coreLog("Network [${threadId}] response [Content] : \n$contentTypeString")
            response.content = result

            val end = System.nanoTime()
            // Nanoseconds are divided down to whole milliseconds, so 1_500_000_000 ns logs as
            // 1500.
            val elapsedTime = (end - start) / 1_000_000
            coreLog("Network [${threadId}] network sync ended at $end. It took $elapsedTime milliseconds.")
        } catch (iae: IllegalArgumentException) {
            if (coreLogEnable) {
                iae.printStackTrace()
            }

            val message = "IllegalArgumentException : $iae"
            coreLog(message, LogType.Error)

            response.result.code = Result.Code.InvalidParameters
            response.result.message = message
        } catch (me: MalformedURLException) {
            if (coreLogEnable) {
                me.printStackTrace()
            }

            val message = "Invalid Url : $me"
            coreLog(message, LogType.Error)

            response.result.code = Result.Code.InvalidParameters
            response.result.message = message
        } catch (e: SocketTimeoutException) {
            if (coreLogEnable) {
                e.printStackTrace()
            }

            val message = "SocketTimeoutException : $e"
            coreLog(message, LogType.Error)

            response.result.code = Result.Code.Timeout
            response.result.message = message
        } catch (e: Exception) {
            if (coreLogEnable) {
                e.printStackTrace()
            }

            val message = "Exception : $e"
            coreLog(message, LogType.Error)

            response.result.code = Result.Code.Unknown
            response.result.message = "${response.result.message}\n $message"
        } catch (t: Throwable) {
            val message = "Throwable : $t"
            coreLog(message, LogType.Error)

            response.result.code = Result.Code.Unknown
            response.result.message = "${response.result.message}\n $message"
        } finally {
            // Runs on every path after the connection was created, including failures, so the
            // socket is released.
            try {
                connection.disconnect()
            } catch (e: Exception) {
                // Ignore exception
            }
        }

        return response
    }
}
