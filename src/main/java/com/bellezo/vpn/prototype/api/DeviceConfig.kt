package com.bellezo.vpn.prototype.api

/** A device's line configuration: its config URI. */
class DeviceConfig(val uri: String)
