package com.bellezo.vpn.prototype.api

/** Device-list page. */
class DeviceListPage(
    val total: Int,
    val maxDevices: Int?,
    val devicesRemaining: Int?,
    val items: List<DeviceItem>,
)
