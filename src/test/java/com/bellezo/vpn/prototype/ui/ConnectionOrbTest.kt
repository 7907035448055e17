/*
 * Checks the path from engine state to orb drawing. ConnectionState.derive folds the state string
 * with the engine, login, line and in-flight flags into a state, reason, primary action and
 * tunnelUp. OrbMapping turns the state and the user and system motion switches into ring style,
 * spin and glow. OrbJoinTween picks a join target and whether to start, snap or ignore a tween,
 * and OrbHalfLayout places the two halves for a given join progress.
 */
package com.bellezo.vpn.prototype.ui

import com.bellezo.vpn.prototype.core.ConnState
import com.bellezo.vpn.prototype.core.ConnectionState
import com.bellezo.vpn.prototype.core.PrimaryAction
import com.bellezo.vpn.prototype.core.ReasonCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectionOrbTest {
    /**
     * The defaults are the plain case: the engine matches, the user is signed in, a line is chosen
     * and nothing is in flight, so each check flips only what it tests.
     */
    private fun derive(state: String, engine: Boolean = true, loggedIn: Boolean = true, line: Boolean = true, inFlight: Boolean = false) =
        ConnectionState.derive(state, "detail", engine, loggedIn, line, inFlight)

    @Test
    fun connectedStateDrivesTheJoinedOrb() {
        val status = derive(ConnectionState.CONNECTED)
        assertEquals(ConnState.CONNECTED, status.state)
        assertEquals(PrimaryAction.DISCONNECT, status.action)
        assertTrue(status.actionEnabled && status.tunnelUp)
        val visual = OrbMapping.of(status.state, userMotion = true, systemAnimations = true)
        assertEquals(RingStyle.LIVE, visual.ring)
        assertEquals(OrbTweenTarget(true, 1.0f, 1.2f, 3f), OrbJoinTween.targetOf(visual))
        assertEquals(11f, visual.liveRingGlowDp)
        val target = OrbJoinTween.targetOf(visual)
        assertEquals(TweenAction.START, OrbJoinTween.decide(target, null, true))
        // For the joined target, progress equals the animation fraction, so 0.25 stays 0.25; for
        // the idle target it runs backwards, so 0.25 gives 0.75.
        assertEquals(0.25f, OrbJoinTween.joinProgress(target, 0.25f))
        val half = OrbHalfLayout.of(OrbJoinTween.joinProgress(target, 1f), OrbSpec.HALF_RADIUS_DP, OrbSpec.HALF_GAP_DP, OrbSpec.HALF_SHIFT_DP)
        assertTrue(half.solid)
        assertEquals(0f, half.seamPx)
    }

    @Test
    fun checksRunInOrderAndEarlierOnesMaskLaterOnes() {
        // Login is checked first: without it, a missing line and a CONNECTED engine still give
        // NOT_LOGGED_IN and SIGN_IN, while tunnelUp stays true.
        derive(ConnectionState.CONNECTED, loggedIn = false, line = false).let {
            assertEquals(ConnState.NOT_LOGGED_IN, it.state)
            assertEquals(PrimaryAction.SIGN_IN, it.action)
            assertTrue(it.actionEnabled && it.tunnelUp)
        }
        // A missing line outranks an in-flight request and disables the action.
        derive(ConnectionState.STOPPED, line = false, inFlight = true).let {
            assertEquals(ReasonCode.NO_LINE, it.reason)
            assertFalse(it.actionEnabled)
        }
        // An in-flight request reads as CONNECTING when stopped, but an ERROR state keeps
        // LAST_ERROR.
        assertEquals(ReasonCode.CONNECTING, derive(ConnectionState.STOPPED, inFlight = true).reason)
        assertEquals(ReasonCode.LAST_ERROR, derive(ConnectionState.ERROR, inFlight = true).reason)
        // An engine mismatch turns even CONNECTED into ERROR and reports the tunnel down.
        derive(ConnectionState.CONNECTED, engine = false).let {
            assertEquals(ConnState.ERROR, it.state)
            assertEquals(ReasonCode.ENGINE_MISMATCH, it.reason)
            assertFalse(it.tunnelUp)
        }
        // An unknown state string falls back to disconnected with Connect offered.
        derive("restarting").let {
            assertEquals(ConnState.DISCONNECTED, it.state)
            assertEquals(PrimaryAction.CONNECT, it.action)
        }
        assertEquals(PrimaryAction.UNAVAILABLE, derive(ConnectionState.CONNECTING).action)
    }

    @Test
    fun orbRulesPerStateAndMotion() {
        val spinning = OrbMapping.of(ConnState.CONNECTING, userMotion = true, systemAnimations = false)
        assertEquals(RingStyle.SPINNING, spinning.ring)
        // System animations being off stops spin and motion despite the user's choice, and the arc
        // still sweeps 110 degrees.
        assertFalse(spinning.spin || spinning.motionAllowed)
        assertEquals(110f, spinning.arcSweepDeg)
        assertTrue(OrbMapping.of(ConnState.CONNECTING, true, true).spin)
        val idle = OrbJoinTween.targetOf(OrbMapping.of(ConnState.DISCONNECTED, true, true))
        val fault = OrbMapping.of(ConnState.ERROR, true, true)
        assertEquals(RingStyle.FAULT, fault.ring)
        // Against an idle current target, an error target is ignored and a connecting one starts a
        // tween; with the last argument false, even the same target snaps.
        assertEquals(TweenAction.IGNORE, OrbJoinTween.decide(OrbJoinTween.targetOf(fault), idle, true))
        assertEquals(TweenAction.SNAP, OrbJoinTween.decide(idle, idle, false))
        assertEquals(TweenAction.START, OrbJoinTween.decide(OrbJoinTween.targetOf(spinning), idle, true))
        assertEquals(0.75f, OrbJoinTween.joinProgress(idle, 0.25f))

        // At progress 0.5 the halves sit at ±3 and ±1, which is half the gap of 6 and half the
        // shift of 2, and they are not solid.
        val mid = OrbHalfLayout.of(0.5f, 10f, 6f, 2f)
        assertEquals(OrbHalfGeometry(-3f, -1f, 3f, 1f, 6f, 2f, false), mid)
        // Progress above 1 is treated as 1.
        assertEquals(OrbHalfLayout.of(1f, 10f, 6f, 2f), OrbHalfLayout.of(1.4f, 10f, 6f, 2f))
    }
}
