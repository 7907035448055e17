package com.bellezo.vpn.prototype.ui

import android.content.Context
import android.provider.Settings

/**
 * App-level motion preference. A single on/off gate consulted before
 * animating.
 */
object MotionSettings {

    private const val STORE = "bellezo_ui_prefs"
    private const val KEY_MOTION = "ui_motion_enabled"

    /** The user's own motion preference (defaults to enabled). */
    fun userEnabled(context: Context): Boolean =
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getBoolean(KEY_MOTION, true)

    /** Persist the user's preference. */
    fun setUserEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_MOTION, enabled).apply()
    }

    /**
     * True when the *system* wants animations: `ANIMATOR_DURATION_SCALE`
     * being 0 means no motion.
     */
    fun systemAnimationsEnabled(context: Context): Boolean = try {
        // An absent setting defaults to 1. Any nonzero scale, such as 0.5, counts as animations
        // on; only exactly 0 turns them off.
        Settings.Global.getFloat(
            context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f
        ) != 0f
    } catch (t: Throwable) {
        true // never let a Settings read strand the UI in a still state
    }

    /** Whether motion may play: off when the user opted out OR system animations are off. */
    fun motionAllowed(context: Context): Boolean =
        MotionPrefs.resolve(userEnabled(context), systemAnimationsEnabled(context))
}
