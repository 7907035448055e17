/*
 * Exercises the API client against FakeTransport, which answers from a queue in order and records
 * each request's URL and headers. Each test therefore queues replies before the calls that use
 * them, then reads fake.calls by index. The tests cover paths refused before any network use,
 * error bodies kept scrubbed and cut, cookies taken from failed replies, failure kinds, login
 * parsing, device-limit classification and user messages. LogRedaction is process-wide, so a
 * secret registered here stays masked for every later test in the same JVM.
 */
package com.bellezo.vpn.prototype.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException
import java.net.SocketTimeoutException

class ApiClientTest {
    private val fake = FakeTransport()
    /**
     * The base URL ends with a slash; the Origin check below expects it sent without one.
     */
    private val client = BellezoApiClient("https://api.test:8443/", fake)

    /**
     * Returns the thrown ApiError; a block that returns normally, or throws anything else, fails
     * the test at this cast.
     */
    private fun fails(block: () -> Unit): ApiError = runCatching(block).exceptionOrNull() as ApiError

    @Test
    fun refusedPathsNeverReachTheTransport() {
        // Each path lies outside what the client allows. The last one shows prefixes match on
        // whole segments: customerx is refused, while customer/auth/refresh is sent further down.
        for (path in listOf("/api/v1/auth/login", "/api/v1/me", "/plans", "/api/v1/customerx/")) {
            assertEquals(path, ApiError.Kind.REFUSED, fails { client.request("GET", path) }.kind)
        }
        assertTrue(fake.calls.isEmpty())
        assertEquals("拒绝访问运营面：/api/v1/auth/x", fails { client.assertPathAllowed("/api/v1/auth/x") }.message)
    }

    @Test
    fun errorBodyIsKeptScrubbedAndCutAndCookiesStillIngested() {
        val token = "tok-9f8e7d6c5b4a"
        // Worked numbers: the body is "echo ", the token, a space and 600 x's. The token becomes
        // the three-character mask and the result is cut to 400 characters. The Set-Cookie header
        // on this failed reply is still stored.
        fake.reply(401, "echo $token " + "x".repeat(600), "Set-Cookie" to "refresh_token=r1; Path=/api/v1/customer/auth/")
        val err = fails { client.request("GET", "/api/v1/me/home", token = token) }
        assertEquals(401, err.status)
        assertFalse(err.body!!.contains(token))
        assertTrue(err.body!!.startsWith("echo ${LogRedaction.MASK} "))
        assertEquals(400, err.body!!.length)
        // toString must not carry the body text.
        assertFalse(err.toString().contains("echo"))
        assertEquals("Bearer $token", fake.calls[0].second["Authorization"])
        assertEquals("https://api.test:8443", fake.calls[0].second["Origin"])

        // Two replies are queued: 204 for the refresh, which returns null, then an empty object
        // for the home call.
        fake.reply(204).reply(200, "{}")
        assertNull(client.request("POST", "/api/v1/customer/auth/refresh"))
        // The refresh path lies under the cookie's Path, so the cookie stored from the 401 is
        // sent. /api/v1/me/home is outside that Path and gets no Cookie header.
        assertEquals("refresh_token=r1", fake.calls[1].second["Cookie"])
        client.request("GET", "/api/v1/me/home")
        assertNull(fake.calls[2].second["Cookie"])
    }

    @Test
    fun timeoutsAreToldFromOtherFailures() {
        // Queued in order: a timeout, a network error, an unexpected exception, then a 200 whose
        // body is not JSON.
        fake.fail(HttpTimeoutException(SocketTimeoutException())).fail(HttpNetworkException(IOException()))
            .fail(IllegalStateException()).reply(200, "<html>")
        assertEquals(ApiError.Kind.TIMEOUT, fails { client.request("GET", "/api/v1/me/home") }.kind)
        assertEquals(ApiError.Kind.NETWORK, fails { client.request("GET", "/api/v1/me/home") }.kind)
        // An exception with no specific kind is still reported as NETWORK.
        assertEquals(ApiError.Kind.NETWORK, fails { client.request("GET", "/api/v1/me/home") }.kind)
        assertEquals(ApiError.Kind.PARSE, fails { client.request("GET", "/api/v1/me/home") }.kind)
    }

    @Test
    fun loginReadsTheTokenAndRefusesAnAnswerWithoutOne() {
        // Three replies: a token with no type or expiry, a type with no token, and a JSON array
        // instead of an object.
        fake.reply(200, """{"access_token": "a1"}""").reply(200, """{"token_type": "bearer"}""").reply(200, "[]")
        val dto = client.login("e@x.co", "pw-secret-1")
        assertEquals("bearer", dto.tokenType)
        // Missing fields take defaults: the token type reads as bearer and the expiry as 0.
        assertEquals(0, dto.expiresIn)
        assertEquals("a1", client.session.accessToken())
        assertEquals(ApiError.Kind.PARSE, fails { client.login("e@x.co", "pw") }.kind)
        // Failed logins leave the earlier token in place.
        assertEquals(ApiError.Kind.PARSE, fails { client.login("e@x.co", "pw") }.kind)
        assertEquals("a1", client.session.accessToken())
        // The password passed to login was registered for redaction.
        assertEquals("x ${LogRedaction.MASK}", LogRedaction.scrub("x pw-secret-1"))
    }

    @Test
    fun registerFailureIsALimitOnlyFor409OrTheMarker() {
        // With this page, the message reports one used, an unknown limit as ?, and 0 remaining;
        // max stays null.
        val page = DeviceListPage(1, null, null, emptyList())
        val marked = client.classifyRegisterFailure(ApiError("m", 400, "/p", "Device Limit reached"), page) as DeviceLimitError
        assertTrue(marked.message!!.contains("已用 1 / 上限 ?，剩余 0"))
        assertNull(marked.max)
        val other = ApiError("m", 500, "/p", "oops")
        // Any other failure comes back as the very same instance, not wrapped.
        assertSame(other, client.classifyRegisterFailure(other, page))
    }

    @Test
    fun userMessagePerKindAndStatus() {
        fun msg(kind: ApiError.Kind, status: Int? = null) = ApiError("m", status, "/p", kind = kind).userMessage()
        // Timeout and network failures share one message.
        assertEquals(msg(ApiError.Kind.NETWORK), msg(ApiError.Kind.TIMEOUT))
        assertEquals("请求被客户端安全策略拒绝。", msg(ApiError.Kind.REFUSED))
        assertEquals("服务器返回的内容无法识别，请稍后重试。", msg(ApiError.Kind.PARSE, 200))
        assertEquals("登录已失效，请重新登录。", msg(ApiError.Kind.HTTP, 401))
        assertTrue(msg(ApiError.Kind.HTTP, 403).contains("HTTP 403"))
        assertEquals("服务器上找不到该资源。", msg(ApiError.Kind.HTTP, 404))
        assertEquals("请求过于频繁，请稍后再试。", msg(ApiError.Kind.HTTP, 429))
        assertTrue(msg(ApiError.Kind.HTTP, 502).contains("HTTP 502"))
        // A null status prints as ?.
        assertTrue(msg(ApiError.Kind.HTTP).contains("HTTP ?"))
    }
}
