package com.bellezo.vpn.prototype.api

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Serialised refresh over an [BellezoApiClient]: a SINGLE network refresh at a time (a second caller
 * coalesces onto the in-flight one and reuses its outcome — never one refresh-storm).
 *
 * TRANSIENT (network/timeout) failures retry a bounded number of attempts and then KEEP the current
 * access token (stale-ok); other non-401 errors keep it without retrying. Only a REAL rejection (401,
 * or a refresh without a token) clears the local session, and it is fenced by the
 * [SessionPersistence] epoch so a stale response can never commit over a fresher session
 * (freshest-token / CAS guard).
 */
class SessionRefresh(
    private val api: BellezoApiClient,
    private val persistence: SessionPersistence,
    private val maxAttempts: Int = 2,
    /** Test seam only (default no-op): runs just before the commit, to let a test force a
     *  concurrent logout+fresh-login to land while the in-flight commit pends. */
    private val commitGate: RefreshCommitGate = RefreshCommitGate.NONE,
) {
    enum class Outcome {
        /** Token rotated; the replayed request (if any) should proceed with the new token. */
        REFRESHED,
        /** Transient failure — the current access token is NOT evicted (stale-ok). */
        TRANSIENT_KEEP,
        /** Server rejected the refresh: local session cleared + stored record deleted. */
        REJECTED_CLEARED,
        /** No session to refresh (not logged in and no cookies). */
        NO_SESSION,
        /** The epoch moved mid-flight or before the response applied; nothing committed
         *  and nothing persisted (freshest-token / CAS guard). */
        STALE_DISCARDED,
    }

    /**
     * Guards running and lastOutcome; idle wakes the callers waiting for an in-flight refresh.
     */
    private val lock = ReentrantLock()
    private val idle = lock.newCondition()
    private var running = false
    private var lastOutcome: Outcome? = null

    /** Refresh the session; a concurrent caller waits for and reuses the in-flight result. */
    fun refresh(): Outcome {
        lock.withLock {
            if (running) {
                // Loop guards against spurious wakeups.
                while (running) idle.await()
                // lastOutcome is set in the same locked step that resets running, so a waiter
                // always reuses it and never starts its own refresh.
                lastOutcome?.let { return it }     // reuse the in-flight refresh's result
            }
            running = true
        }
        // Stays NO_SESSION if doRefresh throws; waiters then get that while the exception reaches
        // this caller.
        var outcome = Outcome.NO_SESSION
        try {
            outcome = doRefresh()
        } finally {
            lock.withLock { running = false; lastOutcome = outcome; idle.signalAll() }
        }
        return outcome
    }

    private fun doRefresh(): Outcome {
        val store = api.session
        // Captured before the network call; every later commit or clear is fenced by this value.
        val epochAtStart = persistence.epoch()
        // Only bail when there is truly nothing to refresh (no token AND no cookie) — a restored
        // cookie-only session still has a cookie, so it DOES attempt.
        if (!store.isLoggedIn && api.cookieJar.isEmpty()) return Outcome.NO_SESSION
        var attempt = 0
        while (true) {
            attempt++
            try {
                val newToken = api.refresh()
                // Test seam (NONE by default): lets a test land a concurrent clear+relogin right up to
                // the commit point.
                commitGate.atCommitPoint()
                // A refresh answered without a token counts as a rejection, not as success.
                if (newToken == null) return rejectOrStale(epochAtStart)
                // Single critical section: a stale token can never be persisted over a fresher session.
                return when (persistence.commitRefresh(newToken, epochAtStart)) {
                    SessionPersistence.CommitResult.COMMITTED -> Outcome.REFRESHED
                    SessionPersistence.CommitResult.STALE -> Outcome.STALE_DISCARDED
                }
            } catch (e: ApiError) {
                // The epoch moved during the call, so nothing is retried or cleared.
                if (persistence.epoch() != epochAtStart) return Outcome.STALE_DISCARDED
                if ((e.kind == ApiError.Kind.NETWORK || e.kind == ApiError.Kind.TIMEOUT)
                    && attempt < maxAttempts
                ) { sleepQuietly(RETRY_BACKOFF_MS * attempt); continue }
                // Only a 401 may clear the session, and only if the epoch still matches.
                return if (e.status == 401) { commitGate.atCommitPoint(); rejectOrStale(epochAtStart) }
                else { store.onNetworkFailure(); Outcome.TRANSIENT_KEEP }
            } catch (e: Throwable) {
                if (persistence.epoch() != epochAtStart) return Outcome.STALE_DISCARDED
                store.onNetworkFailure()
                return Outcome.TRANSIENT_KEEP
            }
        }
    }

    /** Server rejected the refresh token → clear in memory + delete storage ONLY if still on this
     *  epoch; otherwise a fresher session superseded us and its material must survive. */
    private fun rejectOrStale(epochAtStart: Long): Outcome =
        if (persistence.rejectSession(epochAtStart)) Outcome.REJECTED_CLEARED
        else Outcome.STALE_DISCARDED

    private fun sleepQuietly(ms: Long) {
        // Restores the interrupt flag; the retry still proceeds without waiting the full backoff.
        try { Thread.sleep(ms) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
    }

    private companion object {
        const val RETRY_BACKOFF_MS = 150L
    }
}
