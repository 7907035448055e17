/*
 * Checks the exit-IP rules. ExitIdentity parses a probe's JSON verdict, and ExitProbeOutcome
 * decides what to do with it. IpProbePolicy gates when to probe, and LiveLabels picks the IP text.
 * IpEcho asks echo services in turn for a public IPv4.
 */
package com.bellezo.vpn.prototype.core

import com.bellezo.vpn.prototype.core.ExitIdentity.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ExitRulesTest {
    @Test
    fun exitIdentityVerdicts() {
        // A verdict is VERIFIED when ok is true and ip is a usable public address; reason defaults
        // to empty.
        assertEquals(ExitIdentity.Result(Status.VERIFIED, "8.8.4.4", "JP", ""),
            ExitIdentity.parse("""{"ok": true, "ip": "8.8.4.4", "country": "JP"}"""))
        // An empty country is left out of the summary.
        assertEquals("ok ip=8.8.4.4", ExitIdentity.summarize("""{"ok":true,"ip":"8.8.4.4","country":""}"""))
        // ok true with a private ip, an ok that is not a boolean, and blank text all give UNKNOWN.
        assertEquals(Status.UNKNOWN, ExitIdentity.parse("""{"ok": true, "ip": "192.168.1.9"}""").status)
        assertEquals(Status.UNKNOWN, ExitIdentity.parse("""{"ok": "yes"}""").status)
        assertEquals(Status.UNKNOWN, ExitIdentity.parse(" ").status)
        // On failure the ip and country are dropped, and the reason is kept with its quotes.
        val failed = ExitIdentity.parse("""{"ok": false, "ip": "8.8.4.4", "reason": "dns \"leak\""}""")
        assertEquals(ExitIdentity.Result(Status.FAILED, null, null, "dns \"leak\""), failed)
        // With no reason, a default text is used.
        assertEquals("failed: 出口校验失败", ExitIdentity.summarize("""{"ok": false}"""))
        assertTrue(ExitIdentity.summarize(null).startsWith("unknown: "))
        // Refused exit IPs include private, loopback, link-local, shared and multicast addresses,
        // a leading zero, and an octet over 255.
        for (bad in listOf("0.0.0.0", "10.1.1.1", "127.0.0.1", "169.254.0.1", "172.20.0.1", "100.100.0.1", "224.0.0.1", "1.2.3.04", "1.2.3.999")) {
            assertFalse(bad, ExitIdentity.isUsableExitIp(bad))
        }
    }

    @Test
    fun probeOutcomePolicyAndLabels() {
        // A stale probe is discarded whatever its status. A fresh one keeps the tunnel only when
        // VERIFIED; anything else tears it down.
        assertEquals(ExitProbeOutcome.Verdict.DISCARD_STALE, ExitProbeOutcome.decide(true, Status.VERIFIED))
        assertEquals(ExitProbeOutcome.Verdict.APPLY_AND_KEEP_TUNNEL, ExitProbeOutcome.decide(false, Status.VERIFIED))
        assertEquals(ExitProbeOutcome.Verdict.TEAR_DOWN, ExitProbeOutcome.decide(false, Status.UNKNOWN))
        assertEquals(ExitProbeOutcome.Verdict.TEAR_DOWN, ExitProbeOutcome.decide(false, Status.FAILED))

        val idle = IpProbePolicy.State.IDLE
        // Worked numbers: with a last attempt at 10_000, probing is allowed at 16_000 but not at
        // 15_999, so 6000 ms must pass. With no last attempt, probing is allowed at once. PROBING,
        // a true third argument, or a false first argument each block it.
        assertTrue(IpProbePolicy.shouldProbe(true, idle, false, null, 0))
        assertTrue(IpProbePolicy.shouldProbe(true, idle, false, 10_000, 16_000))
        assertFalse(IpProbePolicy.shouldProbe(true, idle, false, 10_000, 15_999))
        assertFalse(IpProbePolicy.shouldProbe(true, IpProbePolicy.State.PROBING, false, 0, 99_999))
        assertFalse(IpProbePolicy.shouldProbe(true, idle, true, null, 0))
        assertFalse(IpProbePolicy.shouldProbe(false, idle, false, null, 0))
        // An empty result returns to IDLE so a probe can run again; an address ends in DONE.
        assertEquals(IpProbePolicy.State.IDLE, IpProbePolicy.stateAfterAttempt(""))
        assertEquals(IpProbePolicy.State.DONE, IpProbePolicy.stateAfterAttempt("8.8.4.4"))

        // A false first argument shows the local-network label whatever the ip; true with a blank
        // ip shows a dash.
        assertEquals(LiveLabels.LOCAL_NETWORK, LiveLabels.ipText(false, "8.8.4.4"))
        assertEquals(LiveLabels.DASH, LiveLabels.ipText(true, ""))
        assertEquals("8.8.4.4", LiveLabels.ipText(true, "8.8.4.4"))
    }

    @Test
    fun echoTakesTheFirstServiceThatAnswersAnAddress() {
        val asked = mutableListOf<String>()
        // The fake fetch throws for the first service and answers HTML for the second. Both are
        // skipped, and the third service's padded answer is trimmed.
        val ip = IpEcho.publicIPv4({ url, _ ->
            asked += url
            when (url) { IpEcho.IP_SERVICES[0] -> error("down"); IpEcho.IP_SERVICES[1] -> "<html>"; else -> " 8.8.4.4\n" }
        })
        assertEquals("8.8.4.4", ip)
        // Every service was asked, in list order.
        assertEquals(IpEcho.IP_SERVICES, asked)
        // No answer from any service gives null.
        assertNull(IpEcho.publicIPv4({ _, _ -> null }))
    }
}
