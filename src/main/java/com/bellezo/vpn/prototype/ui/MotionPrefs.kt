package com.bellezo.vpn.prototype.ui

/** Pure decision for the app-level motion toggle, kept separate from Android
 *  context access. */
object MotionPrefs {
    /**
     * Motion plays only when the user left it enabled AND the system animations
     * are on.
     */
    fun resolve(userEnabled: Boolean, systemAnimations: Boolean): Boolean =
        userEnabled && systemAnimations
}
