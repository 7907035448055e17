package com.bellezo.vpn.prototype.api

/**
 * Credential lifecycle, memory-only state holder.
 *
 * TRANSIENT failures keep the CURRENT access token and only record the failure (stale-ok);
 * only a REAL rejection evicts the session. The caller MUST track eviction vs transient failure
 * distinctly — never collapse them.
 */
class SessionStore {
    private var token: String? = null
    private var userEmail: String? = null
    private var lastError: String? = null
    /** Session epoch: bumped on eviction and clearing ([onUnauthorized]/[clear]). The
     *  [SessionPersistence] CAS guard reads it to stop a stale in-flight work (an old-epoch refresh
     *  token, a file delete, a restore) from publishing over a fresher mutation. */
    private var generation: Long = 0

    val isLoggedIn: Boolean get() = token != null
    fun accessToken(): String? = token
    fun email(): String? = userEmail
    fun lastErrorCode(): String? = lastError
    /**
     * Compared by SessionPersistence before and after work; any bump marks that work stale.
     */
    fun generation(): Long = generation

    /** After a successful login. */
    fun onLogin(email: String, accessToken: String) {
        // Does not bump generation, so work captured before a login still matches the epoch.
        this.userEmail = email
        this.token = accessToken
        lastError = null
    }

    /**
     * Portable RESTORE ONLY (NOT a confirmed login): seed a persisted access token on a FRESH start.
     * Refuses (returns false) if a token is already held — a fresher login/refresh always wins over a
     * slow background restore. Does not bump [generation] (it restores; it does not mutate).
     */
    fun restoreToken(accessToken: String): Boolean {
        // An empty token is refused so isLoggedIn never becomes true on an empty string.
        if (accessToken.isEmpty()) return false
        // A token already held always wins over a restore.
        if (token != null) return false
        token = accessToken
        lastError = null
        return true
    }

    /**
     * After a successful refresh: swap in the new token, only while logged in and (if given) on
     * [expectedGeneration]. A refresh that succeeded without a token is a no-op.
     */
    fun onRefresh(newToken: String?, expectedGeneration: Long? = null): Boolean {
        // A cookie-only session has no token here, so it is seeded with restoreToken instead.
        if (token == null) return false
        // A null expectedGeneration skips the epoch check.
        if (expectedGeneration != null && expectedGeneration != generation) return false
        if (newToken.isNullOrEmpty()) return false
        token = newToken
        lastError = null
        return true
    }

    /** The token is dead → evict the credential. */
    fun onUnauthorized() {
        token = null
        userEmail = null
        lastError = ERR_SESSION_EXPIRED
        // The bump invalidates every epoch captured before this eviction.
        generation++
    }

    /** A TRANSIENT failure: record it but KEEP the current access token (stale-ok). */
    fun onNetworkFailure() { lastError = ERR_NETWORK }

    /**
     * Unlike onUnauthorized, this resets lastError instead of recording session_expired; both bump
     * generation.
     */
    fun clear() {
        token = null
        userEmail = null
        lastError = null
        generation++
    }

    /** Safe-to-log view (never the token itself). */
    fun dumpForDiagnostics(): String =
        "SessionStore(logged_in=$isLoggedIn, has_identifier=${userEmail != null}, " +
            "has_credential=${token != null}, last_error=${lastError ?: "none"})"

    companion object {
        const val ERR_SESSION_EXPIRED = "session_expired"
        const val ERR_NETWORK = "network_error"
    }
}
