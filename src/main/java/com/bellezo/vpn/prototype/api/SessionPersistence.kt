package com.bellezo.vpn.prototype.api

import com.bellezo.vpn.prototype.api.secure.CorruptSessionBlobException
import com.bellezo.vpn.prototype.api.secure.PersistLog
import com.bellezo.vpn.prototype.api.secure.SessionStorage

/**
 * The ONLY place [SessionStore] state is durably materialised/wiped. Owns the freshest-token
 * (CAS / stale-write) guard: a refresh response, a restore, or a local delete may only read+persist
 * if the [SessionStore.generation] epoch still matches the one captured when the work started.
 *
 * Every "the network answered, apply it" path crosses [commitRefresh]/[rejectSession] under [lock],
 * so a concurrent delete/logout ([wipe]/[invalidate]) serialises against an in-flight commit.
 */
class SessionPersistence(
    private val store: SessionStore,
    private val jar: CookieJar,
    private val storage: SessionStorage?,
) {
    private val lock = Any()

    /** Current epoch — read by a caller BEFORE a network call; carried into [commitRefresh] after. */
    fun epoch(): Long = store.generation()

    val isPersistent: Boolean get() = storage != null

    /**
     * Decode the persisted blob ONCE. Any stored session (even with no token, e.g. cookie-only)
     * calls [SessionStore.restoreToken] + [CookieJar.restore]; an undecodable/corrupt blob is deleted
     * and yields a clean logged-out start (never a crash). Disk I/O runs OUTSIDE [lock]; the epoch
     * guard (a clear/eviction that landed while we read wins over the restore) runs UNDER
     * [lock] inside [commitRestored].
     */
    fun restoreIntoMemory(): Boolean {
        val s = storage ?: run { PersistLog.skipped(PersistLog.RESTORE); return false }
        // Captured before the disk read, so a clear or eviction landing during the read makes
        // commitRestored refuse.
        val epochBefore = store.generation()
        val bytes = s.read() ?: run { PersistLog.unavailable(PersistLog.RESTORE); return false }
        val decoded = SessionBlobCodec.decode(bytes) ?: run {
            PersistLog.failed(PersistLog.RESTORE, CorruptSessionBlobException("undecodable record"))
            // The corrupt record is deleted so later starts do not hit it again; a failed delete
            // is ignored.
            runCatching { s.delete() }; return false
        }
        val committed = commitRestored(decoded, epochBefore)
        if (committed) PersistLog.ok(PersistLog.RESTORE) else PersistLog.skipped(PersistLog.RESTORE)
        return committed
    }

    /**
     * Commit a decoded restore under [lock] iff the epoch has not moved since [epochBefore].
     * Returns true only when it actually restored+committed. Pure over the in-memory
     * store + jar (no storage read).
     */
    internal fun commitRestored(decoded: DecodedSession, epochBefore: Long): Boolean =
        synchronized(lock) {
            if (store.generation() != epochBefore) return false   // fresher mutation already won
            // Returns false without touching storage, so the record stays on disk.
            if (decoded.accessToken == null && decoded.cookies.isEmpty()) return false // nothing usable
            // restoreToken refuses when a token is already held, yet the cookies are still
            // restored.
            decoded.accessToken?.let { store.restoreToken(it) }
            jar.restore(decoded.cookies)
            // Re-check INSIDE the critical section: never leave half-restored stale material behind.
            if (store.generation() != epochBefore) {
                store.clear(); jar.clear(); return false
            }
            true
        }

    /** Serialize jar + token to one blob. Storage failure never loses the in-memory session. */
    fun save() = synchronized(lock) { persistLocked() }

    /**
     * CAS commit of a refresh response (UNDER [lock]). Returns [CommitResult.COMMITTED] only if the
     * epoch still equals [expectedEpoch] — then applies the token and persists in ONE critical
     * section. A clear/eviction that landed in the meantime bumped the epoch, so a stale token
     * is discarded and must NOT be persisted. Never calls [save].
     */
    fun commitRefresh(newToken: String, expectedEpoch: Long): CommitResult = synchronized(lock) {
        // An empty token is refused the same way as an epoch mismatch: nothing applied, nothing
        // written.
        if (store.generation() != expectedEpoch || newToken.isEmpty()) return@synchronized CommitResult.STALE
        // A cookie-only session has no token for onRefresh to swap, so the first token is seeded
        // through restoreToken instead.
        val applied = if (store.isLoggedIn) store.onRefresh(newToken, expectedEpoch)
            else store.restoreToken(newToken)
        if (!applied) return@synchronized CommitResult.STALE
        persistLocked()
        CommitResult.COMMITTED
    }

    /** Server rejected a refresh (401) with no success to commit: clear + delete, guarded by [lock]. */
    fun rejectSession(expectedEpoch: Long): Boolean = synchronized(lock) {
        if (store.generation() != expectedEpoch) return@synchronized false
        store.onUnauthorized()
        jar.clear()
        deleteStored()
        true
    }

    private fun persistLocked() {
        val s = storage ?: run { PersistLog.skipped(PersistLog.SAVE); return }
        // Checked again after the write so material from a superseded epoch does not stay on disk.
        val epochBefore = store.generation()
        val token = store.accessToken()
        val cookies = jar.serialize()
        // With no token and no cookies, the record is deleted rather than written as an empty
        // blob.
        if (token == null && cookies.isEmpty()) { runCatching { s.delete() }; return }
        val result = runCatching { s.write(SessionBlobCodec.encode(token, cookies)) }
        // A write failure is only logged; the in-memory token and jar are left as they are.
        if (result.isSuccess) PersistLog.ok(PersistLog.SAVE) else PersistLog.failed(PersistLog.SAVE, result.exceptionOrNull())
        // A concurrent wipe/invalidate from this process that landed while we wrote must not leave
        // dead material on disk.
        if (result.isSuccess && store.generation() != epochBefore) runCatching { s.delete() }
    }

    /** Explicit local wipe: memory + storage, under [lock]. */
    fun wipe() = synchronized(lock) { store.clear(); jar.clear(); deleteStored() }

    /** Evict the session (as on a 401) and delete the stored record, under [lock]. */
    fun invalidate() = synchronized(lock) { store.onUnauthorized(); jar.clear(); deleteStored() }

    /**
     * Delete failures are swallowed so wipe, invalidate and rejectSession always finish the memory
     * clear.
     */
    private fun deleteStored() { runCatching { storage?.delete() } }

    enum class CommitResult { COMMITTED, STALE }
}
