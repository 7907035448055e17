package com.bellezo.vpn.prototype.core

/**
 * Pure rules for discovering the exit IP after the tunnel comes up, split out so they are
 * unit-testable without Android.
 */
object IpProbePolicy {

    /** Throttle for repeated probe attempts while the tunnel is up and unverified. */
    const val RETRY_INTERVAL_MS = 6_000L

    enum class State { IDLE, PROBING, DONE }

    /**
     * Start a probe when: tunnel is up, we are not already probing, no exit IP yet, and the
     * last attempt is at least [intervalMs] ago (or there was none).
     */
    fun shouldProbe(
        tunnelUp: Boolean,
        state: State,
        hasIp: Boolean,
        lastAttemptAtMs: Long?,
        nowMs: Long,
        intervalMs: Long = RETRY_INTERVAL_MS,
    ): Boolean = when {
        !tunnelUp -> false
        // An attempt already in progress blocks a new one even after the interval has elapsed.
        state == State.PROBING -> false
        hasIp -> false
        lastAttemptAtMs == null -> true
        // Example: last at 10_000 and now 16_000 gives 6_000, which probes; at 15_999 it waits.
        nowMs - lastAttemptAtMs >= intervalMs -> true
        else -> false
    }

    /**
     * A finished attempt is DONE only when it found an IP; otherwise back to IDLE so a later
     * attempt may retry.
     */
    fun stateAfterAttempt(found: String?): State =
        if (found.isNullOrEmpty()) State.IDLE else State.DONE
}
