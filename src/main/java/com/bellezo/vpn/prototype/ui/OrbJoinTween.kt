package com.bellezo.vpn.prototype.ui

/**
 * The join transition decision as a pure function. The scheduler either snaps (motion off),
 * ignores (target identical to what is already applied), or starts a transition. Target
 * identity uses data-class equality on the floats, so two targets built from the same
 * constants compare equal and IGNORE.
 */
object OrbJoinTween {

    fun targetOf(visual: OrbVisual): OrbTweenTarget = OrbTweenTarget(
        joined = visual.halvesJoined,
        haloAlpha = visual.haloAlpha,
        haloScale = visual.haloScale,
        ringStrokeDp = visual.ringStrokeDp,
    )

    fun decide(target: OrbTweenTarget, applied: OrbTweenTarget?, motionAllowed: Boolean): TweenAction =
        when {
            // Motion off is checked first, so it snaps even when the target equals the applied
            // one.
            !motionAllowed -> TweenAction.SNAP
            applied == null -> TweenAction.START
            // An equal target, such as DISCONNECTED followed by ERROR, does not restart a running
            // tween.
            applied == target -> TweenAction.IGNORE
            else -> TweenAction.START
        }

    /**
     * Progress [0..1] toward the joined extreme: t (clamped) when [target] is joined,
     * 1 − t when it is not.
     */
    fun joinProgress(target: OrbTweenTarget, t: Float): Float {
        val eased = t.coerceIn(0f, 1f)
        // Example: t = 0.25 gives 0.25 when joining and 0.75 when splitting.
        return if (target.joined) eased else 1f - eased
    }
}
