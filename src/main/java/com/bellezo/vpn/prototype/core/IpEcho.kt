package com.bellezo.vpn.prototype.core

import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches the public IPv4 from simple echo services. Returns null on any failure.
 *
 * Transport is injectable so [publicIPv4] / [parseIpv4] stay JVM-testable.
 */
object IpEcho {

    const val TIMEOUT_MS = 15000

    /** Keyless IPv4 echo endpoints, tried in order. */
    val IP_SERVICES = listOf(
        "https://api.ipify.org",
        "https://ipv4.icanhazip.com",
        "https://ifconfig.me/ip",
    )

    fun parseIpv4(body: String?): String? {
        // Trimming drops surrounding whitespace, such as a trailing newline in the body.
        val trimmed = body?.trim().orEmpty()
        return if (IPV4.matches(trimmed)) trimmed else null
    }

    fun publicIPv4(fetch: TextFetch, timeoutMs: Int = TIMEOUT_MS): String? {
        for (service in IP_SERVICES) {
            // A throwing fetch only moves on to the next service; the first body that parses wins.
            val body = runCatching { fetch.get(service, timeoutMs) }.getOrNull()
            parseIpv4(body)?.let { return it }
        }
        return null
    }

    /** Real GET via the supplied connection opener; the body is read up to [MAX_BODY_BYTES]. */
    class HttpTextFetch(private val open: (URL) -> HttpURLConnection?) : TextFetch {
        override fun get(url: String, timeoutMs: Int): String? {
            val conn = runCatching { open(URL(url)) }.getOrNull() ?: return null
            return try {
                conn.requestMethod = "GET"
                conn.connectTimeout = timeoutMs
                conn.readTimeout = timeoutMs
                conn.instanceFollowRedirects = true
                conn.useCaches = false
                // Returning here still runs the finally block, so the connection is disconnected.
                if (conn.responseCode !in 200..299) return null
                conn.inputStream.use { input ->
                    val buf = ByteArray(MAX_BODY_BYTES)
                    var total = 0
                    // An IPv4 is at most 15 characters, so 256 bytes is enough; a longer body is
                    // cut off.
                    while (total < MAX_BODY_BYTES) {
                        val n = input.read(buf, total, MAX_BODY_BYTES - total)
                        if (n <= 0) break
                        total += n
                    }
                    String(buf, 0, total)
                }
            } catch (_: Throwable) {
                // Any error, including a timeout, becomes null so the next service is tried.
                null
            } finally {
                runCatching { conn.disconnect() }
            }
        }
    }

    private const val MAX_BODY_BYTES = 256
    /**
     * Checks only the shape of the digit groups; octet values are not bounded here.
     */
    val IPV4 = Regex("""^\d{1,3}(\.\d{1,3}){3}$""")
}
