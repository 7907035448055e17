/*
 * Tests HomeLive's public-IP probe against the /ip echo of AccountApiStub, which answers with the
 * caller's address. A success keeps the IP and ends DONE. A failure leaves no IP, goes IDLE and
 * holds retries back for RETRY_INTERVAL_MS. The VPN-bound fetch opens no connection when no VPN
 * network exists. HomeLive is reset before each test.
 */
package com.bellezo.vpn.prototype.ui

import com.bellezo.vpn.prototype.core.IpEcho
import com.bellezo.vpn.prototype.core.IpProbePolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AccountApiStub
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HomeLiveTest {
    private lateinit var api: AccountApiStub

    @Before
    fun start() {
        api = Harness.freshProcess()
        HomeLive.reset()
    }

    private fun probe(fetch: IpEcho.HttpTextFetch) {
        val done = CountDownLatch(1)
        HomeLive.probe(fetch) { done.countDown() }
        // Fails the test if the probe's callback doesn't fire within ten seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS))
    }

    @Test
    fun echoedAddressIsHeldAndDone() {
        probe(IpEcho.HttpTextFetch { URL("${api.baseUrl}/ip").openConnection() as HttpURLConnection })
        assertEquals("127.0.0.1", HomeLive.ip)
        assertEquals(IpProbePolicy.State.DONE, HomeLive.ipState)
        // Once the probe is DONE, no new probe runs even an interval later.
        assertFalse(HomeLive.shouldProbe(true, System.currentTimeMillis() + IpProbePolicy.RETRY_INTERVAL_MS))
    }

    @Test
    fun failedProbeGoesIdleAndRetryIsThrottled() {
        // The server answers this path with 404, so the probe fails.
        probe(IpEcho.HttpTextFetch { URL("${api.baseUrl}/missing").openConnection() as HttpURLConnection })
        assertNull(HomeLive.ip)
        assertEquals(IpProbePolicy.State.IDLE, HomeLive.ipState)
        val now = System.currentTimeMillis()
        assertFalse(HomeLive.shouldProbe(true, now))
        // A retry is allowed from one full interval after the failure, but not when the first
        // argument is false.
        assertTrue(HomeLive.shouldProbe(true, now + IpProbePolicy.RETRY_INTERVAL_MS))
        assertFalse(HomeLive.shouldProbe(false, now + IpProbePolicy.RETRY_INTERVAL_MS))
    }

    @Test
    fun withoutAVpnNetworkNoConnectionIsOpened() {
        val fetch = HomeLive.vpnTextFetch(RuntimeEnvironment.getApplication())
        assertNull(fetch.get("${api.baseUrl}/ip", 2000))
        // The server's echo counter shows that no request reached it.
        assertEquals(0, api.echoCount.get())
    }
}
