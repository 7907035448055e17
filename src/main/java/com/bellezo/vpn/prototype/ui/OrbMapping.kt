package com.bellezo.vpn.prototype.ui

import com.bellezo.vpn.prototype.core.ConnState

/**
 * Maps a connection state to its visual as a pure function: same inputs → same visual, no
 * hidden state. Halo alpha is 0.60 when not connected and 1.00 when connected.
 */
object OrbMapping {

    fun of(state: ConnState, userMotion: Boolean, systemAnimations: Boolean): OrbVisual {
        // Combine the user's motion preference with the system animation setting once.
        val motionAllowed = MotionPrefs.resolve(userMotion, systemAnimations)
        // When motion is off, CONNECTING keeps the SPINNING ring and the arc highlight, but spin
        // is false.
        return OrbVisual(
            ring = when (state) {
                // This when is exhaustive, so a new ConnState does not compile until it is mapped
                // here.
                ConnState.CONNECTING -> RingStyle.SPINNING
                ConnState.CONNECTED -> RingStyle.LIVE
                ConnState.ERROR -> RingStyle.FAULT
                ConnState.DISCONNECTED, ConnState.NOT_LOGGED_IN, ConnState.NO_LINE -> RingStyle.IDLE
            },
            haloStrong = state == ConnState.CONNECTED,
            spin = state == ConnState.CONNECTING && motionAllowed,
            motionAllowed = motionAllowed,
            ringStrokeDp = when (state) {
                // Example: CONNECTED gives stroke 3, alpha 1.0, scale 1.2 and glow 11. CONNECTING
                // gives stroke 2 and a 110° arc.
                ConnState.CONNECTED -> OrbSpec.LIVE_STROKE_DP
                ConnState.CONNECTING -> OrbSpec.SPIN_BASE_STROKE_DP
                // ERROR uses the idle stroke and halo, so only its ring style differs from
                // DISCONNECTED.
                ConnState.DISCONNECTED, ConnState.ERROR, ConnState.NOT_LOGGED_IN, ConnState.NO_LINE ->
                    OrbSpec.IDLE_STROKE_DP
            },
            arcHighlight = state == ConnState.CONNECTING,
            arcSweepDeg = if (state == ConnState.CONNECTING) OrbSpec.ARC_SWEEP_DEG else 360f,
            haloAlpha = if (state == ConnState.CONNECTED) OrbSpec.HALO_ALPHA_LIVE else OrbSpec.HALO_ALPHA_IDLE,
            haloScale = if (state == ConnState.CONNECTED) OrbSpec.HALO_SCALE_LIVE else OrbSpec.HALO_SCALE_IDLE,
            liveRingGlowDp = if (state == ConnState.CONNECTED) OrbSpec.LIVE_GLOW_STROKE_DP else 0f,
            // The halves are joined only while connected.
            halvesJoined = state == ConnState.CONNECTED,
        )
    }
}
