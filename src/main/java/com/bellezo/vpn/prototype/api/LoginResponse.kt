package com.bellezo.vpn.prototype.api

/** The login call's answer. */
class LoginResponse(
    val accessToken: String,
    val tokenType: String,
    val expiresIn: Int,
)
