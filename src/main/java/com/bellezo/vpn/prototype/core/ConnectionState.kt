/*
 * Turns the service's state string plus the login, line-selection, engine and in-flight flags into
 * one ConnectionStatus. That status fixes the displayed state, the primary button and whether the
 * button is enabled. Checks run in a fixed order: sign-in, then line, then an in-flight attempt,
 * then the service state. A condition that fails early therefore masks every later one.
 */
package com.bellezo.vpn.prototype.core

/** Service state strings and their mapping to a [ConnectionStatus]. */
object ConnectionState {
    const val STOPPED = "stopped"
    const val CONNECTING = "connecting"
    const val CONNECTED = "connected"
    const val ERROR = "error"

    /**
     * Pure derivation of the connection status from the service state.
     * `tunnelUp` is true ONLY when the engine is running AND the service
     * reports `connected`.
     */
    fun derive(
        serviceState: String,
        serviceDetail: String,
        engineRunning: Boolean,
        loggedIn: Boolean,
        hasSelectedLine: Boolean,
        attemptInFlight: Boolean = false,
    ): ConnectionStatus {
        // Computed before any early return, so NOT_LOGGED_IN and NO_LINE results still carry the
        // real tunnel state. For example, service "connected" with the engine running but loggedIn
        // false gives NOT_LOGGED_IN with tunnelUp true.
        val tunnelUp = (serviceState == CONNECTED) && engineRunning
        if (!loggedIn) return ConnectionStatus(ConnState.NOT_LOGGED_IN, PrimaryAction.SIGN_IN, true,
            ReasonCode.NOT_LOGGED_IN, engineRunning, serviceDetail, tunnelUp)
        if (!hasSelectedLine) return ConnectionStatus(ConnState.NO_LINE, PrimaryAction.UNAVAILABLE, false,
            ReasonCode.NO_LINE, engineRunning, serviceDetail, tunnelUp)
        // An attempt is in flight but the service still reports "stopped":
        // show connecting and lock the button so a second tap can't start another connect.
        if (attemptInFlight && serviceState == STOPPED) return ConnectionStatus(
            ConnState.CONNECTING, PrimaryAction.UNAVAILABLE, false, ReasonCode.CONNECTING,
            engineRunning, serviceDetail, tunnelUp)
        // Any string other than connected, connecting or error, including stopped, falls to
        // DISCONNECTED with CONNECT enabled.
        return when (serviceState) {
            CONNECTED -> if (engineRunning) ConnectionStatus(ConnState.CONNECTED, PrimaryAction.DISCONNECT, true,
                ReasonCode.NONE, true, serviceDetail, true)
                // Service says connected but the engine is not running -> fail closed.
                else ConnectionStatus(ConnState.ERROR, PrimaryAction.CONNECT, true,
                    ReasonCode.ENGINE_MISMATCH, false, serviceDetail, false)
            CONNECTING -> ConnectionStatus(ConnState.CONNECTING, PrimaryAction.UNAVAILABLE, false,
                ReasonCode.CONNECTING, engineRunning, serviceDetail, tunnelUp)
            ERROR -> ConnectionStatus(ConnState.ERROR, PrimaryAction.CONNECT, true,
                ReasonCode.LAST_ERROR, engineRunning, serviceDetail, tunnelUp)
            else -> ConnectionStatus(ConnState.DISCONNECTED, PrimaryAction.CONNECT, true,
                ReasonCode.NONE, engineRunning, serviceDetail, tunnelUp)
        }
    }
}
