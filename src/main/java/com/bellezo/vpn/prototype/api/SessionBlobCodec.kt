/*
 * Converts an access token and cookie list to a version-tagged UTF-8 JSON blob and back. encode
 * builds ordered maps for Json.stringify. decode parses the blob, drops it on a version mismatch,
 * and passes each cookie map through toCookie, which filters and fills defaults; any exception
 * yields null.
 */
package com.bellezo.vpn.prototype.api

/** Portable, versioned, schema-tagged session blob codec (NOT Java/Kotlin serialization). */
internal object SessionBlobCodec {
    const val VERSION = 1

    fun encode(accessToken: String?, cookies: List<ParsedCookie>): ByteArray {
        val root = linkedMapOf<String, Any?>(
            "v" to VERSION,
            "access_token" to accessToken,
            "cookies" to cookies.map { c ->
                linkedMapOf<String, Any?>(
                    "name" to c.name,
                    "value" to c.value,
                    "path" to c.path,
                    "domain" to c.domain,
                    "secure" to c.secure,
                    "http_only" to c.httpOnly,
                    "same_site" to c.sameSite,
                    "host_only" to c.hostOnly,
                    "port" to c.port,
                )
            },
        )
        return Json.stringify(root).toByteArray(Charsets.UTF_8)
    }

    /** Decode, with per-cookie validation; null on unknown/corrupt version or undecodable blob. */
    fun decode(bytes: ByteArray): DecodedSession? {
        return runCatching {
            val obj = Json.parse(bytes.toString(Charsets.UTF_8)) as? Map<*, *> ?: return@runCatching null
            // A missing or different "v" yields null, so the whole blob is refused rather than
            // partly read.
            if (obj.intOrNull("v") != VERSION) return@runCatching null
            // An empty token becomes null, so a cookie-only session decodes with no token.
            val token = obj.str("access_token")?.ifEmpty { null }
            // A missing list means no cookies; non-map entries and cookies toCookie rejects are
            // skipped one by one.
            val cookies = (obj.list("cookies") ?: emptyList<Any?>())
                .mapNotNull { it as? Map<*, *> }
                .mapNotNull { toCookie(it) }
            DecodedSession(token, cookies)
        }.getOrNull()
    }

    /** Validate one decoded cookie; null when it has no name or no domain. */
    private fun toCookie(raw: Map<*, *>): ParsedCookie? {
        val name = raw.str("name")?.ifEmpty { null } ?: return null
        val rawDomain = raw.str("domain") ?: ""; if (rawDomain.isEmpty()) return null
        val value = raw.str("value") ?: ""
        val path = raw.str("path")?.ifEmpty { null } ?: "/"
        // Lowercased, so "Example.COM" is stored as "example.com".
        val domain = rawDomain.lowercase()
        // Defaults to true unless explicitly false, whereas secure and http_only are true only
        // when explicitly true.
        val hostOnly = raw["host_only"] != false
        val sameSite = raw.str("same_site")?.ifEmpty { null } ?: "lax"
        // A missing port becomes -1.
        return ParsedCookie(
            name, value, path, domain,
            raw["secure"] == true, raw["http_only"] == true, sameSite, hostOnly,
            port = raw.intOrNull("port") ?: -1,
        )
    }
}
