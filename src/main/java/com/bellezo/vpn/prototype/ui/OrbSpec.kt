package com.bellezo.vpn.prototype.ui

/**
 * Numeric constants for the orb: halves geometry, rings, halo and the join tween.
 */
object OrbSpec {
    // Halves geometry.
    const val HALF_RADIUS_DP = 24.9f
    const val HALF_SHIFT_DP = 16f
    const val HALF_GAP_DP = 3.25f

    // Rings.
    const val ARC_STROKE_DP = 3f
    const val IDLE_STROKE_DP = 1f
    const val LIVE_STROKE_DP = 3f          // steady ring while connected
    const val LIVE_GLOW_STROKE_DP = 11f    // outer glow ring behind the live stroke
    /**
     * This stroke being different from IDLE_STROKE_DP is the only tween-target difference between
     * CONNECTING and DISCONNECTED. If they were equal, that change would IGNORE.
     */
    const val SPIN_BASE_STROKE_DP = 2f     // ring stroke while connecting
    const val ARC_SWEEP_DEG = 110f
    const val SPIN_PERIOD_MS = 1200L
    const val ARC_START_STATIC_DEG = 0f

    // Halo alpha: not connected 0.60, connected 1.00.
    const val HALO_ALPHA_IDLE = 0.6f
    const val HALO_ALPHA_LIVE = 1.0f

    // Halo scale: not connected 1.0, connected 1.2.
    const val HALO_SCALE_IDLE = 1.0f
    const val HALO_SCALE_LIVE = 1.2f

    const val JOINED_SOLID_EPS_PX = 0.5f

    // Duration of the join tween.
    const val JOIN_TWEEN_MS = 600L
}
