package com.bellezo.vpn.prototype.ui

/**
 * Pure per-half draw geometry of the orb at a given morph progress.
 *
 *  - progress 0 — halves spread apart (left half shifted left and up, right
 *    half shifted right and down), so a visible seam shows between them.
 *  - progress 1 — both offsets collapse to 0, the halves coincide and the
 *    seam (horizontal separation + vertical misalignment) is zero.
 *
 * Intermediate progress interpolates linearly, so the seam narrows continuously.
 */
@Suppress("LongParameterList")
data class OrbHalfGeometry(
    val leftDx: Float,
    val leftDy: Float,
    val rightDx: Float,
    val rightDy: Float,
    /** Horizontal gap between the two half-capsule centers. */
    val seamPx: Float,
    /** Vertical center difference between the two halves (max at progress 0). */
    val misalignPx: Float,
    /** True once the two halves meet — they draw as a single solid chip. */
    val solid: Boolean
)
