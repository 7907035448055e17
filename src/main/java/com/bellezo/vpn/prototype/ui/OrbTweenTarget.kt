package com.bellezo.vpn.prototype.ui

/**
 * The parameters of an [OrbVisual] that the join tween animates. Equality compares all four
 * values exactly.
 */
data class OrbTweenTarget(
    val joined: Boolean,
    val haloAlpha: Float,
    val haloScale: Float,
    val ringStrokeDp: Float,
)
