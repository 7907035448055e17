/*
 * Checks that motion needs both the user's stored switch on and a system animator duration scale
 * other than 0, starting from the default where both allow it.
 */
package com.bellezo.vpn.prototype.ui

import android.content.Context
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MotionSettingsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun storedChoiceCombinesWithSystemScale() {
        assertEquals(true, MotionSettings.motionAllowed(context))
        MotionSettings.setUserEnabled(context, false)
        assertEquals(false, MotionSettings.userEnabled(context))
        assertEquals(false, MotionSettings.motionAllowed(context))
        MotionSettings.setUserEnabled(context, true)
        // Scale 0 turns motion off; 0.5 keeps it on.
        Settings.Global.putFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        assertEquals(false, MotionSettings.motionAllowed(context))
        Settings.Global.putFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0.5f)
        assertEquals(true, MotionSettings.motionAllowed(context))
    }
}
