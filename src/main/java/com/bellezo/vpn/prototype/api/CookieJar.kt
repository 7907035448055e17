package com.bellezo.vpn.prototype.api

import java.net.URI
import java.util.concurrent.atomic.AtomicLong

/**
 * An in-memory cookie store for the account-node origin.
 *
 * Parses `Set-Cookie` lines, matches stored cookies against request URLs, clears on logout, and
 * exposes the cookie **values** to [LogRedaction] so a later leak into a log line is masked.
 *
 * ## Concurrency
 *
 * Every cookie mutation/snapshot is synchronized on [cookies], and [epoch] is an [AtomicLong] that
 * bumps on every clear. [ingestGuarded] adopts a response's `Set-Cookie` lines **only** if a
 * caller-supplied expected epoch still matches the live [epoch] at write time, so a clear between a
 * request's dispatch and its response makes the late writer a no-op. When no epoch is supplied the
 * write is unconditional.
 */
class CookieJar {
    private val cookies = mutableListOf<ParsedCookie>()

    /** Generation counter, bumped on every [clear]. */
    private val epoch = AtomicLong(0L)

    /** The current generation. Sample this BEFORE issuing a request to guard its response. */
    fun epoch(): Long = epoch.get()

    fun size(): Int = synchronized(cookies) { cookies.size }

    fun isEmpty(): Boolean = size() == 0

    fun clear() {
        synchronized(cookies) {
            // The bump comes before the wipe and under the same lock as guarded writes, so a write
            // that captured the prior generation and lands after the wipe is discarded.
            epoch.incrementAndGet()
            cookies.clear()
        }
    }

    /**
     * Entries are copied on the way out and on restore, so callers never share the stored
     * instances.
     */
    fun serialize(): List<ParsedCookie> = synchronized(cookies) { cookies.map { it.copy() } }

    /**
     * Replaces everything stored without bumping the epoch; null leaves the jar empty, and entries
     * with an empty name are dropped.
     */
    fun restore(persisted: List<ParsedCookie>?) {
        synchronized(cookies) {
            cookies.clear()
            persisted?.forEach {
                if (it.name.isNotEmpty()) {
                    cookies.add(it.copy())
                    // Restored values are registered too, so values loaded from storage are masked
                    // in logs as well.
                    LogRedaction.register(it.value)
                }
            }
        }
    }

    /**
     * Adopt the response's `Set-Cookie` lines iff [expectedEpoch] is null or still matches the live
     * [epoch] under the lock. Returns whether any cookie was applied; an unresolvable request URL,
     * missing lines or an epoch mismatch write nothing.
     */
    fun ingestGuarded(
        requestUrl: String,
        setCookieLines: List<String>?,
        expectedEpoch: Long?,
    ): Boolean {
        val uri = uriOf(requestUrl) ?: return false
        if (setCookieLines == null) return false
        synchronized(cookies) {
            // The epoch is compared under the same lock as the writes, so no other locked mutation
            // can run between the check and the adds.
            if (expectedEpoch != null && epoch.get() != expectedEpoch) return false
            var applied = false
            for (line in setCookieLines) {
                // An unparseable line is skipped and does not count towards the returned value.
                val c = parseSetCookie(line, requestUrl) ?: continue
                // A cookie's identity is name + domain + path: "sid" for example.com with path "/"
                // replaces an earlier "sid" with the same scope, while "sid" with path "/api" is
                // kept beside it.
                cookies.removeAll { it.name == c.name && it.domain == c.domain && it.path == c.path }
                cookies.add(c)
                LogRedaction.register(c.value)
                applied = true
                // A request URL without a host stops after the first adopted cookie.
                if (uri.host == null) break
            }
            return applied
        }
    }

    /** Unconditional ingest: `ingestGuarded(requestUrl, setCookieLines, expectedEpoch = null)`. */
    fun ingest(
        requestUrl: String,
        setCookieLines: List<String>?,
    ) {
        ingestGuarded(requestUrl, setCookieLines, expectedEpoch = null)
    }

    /** The `Cookie` header for [requestUrl], or null if nothing applies. */
    fun headerFor(requestUrl: String): String? {
        val uri = uriOf(requestUrl) ?: return null
        // Matching happens under the lock; the header is built from that snapshot outside it.
        val list = synchronized(cookies) { cookies.filter { cookieMatches(it, uri) } }
        if (list.isEmpty()) return null
        // Two matches give "a=1; b=2".
        return list.joinToString("; ") { "${it.name}=${it.value}" }
    }

