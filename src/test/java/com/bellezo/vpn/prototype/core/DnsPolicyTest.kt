/*
 * Checks which DNS-over-HTTPS endpoints DnsPolicy accepts, how it lists its built-in ones as a
 * JSON array, and its IPv4 literal check.
 */
package com.bellezo.vpn.prototype.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DnsPolicyTest {
    @Test
    fun builtInEndpointsAreAcceptedAndListedAsJson() {
        assertTrue(DnsPolicy.DOH_ENDPOINTS.all { DnsPolicy.isAcceptableDoHEndpoint(it) })
        // The list is compact JSON, in the built-in order.
        assertEquals("[\"https://1.1.1.1/dns-query\",\"https://1.0.0.1/dns-query\"]", DnsPolicy.dohJsonArray())
    }

    @Test
    fun urlShapeAndPorts() {
        // An explicit port is allowed up to 65535.
        assertTrue(DnsPolicy.isAcceptableDoHEndpoint("https://8.8.8.8:8443/q"))
        assertTrue(DnsPolicy.isAcceptableDoHEndpoint("https://8.8.8.8:65535/"))
        // Refused: empty text, plain http, no path, no host, a '+' in the path, IPv6, a hostname,
        // an empty port, port 0, port 65536 and a non-numeric port.
        for (bad in listOf("", "http://8.8.8.8/q", "https://8.8.8.8", "https:///q", "https://8.8.8.8/q+local",
            "https://[2001:4860::8888]/q", "https://dns.example/q", "https://8.8.8.8:/q", "https://8.8.8.8:0/q",
            "https://8.8.8.8:65536/q", "https://8.8.8.8:x/q")) {
            assertFalse(bad, DnsPolicy.isAcceptableDoHEndpoint(bad))
        }
    }

    @Test
    fun reservedAndPrivateRangesAreRefused() {
        for (ok in listOf("9.9.9.9", "172.15.0.1", "172.32.0.1", "100.63.0.1", "100.128.0.1", "169.253.1.1", "223.255.255.255")) {
            assertTrue(ok, DnsPolicy.isIpv4Literal(ok))
        }
        // Also refused: first octets 0, 10 and 127, 192.168, a leading zero, three parts, an octet
        // over 255, and a letter.
        for (bad in listOf("0.1.2.3", "10.0.0.1", "127.0.0.1", "169.254.1.1", "172.16.0.1", "172.31.255.1", "192.168.1.1",
            "100.64.0.1", "100.127.0.1", "224.0.0.1", "255.255.255.255", "01.2.3.4", "1.2.3", "1.2.3.256", "1.2.3.a")) {
            assertFalse(bad, DnsPolicy.isIpv4Literal(bad))
        }
    }
}
