package com.bellezo.vpn.prototype.api

/** Decoded session: optional access token plus parsed cookies. */
class DecodedSession(
    /** Access token, or null when none was present. */
    val accessToken: String?,
    /** Parsed Set-Cookie cookies. */
    val cookies: List<ParsedCookie>,
)
