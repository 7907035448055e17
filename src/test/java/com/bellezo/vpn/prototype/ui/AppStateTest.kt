/*
 * Exercises AppState's sign-in, line list, device slots, token refresh and sealed session file
 * against the AccountApiStub server. Before each test, Harness.freshProcess resets that server and
 * AppState's process-level fields, and installSessionPersistence runs again. restart() does the
 * same but keeps the server's accounts, tokens and devices, so only AppState's memory is lost.
 * AppState answers through callbacks, so each call goes through Harness.call, which blocks for the
 * value. Work that AppState starts on its own is polled with Harness.await.
 */
package com.bellezo.vpn.prototype.ui

import com.bellezo.vpn.prototype.api.ApiError
import com.bellezo.vpn.prototype.api.DeviceLimitError
import com.bellezo.vpn.prototype.core.Health
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AccountApiStub
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppStateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val file get() = File(app.noBackupFilesDir, "session.v1.bin")
    private val client get() = AppState.client
    private lateinit var api: AccountApiStub

    @Before
    fun start() {
        api = Harness.freshProcess()
        AppState.installSessionPersistence(app)
    }

    /**
     * login hands its callback null on success and the error otherwise.
     */
    private fun signIn(email: String = EMAIL, password: String = PASSWORD) =
        assertNull(Harness.call<Throwable?> { AppState.login(email, password, it) })

    private fun restart() {
        Harness.freshProcess(resetServer = false)
        AppState.installSessionPersistence(app)
    }

    @Test
    fun linesLoadSelectFirstAndSelectChanges() {
        Harness.call<Throwable?> { AppState.refreshHome(it) }
        assertEquals(AppState.LinesState.NOT_LOGGED_IN, AppState.linesState)
        signIn()
        assertEquals(AppState.LinesState.LOADED, AppState.linesState)
        assertEquals(listOf("sub-jp", "sub-us"), AppState.subscriptions.map { it.id })
        assertEquals(Health.UNHEALTHY, AppState.subscriptions[1].health)
        // With nothing chosen, the first line is selected.
        assertEquals("sub-jp", AppState.selected()?.id)
        AppState.select("sub-us")
        Harness.call<Throwable?> { AppState.refreshHome(it) }
        assertEquals("sub-us", AppState.selected()?.id)

        AppState.logout()
        // An account without subscriptions loads as EMPTY with nothing selected.
        signIn("new@example.com", "no lines yet 3")
        assertEquals(AppState.LinesState.EMPTY, AppState.linesState)
        assertNull(AppState.selected())
    }

    @Test
    fun deviceSlotsOfTheSelectedLine() {
        signIn()
        Harness.call<Throwable?> { AppState.refreshDevices(it) }
        // sub-jp has no device registered yet: used is null, and max and remaining are both 3.
        assertEquals(AppState.DeviceSlot(loaded = true, used = null, max = 3, remaining = 3), AppState.devices)
        AppState.select("sub-us")
        Harness.call<Throwable?> { AppState.refreshDevices(it) }
        assertEquals(AppState.DeviceSlot(loaded = true, used = 2, max = 2, remaining = 0), AppState.devices)
    }

    @Test
    fun lineUriRegistersThisDeviceOnceAndAFullLineGivesTheLimitError() {
        signIn()
        // The first call registers this device and returns its line URI. The second returns the
        // same URI, and the device list still holds one entry, so no second registration was made.
        val uri = Harness.call<Result<String>> { AppState.withLineUri(it) }.getOrThrow()
        assertTrue(uri, uri.startsWith("line://") && "@sub-jp/" in uri)
        assertEquals(uri, Harness.call<Result<String>> { AppState.withLineUri(it) }.getOrThrow())
        val tok = client.session.accessToken()!!
        assertEquals(listOf("Android-test"), client.listDevices(tok, "sub-jp").items.map { it.displayName })

        // Registering on the full sub-us line gets 409. classifyRegisterFailure pairs that error
        // with a fresh device list to build a DeviceLimitError with max 2 and remaining 0, and its
        // message quotes the same counts.
        val err = runCatching { client.registerDevice(tok, "sub-us", "Android-test") }.exceptionOrNull() as ApiError
        assertEquals(409, err.status)
        val limit = client.classifyRegisterFailure(err, client.listDevices(tok, "sub-us")) as DeviceLimitError
        assertEquals(2, limit.max)
        assertEquals(0, limit.remaining)
        assertTrue(limit.message!!.contains("已用 2 / 上限 2，剩余 0"))
    }

    @Test
    fun expiredTokenIsRefreshedOnceAndRetried() {
        // Access tokens now last one second, so after 1.1 s the home load meets an expired token.
        // AppState refreshes with the cookie, retries, ends LOADED and reseals the file with the
        // new token.
        api.accessTtlMs = 1000
        signIn()
        val old = client.session.accessToken()
        val sealed = file.readBytes()
        Thread.sleep(1100)
        Harness.call<Throwable?> { AppState.refreshHome(it) }
        assertEquals(AppState.LinesState.LOADED, AppState.linesState)
        assertNotEquals(old, client.session.accessToken())
        assertFalse(sealed.contentEquals(file.readBytes()))
    }

    @Test
    fun refusedRefreshClearsTheSession() {
        // With the refresh cookie also expired, refresh gets 401. The device load shows the
        // expired-login text, and the session is cleared from memory, the cookie jar and disk, so
        // home then reports NOT_LOGGED_IN.
        api.accessTtlMs = 1000
        api.refreshTtlMs = 1000
        signIn()
        Thread.sleep(1100)
        Harness.call<Throwable?> { AppState.refreshDevices(it) }
        assertEquals("登录已失效，请重新登录。", AppState.devices.error)
        assertFalse(AppState.loggedIn)
        assertTrue(client.cookieJar.isEmpty())
        assertFalse(file.exists())
        Harness.call<Throwable?> { AppState.refreshHome(it) }
        assertEquals(AppState.LinesState.NOT_LOGGED_IN, AppState.linesState)
    }

    @Test
    fun signOutWipesMemoryCookiesAndFile() {
        signIn()
        assertTrue(file.isFile)
        AppState.logout()
        assertFalse(AppState.loggedIn)
        assertTrue(client.cookieJar.isEmpty())
        assertFalse(file.exists())
        assertEquals(AppState.LinesState.NOT_LOGGED_IN, AppState.linesState)
        assertTrue(AppState.subscriptions.isEmpty())
    }

    @Test
    fun sealedSessionIsRestoredRefreshedAndLoadedAtTheNextStart() {
        signIn()
        val token = client.session.accessToken()!!
        val sealed = file.readBytes()
        // Read as Latin-1, so every byte maps to one char, the file must not contain the access
        // token's text.
        assertFalse(String(sealed, Charsets.ISO_8859_1).contains(token))
        restart()
        // Restore starts by itself after installSessionPersistence, so the test only polls until
        // lines are loaded.
        Harness.await("restored lines") { AppState.linesState == AppState.LinesState.LOADED }
        assertTrue(AppState.loggedIn)
        // A different token shows that the restore went through a refresh.
        assertNotEquals(token, client.session.accessToken())
        assertFalse(client.cookieJar.isEmpty())
        assertEquals("sub-jp", AppState.selected()?.id)
    }

    @Test
    fun damagedFileGivesACleanSignedOutStart() {
        signIn()
        val sealed = file.readBytes()
        // Flipping the lowest bit of the last byte must make the file unreadable; the restore then
        // deletes it and starts signed out with an empty cookie jar.
        sealed[sealed.size - 1] = (sealed[sealed.size - 1].toInt() xor 1).toByte()
        file.writeBytes(sealed)
        restart()
        Harness.await("file dropped") { !file.exists() }
        assertFalse(AppState.loggedIn)
        assertTrue(client.cookieJar.isEmpty())
        assertEquals(AppState.LinesState.NOT_LOGGED_IN, AppState.linesState)
    }
}
