package com.bellezo.vpn.prototype.api

import java.net.URI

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
    val nv = (parts.getOrNull(0) ?: "").toString()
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
