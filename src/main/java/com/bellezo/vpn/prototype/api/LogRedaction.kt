package com.bellezo.vpn.prototype.api

import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide list of secrets (tokens, the password, cookie values, config URIs) that must never
 * show in a log line or a kept response body. [scrub] masks every registered secret in a text.
 */
object LogRedaction {
    const val MASK = "***"

    private val secrets = ConcurrentHashMap.newKeySet<String>()

    fun register(secret: String?) {
        if (!secret.isNullOrEmpty()) secrets.add(secret)
    }

    /** [text] with every registered secret replaced by [MASK]; longer secrets first. */
    fun scrub(text: String): String =
        secrets.sortedByDescending { it.length }.fold(text) { acc, s -> acc.replace(s, MASK) }
}
