package com.bellezo.vpn.prototype.core

/**
 * Paper-drop keyframes for animated value rows.
 *
 * ONE keyframe set ([FRACTIONS]) is shared by all tracks; each track is sampled
 * at the fraction t (0..1) with linear interpolation between neighbouring keys:
 *
 * - translateY: -risePx → +3 → -2.5 → +1 → 0;
 * - rotate (deg): -15 → +3.5 → -1.6 → +0.5 → 0;
 * - scaleX/scaleY: 1.12/1.12 → 1.05/0.90 → 0.985/1.05 → 1.008/0.99 → 1;
 * - alpha: linear 0 → 1 over the first 0.38 fraction, then solid.
 */
object PaperDrop {
    /** Shared keyframe positions as 0..1 fractions. */
    val FRACTIONS = floatArrayOf(0f, 0.38f, 0.58f, 0.78f, 1f)

    // Y track over FRACTIONS; the first span starts from -risePx instead of the
    // first entry, then bounces with decreasing amplitude and settles at 0.
    private val Y_DP = floatArrayOf(0f, 3f, -2.5f, 1f, 0f)

    // Rotation track (deg) over FRACTIONS: starts tilted, alternating overshoot.
    private val ROT_DEG = floatArrayOf(-15f, 3.5f, -1.6f, 0.5f, 0f)

    // Squash-and-stretch tracks over FRACTIONS: starts enlarged, squashes on
    // landing, stretches, then returns to normal size.
    private val SCALE_X = floatArrayOf(1.12f, 1.05f, 0.985f, 1.008f, 1f)
    /**
     * Every track needs one entry per FRACTIONS key, because sample indexes the track with
     * positions found in FRACTIONS.
     */
    private val SCALE_Y = floatArrayOf(1.12f, 0.9f, 1.05f, 0.99f, 1f)

    /**
     * Vertical offset at [fraction]. The first span interpolates from -[risePx]
     * to the first bounce; later spans follow the Y track.
     */
    fun translationY(fraction: Float, risePx: Float): Float = when {
        fraction <= FRACTIONS[0] -> -risePx
        fraction >= FRACTIONS[4] -> 0f
        // Y_DP[0] is ignored here. For example, risePx 20 at fraction 0.19 gives lerp(-20, 3, 0.5)
        // = -8.5.
        fraction <= FRACTIONS[1] -> lerp(-risePx, Y_DP[1], (fraction - FRACTIONS[0]) / (FRACTIONS[1] - FRACTIONS[0]))
        else -> sample(Y_DP, fraction)
    }

    /** Rotation in degrees (0 = at rest, max tilt on the first frame). */
    fun rotation(fraction: Float): Float = sample(ROT_DEG, fraction)

    /** Horizontal squash-and-stretch scale. */
    fun scaleX(fraction: Float): Float = sample(SCALE_X, fraction)

    /** Vertical squash-and-stretch scale. */
    fun scaleY(fraction: Float): Float = sample(SCALE_Y, fraction)

    /** Linear 0..1 over [0, 0.38], solid afterwards. */
    fun alpha(fraction: Float): Float =
        if (fraction <= FRACTIONS[1]) (fraction / FRACTIONS[1]).coerceIn(0f, 1f) else 1f

    private fun sample(track: FloatArray, fraction: Float): Float {
        // Out-of-range fractions return the end keys instead of extrapolating.
        if (fraction <= FRACTIONS[0]) return track[0]
        if (fraction >= FRACTIONS[FRACTIONS.size - 1]) return track[track.size - 1]
        var i = 0
        // The loop stops at size - 2 so i + 1 stays in bounds, and it picks the span where
        // FRACTIONS[i] < fraction <= FRACTIONS[i + 1]. For 0.68, i is 2 and local is 0.5, so
        // rotation is lerp(-1.6, 0.5, 0.5) = -0.55.
        while (i < FRACTIONS.size - 2 && fraction > FRACTIONS[i + 1]) i++
        val span = FRACTIONS[i + 1] - FRACTIONS[i]
        val local = (fraction - FRACTIONS[i]) / span
        return lerp(track[i], track[i + 1], local)
    }

    private fun lerp(start: Float, end: Float, fraction: Float): Float = start + (end - start) * fraction
}
