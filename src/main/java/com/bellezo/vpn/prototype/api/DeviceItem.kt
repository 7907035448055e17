package com.bellezo.vpn.prototype.api

/** One registered device. */
class DeviceItem(
    val id: String?,
    val displayName: String?,
    val status: String,
)
