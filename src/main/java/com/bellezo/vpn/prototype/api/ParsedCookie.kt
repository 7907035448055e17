package com.bellezo.vpn.prototype.api

/**
 * One stored cookie with its scope. [port] is the request's port for a host-only cookie
 * (-1 when the scheme has no default port).
 */
data class ParsedCookie(
    val name: String,
    val value: String,
    val path: String,
    val domain: String,
    val secure: Boolean,
    val httpOnly: Boolean,
    val sameSite: String,
    val hostOnly: Boolean,
    val port: Int,
)
