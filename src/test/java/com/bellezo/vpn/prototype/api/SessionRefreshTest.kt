/*
 * Drives SessionRefresh and AuthRecovery over FakeTransport, with memory-only persistence (null
 * storage). The refresh outcome depends on the reply: a token commits, a server error or network
 * failure keeps the session, and a 200 without a token clears it. AuthRecovery runs a call and, on
 * a 401, refreshes once and retries. It reports expiry when the retry or the refresh gets 401, and
 * keeps credentials when the refresh fails another way. refresher and recovery are lazy, so a test
 * may replace gate before first use.
 */
package com.bellezo.vpn.prototype.api

import com.bellezo.vpn.prototype.api.AuthRecovery.Outcome
import com.bellezo.vpn.prototype.api.SessionRefresh.Outcome.NO_SESSION
import com.bellezo.vpn.prototype.api.SessionRefresh.Outcome.REFRESHED
import com.bellezo.vpn.prototype.api.SessionRefresh.Outcome.REJECTED_CLEARED
import com.bellezo.vpn.prototype.api.SessionRefresh.Outcome.STALE_DISCARDED
import com.bellezo.vpn.prototype.api.SessionRefresh.Outcome.TRANSIENT_KEEP
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class SessionRefreshTest {
    private val fake = FakeTransport()
    private val api = BellezoApiClient("https://api.test", fake)
    private val persistence = SessionPersistence(api.session, api.cookieJar, null)
    private var gate = RefreshCommitGate.NONE
    /**
     * Built on first use, so whatever gate is in force at that moment is the one captured.
     */
    private val refresher by lazy { SessionRefresh(api, persistence, 2, gate) }
    private val recovery by lazy { AuthRecovery(api, persistence, refresher) }

    private fun signedIn() = api.session.onLogin("e@x.co", "t0")
    private fun home() = recovery.run { api.home(it) }
    /**
     * The non-null assertion fails the test if the block does not throw.
     */
    private fun failure(block: () -> Unit) = runCatching(block).exceptionOrNull()!!

    @Test
    fun refreshOutcomes() {
        // With no session, nothing is sent.
        assertEquals(NO_SESSION, refresher.refresh())
        assertTrue(fake.calls.isEmpty())
        signedIn()
        fake.reply(200, """{"access_token": "t1"}""")
        assertEquals(REFRESHED, refresher.refresh())
        assertEquals("t1", api.session.accessToken())
        // A 500 is not retried: one more call, for a total of 2.
        fake.reply(500)
        assertEquals(TRANSIENT_KEEP, refresher.refresh())
        assertEquals(2, fake.calls.size)
        // A network failure is retried once. Here both attempts fail, for a total of 4 calls, and
        // the token and an ERR_NETWORK code are kept.
        fake.fail(HttpNetworkException(IOException())).fail(HttpNetworkException(IOException()))
        assertEquals(TRANSIENT_KEEP, refresher.refresh())
        assertEquals(4, fake.calls.size)
        assertEquals("t1", api.session.accessToken())
        assertEquals(SessionStore.ERR_NETWORK, api.session.lastErrorCode())
        // A 200 without a token is taken as a refusal and logs out.
        fake.reply(200, "{}")
        assertEquals(REJECTED_CLEARED, refresher.refresh())
        assertFalse(api.session.isLoggedIn)
    }

    @Test
    fun networkFailureIsRetriedOnceThenSucceeds() {
        signedIn()
        // The first attempt times out and the retry succeeds.
        fake.fail(HttpTimeoutException(IOException())).reply(200, """{"access_token": "t1"}""")
        assertEquals(REFRESHED, refresher.refresh())
    }

    @Test
    fun concurrentCallersShareOneRefresh() {
        signedIn()
        val entered = CountDownLatch(1)
        val release = CountDownLatch(1)
        // The single queued reply blocks inside the transport until released, holding the first
        // refresh in flight.
        fake.replies += { entered.countDown(); release.await(5, TimeUnit.SECONDS); HttpResult(200, """{"access_token": "t1"}""") }
        val outcomes = arrayOfNulls<SessionRefresh.Outcome>(2)
        val first = thread { outcomes[0] = refresher.refresh() }
        assertTrue(entered.await(5, TimeUnit.SECONDS))
        val second = thread { outcomes[1] = refresher.refresh() }
        // Gives the second caller time to reach refresh while the first is still waiting; both
        // must share the one call.
        Thread.sleep(200)
        release.countDown()
        first.join(); second.join()
        assertEquals(listOf(REFRESHED, REFRESHED), outcomes.toList())
        // Only one reply is queued, so a second transport call would throw on the empty queue.
        assertEquals(1, fake.calls.size)
    }

    @Test
    fun aClearAtTheCommitPointWins() {
        signedIn()
        // At the commit point the session is wiped and a new login lands; the refreshed token must
        // not overwrite it.
        gate = RefreshCommitGate { persistence.wipe(); api.session.onLogin("e@x.co", "fresh") }
        fake.reply(200, """{"access_token": "stale"}""")
        assertEquals(STALE_DISCARDED, refresher.refresh())
        assertEquals("fresh", api.session.accessToken())
    }

    @Test
    fun recoveryRefreshesOnceOnA401AndRetries() {
        signedIn()
        // Sequence: the home call gets 401, refresh returns t1, and the retried home call
        // succeeds.
        fake.reply(401).reply(200, """{"access_token": "t1"}""").reply(200, """{"total": 0, "items": []}""")
        assertEquals(0, home().total)
        assertEquals(Outcome.RETRIED_OK, recovery.lastOutcome)
        // The third call is the retry, carrying the new token.
        assertEquals("Bearer t1", fake.calls[2].second["Authorization"])
    }

    @Test
    fun recoveryOutcomesWhenItCannotRetry() {
        signedIn()
        // The refresh succeeds but the retry is refused again, so the session is expired and
        // logged out.
        fake.reply(401).reply(200, """{"access_token": "t1"}""").reply(401)
        assertEquals(AuthRecovery.EXPIRED_MESSAGE, failure { home() }.message)
        assertEquals(Outcome.SESSION_EXPIRED, recovery.lastOutcome)
        assertFalse(api.session.isLoggedIn)

        signedIn()
        // The refresh itself gets 401 and no retry follows, so this adds two calls to the earlier
        // three, for a total of 5.
        fake.reply(401).reply(401)
        assertEquals(AuthRecovery.EXPIRED_MESSAGE, failure { home() }.message)
        assertEquals(5, fake.calls.size)

        signedIn()
        // A 503 from the refresh keeps the credentials; the exception carries the original 401.
        fake.reply(401).reply(503)
        val kept = failure { home() } as AuthRecovery.CredentialsKeptException
        assertEquals(401, kept.origin.status)
        assertEquals(Outcome.KEPT_CREDENTIALS, recovery.lastOutcome)
        assertTrue(api.session.isLoggedIn)

        // A 403 does not trigger a refresh: the error passes through and no refresh runs.
        fake.reply(403)
        assertEquals(403, (failure { home() } as ApiError).status)
        assertEquals(Outcome.KEPT_CREDENTIALS, recovery.lastOutcome)

        api.logout()
        val calls = fake.calls.size
        // After logout, recovery fails at once without sending anything.
        assertEquals(AuthRecovery.NOT_LOGGED_IN_MESSAGE, failure { home() }.message)
        assertEquals(Outcome.LOGGED_OUT, recovery.lastOutcome)
        assertEquals(calls, fake.calls.size)
    }
}