    /** Non-secret debug listing — names + scopes, no values. */
    fun dumpScopes(): List<String> = synchronized(cookies) { cookies.map { "${it.name}@${it.domain}${it.path}" } }
}

/** Parses [raw] as a URI, or null when it is malformed. */
internal fun uriOf(raw: String): URI? =
    try {
        URI(raw)
    } catch (e: Exception) {
        null
    }

/** Default port for http/https; -1 for any other scheme. */
private fun defaultPort(scheme: String?): Int =
    when (scheme?.lowercase()) {
        "http" -> 80
        "https" -> 443
        else -> -1
    }

/** Parse one Set-Cookie header. Default Path → "/". */
fun parseSetCookie(line: String?, requestUrl: String): ParsedCookie? {
    if (line.isNullOrEmpty()) return null
    val reqUri = uriOf(requestUrl) ?: return null
    val parts = line.split(';')
    val nv = parts.getOrNull(0) ?: ""
    val eq = nv.indexOf('=')
    // Rejects a missing '=' and an empty name such as "=x", since eq must be at least 1.
    if (eq < 1) return null
    val name = nv.substring(0, eq).trim()
    if (name.isEmpty()) return null
    val value = nv.substring(eq + 1).trim()
    val reqHost = reqUri.host ?: return null
    var domain = reqHost
    var hostOnly = true
    var path = "/"
    var secure = false
    var httpOnly = false
    var sameSite = "lax"
    parts.drop(1).forEach { rawPart ->
        val part = rawPart.trim()
        val pe = part.indexOf('=')
        val attrName = (if (pe == -1) part else part.substring(0, pe)).trim().lowercase()
        val attrVal = (if (pe == -1) "" else part.substring(pe + 1)).trim()
        when (attrName) {
            "domain" -> if (attrVal.isNotEmpty()) {
                // A leading dot is dropped, so ".example.com" and "example.com" store the same
                // domain, and subdomains also match.
                domain = attrVal.removePrefix(".")
                hostOnly = false
            }
            "path" -> if (attrVal.isNotEmpty()) path = attrVal
            "secure" -> secure = true
            "httponly" -> httpOnly = true
            "samesite" -> if (attrVal.isNotEmpty()) sameSite = attrVal.lowercase()
        }
    }
    if (!hostOnly) {
        val h = reqHost.lowercase()
        val d = domain.lowercase()
        // Domain must equal the request host or be a parent of it. The dot prefix stops
        // "ample.com" from matching "example.com". A bare "Domain=." leaves d empty and is
        // rejected.
        if (d.isEmpty() || (h != d && !h.endsWith(".$d"))) return null
    }
    val port = if (reqUri.port > 0) reqUri.port else defaultPort(reqUri.scheme)
    return ParsedCookie(name, value, path, domain.lowercase(), secure, httpOnly, sameSite, hostOnly, port)
}

private fun pathMatches(cookiePath: String?, requestPath: String?): Boolean {
    // A null or empty path on either side counts as "/".
    val cp = cookiePath.orEmpty().ifEmpty { "/" }
    val rp = requestPath.orEmpty().ifEmpty { "/" }
    if (rp == cp) return true
    if (!rp.startsWith(cp)) return false
    // "/api/" is a prefix of "/api/x". "/api" matches "/api/x" but not "/apix".
    if (cp.endsWith("/")) return true
    return rp.getOrNull(cp.length) == '/'
}

/** Does [c] apply to [uri]? host-only = exact + same port; Domain = domain + subdomains. */
internal fun cookieMatches(c: ParsedCookie, uri: URI): Boolean {
    if (c.secure && uri.scheme?.lowercase() != "https") return false
    val host = uri.host?.lowercase() ?: return false
    val domain = c.domain.lowercase()
    if (c.hostOnly) {
        if (host != domain) return false
        val p = if (uri.port > 0) uri.port else defaultPort(uri.scheme)
        // Port is checked only for host-only cookies. A stored port of -1 (a non-http scheme)
        // skips the check.
        if (c.port >= 0 && p != c.port) return false
    } else {
        if (host != domain && !host.endsWith(".$domain")) return false
    }
    return pathMatches(c.path, uri.path)
}
