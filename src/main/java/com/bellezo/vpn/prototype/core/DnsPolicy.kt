/*
 * Decides whether a DNS-over-HTTPS URL may be used and serializes the built-in endpoint list as
 * JSON. isAcceptableDoHEndpoint splits the URL into authority and path by hand, then passes the
 * host to isIpv4Literal. That check both parses a strict dotted quad and rejects zero-prefixed,
 * private, loopback, link-local, CGNAT and 224-and-above addresses.
 */
package com.bellezo.vpn.prototype.core

/**
 * Pure predicates for the DNS-over-HTTPS policy, plus the built-in
 * [DOH_ENDPOINTS] defaults. Android-free.
 */
object DnsPolicy {

    /** Built-in DoH endpoints, ordered, addressed by IPv4 literal. */
    val DOH_ENDPOINTS: List<String> = listOf(
        "https://1.1.1.1/dns-query",
        "https://1.0.0.1/dns-query",
    )

    /**
     * A DoH endpoint is acceptable iff it is a well-formed `https://<host>/<path>`
     * URL whose host is a public IPv4 *literal* (not loopback / LAN / CGNAT /
     * link-local / wildcard / multicast-or-above), with an optional port that
     * must be in 1..65535, and which does not contain `+local`.
     * IPv6 literals and non-https schemes are rejected.
     */
    fun isAcceptableDoHEndpoint(endpoint: String): Boolean {
        if (endpoint.isBlank() || !endpoint.startsWith("https://")) return false
        if (endpoint.contains("+local")) return false
        val rest = endpoint.removePrefix("https://")
        val slash = rest.indexOf('/')
        if (slash <= 0) return false // authority must precede the path
        val authority = rest.substring(0, slash)
        val path = rest.substring(slash) // "/dns-query"
        if (path.isEmpty()) return false
        // A bracketed authority such as [::1] is refused before the colon split, which would
        // otherwise cut the address at its first colon.
        if (authority.startsWith("[")) return false // IPv6 rejected
        val host = authority.substringBefore(':')
        if (!isIpv4Literal(host)) return false
        if (host == "0.0.0.0") return false // wildcard is not an addressable resolver
        val port = authority.substringAfter(':', "")
        if (authority.contains(':')) {
            val p = port.toIntOrNull() ?: return false
            if (p !in 1..65535) return false // missing (':' then nothing), 0, or out-of-range port
        }
        return true
    }

    /**
     * Strict dotted-quad IPv4 literal (no leading zeros, each octet 0..255)
     * that is also not in a reserved or private range.
     */
    fun isIpv4Literal(host: String): Boolean {
        val parts = host.split('.')
        if (parts.size != 4) return false
        val octets = parts.map { p ->
            if (p.isEmpty() || p.length > 3 || p.any { !it.isDigit() }) return false
            if (p.length > 1 && p[0] == '0') return false // no leading zeros
            p.toInt()
        }
        if (octets.any { it !in 0..255 }) return false
        val (a, b) = octets[0] to octets[1]
        if (a == 0) return false                                   // 0.0.0.0/8
        if (a == 10) return false                                  // RFC1918
        if (a == 127) return false                                 // loopback
        if (a == 169 && b == 254) return false                     // link-local
        if (a == 172 && b in 16..31) return false                  // RFC1918
        if (a == 192 && b == 168) return false                     // RFC1918
        if (a == 100 && b in 64..127) return false                 // CGNAT
        if (a >= 224) return false                                 // multicast/reserved/broadcast
        return true
    }

    /** JSON array of the [DOH_ENDPOINTS] URLs. */
    fun dohJsonArray(): String = DOH_ENDPOINTS.joinToString(",", "[", "]") { ep ->
        "\"" + ep.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    }
}
