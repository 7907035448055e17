/*
 * Checks Set-Cookie parsing into ParsedCookie and request matching by domain, path, Secure flag
 * and host-only port. It also checks the CookieJar: replacement by scope, header joining, the
 * epoch guard, and serialize/restore. The last test swaps the jar's private list by reflection, so
 * that an ingest lands in the middle of clear().
 */
package com.bellezo.vpn.prototype.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.URI

class CookieJarTest {
    private val req = "https://a.example.com/api/x"

    @Test
    fun setCookieParsing() {
        // Spaces around the name and value are trimmed, and the value keeps its '='. SameSite is
        // lowercased. With no Domain, the cookie is host-only on the request host, with the https
        // default port 443.
        assertEquals(ParsedCookie("sid", "v=1", "/api", "a.example.com", true, true, "strict", true, 443),
            parseSetCookie(" sid = v=1 ; Path=/api; Secure; HttpOnly; SameSite=Strict", req))
        // A Domain attribute loses its leading dot and its case, and makes the cookie shared; port
        // 8080 is still recorded.
        val shared = parseSetCookie("sid=1; Domain=.Example.com", "http://a.example.com:8080/")!!
        assertEquals("example.com", shared.domain)
        assertFalse(shared.hostOnly)
        assertEquals("/", shared.path)
        assertEquals(8080, shared.port)
        // Refused: a Domain not covering the host, a suffix not on a label boundary, a bare dot,
        // an empty name, no '=', and empty input.
        for (bad in listOf("sid=1; Domain=other.com", "sid=1; Domain=ample.com", "sid=1; Domain=.", "=x", "noequals", "")) {
            assertNull(bad, parseSetCookie(bad, req))
        }
    }

    @Test
    fun matchingByDomainPathSecureAndHostOnlyPort() {
        val hostOnly = parseSetCookie("a=1; Path=/api", req)!!
        // An explicit 443 equals the default port kept for the host-only cookie, so it matches.
        // Port 8443 does not match, and neither does a subdomain.
        assertTrue(cookieMatches(hostOnly, URI("https://a.example.com:443/api/y")))
        assertFalse(cookieMatches(hostOnly, URI("https://a.example.com:8443/api/y")))
        assertFalse(cookieMatches(hostOnly, URI("https://b.a.example.com/api")))
        // Path matching stops at segment boundaries: /api does not cover /apix.
        assertFalse(cookieMatches(hostOnly, URI("https://a.example.com/apix")))
        val domain = parseSetCookie("a=1; Domain=example.com; Path=/api/; Secure", req)!!
        assertTrue(cookieMatches(domain, URI("https://b.example.com:8443/api/z")))
        // Secure keeps the cookie off plain http.
        assertFalse(cookieMatches(domain, URI("http://b.example.com/api/z")))
        assertFalse(cookieMatches(domain, URI("https://notexample.com/api/z")))
    }

    @Test
    fun jarReplacesByScopeJoinsHeadersAndGuardsByEpoch() {
        val jar = CookieJar()
        jar.ingest(req, listOf("a=1", "b=2; Path=/api", "a=3"))
        // The second a=3 replaces a=1 in the same scope. b is sent only under /api, and the test
        // expects it first.
        assertEquals("b=2; a=3", jar.headerFor(req))
        assertEquals("a=3", jar.headerFor("https://a.example.com/other/"))
        val epoch = jar.epoch()
        // clear() advances the epoch, so an ingest guarded by the earlier epoch is refused and
        // stores nothing.
        jar.clear()
        assertFalse(jar.ingestGuarded(req, listOf("late=1"), epoch))
        assertTrue(jar.isEmpty())
        assertTrue(jar.ingestGuarded(req, listOf("fresh=cookie-value-77"), jar.epoch()))
        val saved = jar.serialize()
        // Restoring the saved cookie plus a nameless copy keeps one cookie: the nameless entry is
        // dropped.
        jar.restore(saved + saved[0].copy(name = ""))
        assertEquals(1, jar.size())
        // Ingesting a cookie registers its value with LogRedaction.
        assertEquals("v=${LogRedaction.MASK}", LogRedaction.scrub("v=cookie-value-77"))
    }

    @Test
    fun aGuardedResponseLandingWhileTheJarClearsIsDropped() {
        val jar = CookieJar()
        jar.ingest(req, listOf("sid=before-logout"))
        val epoch = jar.epoch()
        // The response lands right after the wipe, while clear() has not yet returned.
        val cookies = object : ArrayList<ParsedCookie>(jar.serialize()) {
            override fun clear() {
                super.clear()
                jar.ingestGuarded(req, listOf("sid=before-logout"), epoch)
            }
        }
        // Depends on the jar's private field being named cookies and accepting an ArrayList.
        CookieJar::class.java.getDeclaredField("cookies").apply { isAccessible = true }.set(jar, cookies)
        jar.clear()
        // Passes only if the old epoch is already stale by the time the list is emptied, so the
        // late cookie does not survive.
        assertTrue(jar.isEmpty())
        assertNull(jar.headerFor(req))
    }
}
