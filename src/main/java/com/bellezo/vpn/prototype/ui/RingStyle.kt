package com.bellezo.vpn.prototype.ui

/** Ring form, selected by the connection state: neutral / spinning / live / fault. */
enum class RingStyle { IDLE, SPINNING, LIVE, FAULT }
