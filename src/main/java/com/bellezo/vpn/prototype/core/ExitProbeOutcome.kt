package com.bellezo.vpn.prototype.core

/**
 * Pure decision for what to do with a post-connect exit probe result.
 *
 * A stale probe is discarded; only a verified exit keeps the tunnel, anything else tears it down.
 */
object ExitProbeOutcome {

    enum class Verdict {
        /** Probe is stale — drop it. */
        DISCARD_STALE,

        /** Current and not verified — tear the VPN down. */
        TEAR_DOWN,

        /** Current and verified — apply the exit, keep the tunnel up. */
        APPLY_AND_KEEP_TUNNEL,
    }

    /**
     * Stale is checked first, so an old verified probe never keeps the tunnel; UNKNOWN tears down
     * just as FAILED does.
     */
    fun decide(stale: Boolean, status: ExitIdentity.Status): Verdict = when {
        stale -> Verdict.DISCARD_STALE
        status == ExitIdentity.Status.VERIFIED -> Verdict.APPLY_AND_KEEP_TUNNEL
        else -> Verdict.TEAR_DOWN
    }
}
