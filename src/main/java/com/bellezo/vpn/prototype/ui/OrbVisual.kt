package com.bellezo.vpn.prototype.ui

/**
 * The pure visual spec of the orb for one connection state, as produced by [OrbMapping].
 */
data class OrbVisual(
    val halvesJoined: Boolean,
    val ring: RingStyle,
    val haloStrong: Boolean,
    val spin: Boolean,
    val motionAllowed: Boolean,
    val ringStrokeDp: Float,
    val arcHighlight: Boolean,
    val arcSweepDeg: Float,
    val haloAlpha: Float,
    /** Halo blob scale factor. */
    val haloScale: Float,
    /** Outer glow ring stroke width in dp (live only, else 0). */
    val liveRingGlowDp: Float,
)
