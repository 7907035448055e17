/*
 * Turns the exit-verify JSON text into a Result: parse reads "ok", "ip", "country" and "reason"
 * with two small text scanners, keeps the IP only if isUsableExitIp accepts it, and picks a
 * status. summarize formats a Result as one line.
 */
package com.bellezo.vpn.prototype.core

/**
 * Parses the core's exit-verify result into a status plus a user-meaningful reason.
 *
 * Pure and JVM-testable; json parsing is hand-rolled.
 */
object ExitIdentity {

    enum class Status { VERIFIED, FAILED, UNKNOWN }

    data class Result(
        val status: Status,
        val ip: String?,
        val country: String?,
        val reason: String,
    )

    fun parse(json: String?): Result {
        if (json.isNullOrBlank()) {
            return Result(Status.UNKNOWN, null, null, "出口校验不可用（引擎未运行或桥接不可用）")
        }
        /**
         * A missing or non-literal "ok" gives UNKNOWN, not FAILED. Only "ok" decides between
         * FAILED and the other two statuses.
         */
        val ok = readBool(json, "ok")
            ?: return Result(Status.UNKNOWN, null, null, "出口校验结果无法解析")
        val ip = readString(json, "ip")?.takeIf { isUsableExitIp(it) }
        val country = readString(json, "country")?.takeIf { it.isNotEmpty() }
        val reason = readString(json, "reason").orEmpty()
        return if (!ok) {
            // A failed result drops any IP but keeps the country. An empty reason is replaced by
            // the default text.
            Result(Status.FAILED, null, country, reason.ifEmpty { "出口校验失败" })
        } else if (ip == null) {
            Result(Status.UNKNOWN, null, country, "出口校验未返回可用 IP")
        } else {
            Result(Status.VERIFIED, ip, country, "")
        }
    }

    /** One-line human summary of the parsed result. */
    fun summarize(json: String?): String = summarize(parse(json))

    fun summarize(r: Result): String = when (r.status) {
        Status.VERIFIED -> "ok ip=${r.ip}${r.country?.let { " country=$it" } ?: ""}"
        Status.FAILED -> "failed: ${r.reason}"
        Status.UNKNOWN -> "unknown: ${r.reason}"
    }

    /**
     * Accepts only a strict dotted-quad IPv4 that is not unspecified, private, loopback,
     * link-local, carrier-grade NAT, multicast or reserved.
     */
    fun isUsableExitIp(ip: String): Boolean {
        val parts = ip.split('.')
        if (parts.size != 4) return false
        val octets = parts.map { p ->
            if (p.isEmpty() || p.length > 3 || p.any { !it.isDigit() }) return false
            // Leading zeros are rejected, so "010" fails while "0" passes.
            if (p.length > 1 && p[0] == '0') return false
            p.toInt().also { if (it !in 0..255) return false }
        }
        val a = octets[0]
        val b = octets[1]
        if (a == 0 || a == 10 || a == 127) return false
        if (a == 169 && b == 254) return false
        if (a == 172 && b in 16..31) return false
        if (a == 192 && b == 168) return false
        if (a == 100 && b in 64..127) return false
        // Anything from 224 up is rejected, covering the multicast range 224–239 and the reserved
        // range 240–255.
        if (a >= 224) return false
        return true
    }

    private fun readString(json: String, key: String): String? {
        val needle = "\"$key\""
        // This finds the first place the quoted key appears anywhere in the text, including inside
        // another string value or a nested object.
        val k = json.indexOf(needle)
        if (k < 0) return null
        var i = json.indexOf(':', k + needle.length)
        if (i < 0) return null
        i++
        while (i < json.length && json[i].isWhitespace()) i++
        if (i >= json.length || json[i] != '"') return null
        i++
        val sb = StringBuilder()
        // The loop stops at the first unescaped quote. If the string is never closed, the rest of
        // the text is returned.
        while (i < json.length && json[i] != '"') {
            var c = json[i]
            if (c == '\\' && i + 1 < json.length) {
                i++
                c = when (val e = json[i]) {
                    '"' -> '"'
                    '\\' -> '\\'
                    '/' -> '/'
                    'n' -> '\n'
                    't' -> '\t'
                    'r' -> '\r'
                    else -> e
                }
            }
            sb.append(c)
            i++
        }
        return sb.toString()
    }

    private fun readBool(json: String, key: String): Boolean? {
        val needle = "\"$key\""
        val k = json.indexOf(needle)
        if (k < 0) return null
        val colon = json.indexOf(':', k + needle.length)
        if (colon < 0) return null
        // The value must be a bare literal. A quoted "true" gives null.
        val rest = json.substring(colon + 1).trimStart()
        return when {
            rest.startsWith("true") -> true
            rest.startsWith("false") -> false
            else -> null
        }
    }
}
