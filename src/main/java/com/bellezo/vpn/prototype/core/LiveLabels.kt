package com.bellezo.vpn.prototype.core

/** User-facing text for the IP card. */
object LiveLabels {
    /** Shown when not connected: the "IP" is the local network, not the node exit. */
    const val LOCAL_NETWORK = "本地网络"

    /** Shown when connected but no exit IP is known yet. */
    const val DASH = "—"

    /** IP card text: local-network marker when down, an em-dash placeholder when up+unknown, else the IP. */
    fun ipText(
        connected: Boolean,
        ip: String?,
        localNetwork: String = LOCAL_NETWORK,
        dash: String = DASH,
    ): String = when {
        // Connection state is checked first, so a leftover IP is never shown while down; an empty
        // IP counts as unknown.
        !connected -> localNetwork
        ip.isNullOrEmpty() -> dash
        else -> ip
    }
}
