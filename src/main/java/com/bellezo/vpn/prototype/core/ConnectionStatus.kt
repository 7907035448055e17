/*
 * Immutable result of ConnectionState.derive: displayed state, primary button and its enabled
 * flag, reason, engine flag and service detail.
 */
package com.bellezo.vpn.prototype.core

data class ConnectionStatus(
    val state: ConnState,
    val action: PrimaryAction,
    val actionEnabled: Boolean,
    val reason: ReasonCode,
    val engineRunning: Boolean,
    val serviceDetail: String,
    /** ONLY true when the engine is running AND the service reports connected. */
    val tunnelUp: Boolean = false,
)
