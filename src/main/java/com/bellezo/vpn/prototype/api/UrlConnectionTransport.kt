package com.bellezo.vpn.prototype.api

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

/**
 * The production [HttpTransport], backed by [HttpURLConnection].
 *
 * Deliberately never follows redirects, so callers see a 3xx as a 3xx.
 *
 * Enables `sun.net.http.allowRestrictedHeaders` so a caller can supply
 * restricted headers such as `Origin`, which the JDK otherwise silently drops.
 *
 * Network failures are mapped to [HttpNetworkException] / [HttpTimeoutException]
 * rather than propagated raw, so the API layer can fold every transport
 * failure into one outcome without catching several `IOException` subtypes.
 */
class UrlConnectionTransport(
    private val connectTimeoutMs: Int = 10_000,
    private val readTimeoutMs: Int = 10_000,
) : HttpTransport {

    @Throws(HttpNetworkException::class, HttpTimeoutException::class)
    override fun execute(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: String?,
    ): HttpResult {
        // URL() throws MalformedURLException, which is an IOException, so a malformed url also
        // surfaces as HttpNetworkException.
        val connection = try {
            URL(url).openConnection() as HttpURLConnection
        } catch (e: IOException) {
            throw HttpNetworkException(e)
        }
        try {
            connection.requestMethod = method
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }

            if (body != null) {
                val bytes = body.toByteArray(Charsets.UTF_8)
                connection.doOutput = true
                // Content-Length counts UTF-8 bytes, not chars: "é" is one char but two bytes.
                // Fixed-length mode has to be set before outputStream is opened.
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }

            // Reading responseCode is what sends the request, so connect and read failures surface
            // here.
            val status = connection.responseCode
            // For a 4xx/5xx the readable side is the error stream; for a 2xx
            // it is the normal input stream. Treating a 4xx error stream as
            // the input stream makes getInputStream() throw on real responses.
            val stream: InputStream? = if (status >= 400) connection.errorStream else connection.inputStream
            // errorStream is null when an error response has no body, and that yields an empty
            // string.
            val responseBody = stream?.let { readAll(it) } ?: ""

            val responseHeaders = ArrayList<Pair<String, String>>()
            // A header sent with several values becomes one pair per value, in the order given.
            connection.headerFields.forEach { (name, values) ->
                // The null-keyed entry is the status line, not a header.
                if (name != null) values.forEach { v -> responseHeaders.add(name to v) }
            }

            return HttpResult(status, responseBody, responseHeaders)
        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException is an IOException, so its catch must stay ahead of the
            // IOException one.
            throw HttpTimeoutException(e)
        } catch (e: IOException) {
            throw HttpNetworkException(e)
        } finally {
            connection.disconnect()
        }
    }

    private fun readAll(stream: InputStream): String =
        stream.use { String(it.readBytes(), Charsets.UTF_8) }

    companion object {
        /** Permits restricted headers such as `Origin` from an app HTTP stack. */
        @Suppress("unused")
        private val allowRestrictedHeadersOnce: Unit = run {
            // A value already set, from the command line or elsewhere, is left as it is.
            if (System.getProperty("sun.net.http.allowRestrictedHeaders") == null) {
                System.setProperty("sun.net.http.allowRestrictedHeaders", "true")
            }
        }
    }
}
