package com.bellezo.vpn.prototype.ui

/**
 * Derives the per-half draw geometry from a half-capsule's offsets at rest (the
 * button pose). As the morph progress grows each half relaxes toward the chip
 * center: at `progress = 1` every offset is 0, the seam collapses so the two
 * halves coincide and read as one solid circle (`solid` = true).
 */
object OrbHalfLayout {

    /**
     * @param progress morph progress, 0 = button spread, 1 = solid chip (clamped).
     * @param halfRadius half-capsule radius.
     * @param gap half-capsule center offset from the seam along x (button state).
     * @param shift half-capsule center offset along y (the seam's vertical tilt).
     * @param solidEpsPx total seam at or below this reads as a single solid circle.
     */
    fun of(
        progress: Float,
        halfRadius: Float,
        gap: Float,
        shift: Float,
        solidEpsPx: Float = OrbSpec.JOINED_SOLID_EPS_PX,
    ): OrbHalfGeometry {
        // Clamping stops overshoot beyond 1, for example from a bouncy interpolator, from making k
        // negative and mirroring the halves.
        val p = progress.coerceIn(0f, 1f)
        val k = 1f - p
        val dx = gap * k
        val dy = shift * k
        // Example: gap 6, shift 2, progress 0.5 gives k 0.5, dx 3, dy 1, seam 6 and misalign 2.
        val seam = 2f * dx      // horizontal separation between the two centers
        val misalign = 2f * dy  // vertical center difference
        return OrbHalfGeometry(
            leftDx = -dx, leftDy = -dy,
            rightDx = dx, rightDy = dy,
            seamPx = seam,
            misalignPx = misalign,
            solid = seam <= solidEpsPx && misalign <= solidEpsPx,
        )
    }

    /** Radius of the solid chip the two halves collapse into (the half radius). */
    fun solidRadius(halfRadius: Float): Float = halfRadius
}
