package com.bellezo.vpn.prototype.api

/**
 * Per-request auth recovery for product calls.
 *
 * Flow: attach the current access token (obtained through a refresh when none is in memory) →
 * issue → on 401 trigger one refresh through [SessionRefresh] → retry **once** with the new token.
 * The outcomes of that refresh are handled here:
 *  - `REFRESHED` → the stored access token is re-read and the request is retried once; a second
 *    401 clears the session via [SessionPersistence.rejectSession].
 *  - `REJECTED_CLEARED` → "登录已失效" is thrown; the request is not retried.
 *  - `TRANSIENT_KEEP` → credentials kept, [CredentialsKeptException] is thrown.
 *  - `NO_SESSION`, `STALE_DISCARDED` or an epoch change during the refresh → "未登录".
 *
 * Errors from the block that are not auth failures propagate unchanged. The terminal reason is
 * observable through [lastOutcome] (non-secret).
 */
class AuthRecovery(
    private val api: BellezoApiClient,
    private val persistence: SessionPersistence,
    private val refresher: SessionRefresh,
) {
    /** Non-secret outcome of the most recent [run], for UI/diagnostics. Never carries tokens. */
    enum class Outcome { NOT_ATTEMPTED, RETRIED_OK, KEPT_CREDENTIALS, SESSION_EXPIRED, LOGGED_OUT }

    /**
     * A first attempt that succeeds does not write this, so it can still hold the outcome of an
     * earlier run.
     */
    @Volatile
    var lastOutcome: Outcome = Outcome.NOT_ATTEMPTED
        private set

    /** Thrown when no usable session remains. */
    class SessionUnavailableException(message: String) : Exception(message)

    /** Thrown for a transient refresh failure; credentials are still kept and a retry may succeed. */
    class CredentialsKeptException(message: String, val origin: ApiError) : Exception(message, origin)

    /**
     * Run [block] with the current access token, recovering once on a 401. [block] must throw
     * [ApiError] on failure.
     */
    @Throws(ApiError::class, CredentialsKeptException::class, SessionUnavailableException::class)
    fun <T> run(block: (accessToken: String) -> T): T {
        // A token already in memory is used without refreshing; coldStartToken throws and never
        // returns null.
        val first = api.session.accessToken() ?: coldStartToken()
        return try {
            block(first)
        } catch (error: ApiError) {
            // Only an HTTP 401 starts recovery; 403, NETWORK, REFUSED and any non-ApiError
            // exception leave [run] as they are.
            if (!isAuthFailure(error)) throw error
            recoverAndRetry(error, block)
        }
    }

    /**
     * Acquire the initial access token when none is in memory (cold start / post-reload). An epoch
     * snapshot taken first guards a concurrent clear — a late refresh must not resurrect cleared
     * credentials or misreport the state.
     */
    @Throws(CredentialsKeptException::class, SessionUnavailableException::class)
    private fun coldStartToken(): String {
        val epoch0 = persistence.epoch()
        val result = refresher.refresh()

        fun epochChanged() = persistence.epoch() != epoch0

        // STALE_DISCARDED is decided before any epoch check, so it always reports LOGGED_OUT.
        if (result == SessionRefresh.Outcome.STALE_DISCARDED) {
            lastOutcome = Outcome.LOGGED_OUT
            throw SessionUnavailableException(NOT_LOGGED_IN_MESSAGE)
        }
        return when (result) {
            SessionRefresh.Outcome.REFRESHED -> {
                val token = api.session.accessToken()
                // A refresh that left no token, or that a concurrent clear overtook, counts as not
                // logged in rather than as a usable token.
                if (token == null || epochChanged()) {
                    lastOutcome = Outcome.LOGGED_OUT
                    throw SessionUnavailableException(NOT_LOGGED_IN_MESSAGE)
                }
                lastOutcome = Outcome.RETRIED_OK
                token
            }
            SessionRefresh.Outcome.TRANSIENT_KEEP -> {
                // If a clear ran during the refresh, "kept credentials" would be untrue, so it
                // reports 未登录 instead.
                if (epochChanged()) {
                    lastOutcome = Outcome.LOGGED_OUT
                    throw SessionUnavailableException(NOT_LOGGED_IN_MESSAGE)
                }
                lastOutcome = Outcome.KEPT_CREDENTIALS
                // No request has failed yet at cold start, so the cause is a NETWORK error on the
                // refresh path.
                throw CredentialsKeptException(
                    TRANSIENT_MESSAGE,
                    transientError(BellezoApiClient.PATH_REFRESH),
                )
            }
            SessionRefresh.Outcome.NO_SESSION -> {
                lastOutcome = Outcome.LOGGED_OUT
                throw SessionUnavailableException(NOT_LOGGED_IN_MESSAGE)
            }
            // Like STALE_DISCARDED, this is reported without an epoch check.
            SessionRefresh.Outcome.REJECTED_CLEARED -> {
                lastOutcome = Outcome.SESSION_EXPIRED
                throw SessionUnavailableException(EXPIRED_MESSAGE)
            }
            SessionRefresh.Outcome.STALE_DISCARDED -> {
                lastOutcome = Outcome.LOGGED_OUT
                throw SessionUnavailableException(NOT_LOGGED_IN_MESSAGE)
            }
        }
    }

    @Throws(ApiError::class, CredentialsKeptException::class, SessionUnavailableException::class)
    private fun <T> recoverAndRetry(
        first: ApiError,
        block: (String) -> T,
    ): T {
        // Snapshot the generation the failing token belonged to. A clear that completes anywhere
        // in the refresh window bumps this, so a superseded recovery is not applied.
        val epoch0 = persistence.epoch()
        val result = refresher.refresh()

        // Checked before REJECTED_CLEARED and the epoch comparison, so a discarded refresh always
        // reads 未登录.
        if (result == SessionRefresh.Outcome.STALE_DISCARDED) {
            lastOutcome = Outcome.LOGGED_OUT
            throw SessionUnavailableException(NOT_LOGGED_IN_MESSAGE)
        }

        // A definitive refresh rejection is reported as 登录已失效 before the epoch check.
        if (result == SessionRefresh.Outcome.REJECTED_CLEARED) {
            lastOutcome = Outcome.SESSION_EXPIRED
            throw SessionUnavailableException(EXPIRED_MESSAGE)
        }

        // Interrupted by a reset that bumped the generation: report the lost session and do
        // not retry.
        if (persistence.epoch() != epoch0) {
            lastOutcome = Outcome.LOGGED_OUT
            throw SessionUnavailableException(NOT_LOGGED_IN_MESSAGE)
        }

        // From here the epoch is stable, so every outcome is attributable to this call.
        return when (result) {
            SessionRefresh.Outcome.REFRESHED -> {
                val token = api.session.accessToken()
                // No adoptable token after the refresh: surface the original 401 unchanged.
                if (token == null) throw first
                try {
                    // The retry runs once; a failure here never leads to a second refresh.
                    val value = block(token)
                    lastOutcome = Outcome.RETRIED_OK
                    value
                } catch (retryError: ApiError) {
                    if (isAuthFailure(retryError)) {
                        // A 401 after the refresh is final (one retry only): clear the session
                        // through the epoch-guarded seam. If another clear already won, the
                        // credentials are gone anyway and the state is reported as 未登录.
                        if (persistence.rejectSession(epoch0)) {
                            lastOutcome = Outcome.SESSION_EXPIRED
                            throw SessionUnavailableException(EXPIRED_MESSAGE)
                        } else {
                            lastOutcome = Outcome.LOGGED_OUT
                            throw SessionUnavailableException(NOT_LOGGED_IN_MESSAGE)
                        }
                    }
                    // A non-auth failure on the retry propagates and leaves [lastOutcome] as it
                    // was.
                    throw retryError
                }
            }
            SessionRefresh.Outcome.NO_SESSION -> {
                lastOutcome = Outcome.LOGGED_OUT
                throw SessionUnavailableException(NOT_LOGGED_IN_MESSAGE)
            }
            // TRANSIENT_KEEP: credentials are kept and the request is not retried.
            else -> {
                // Only TRANSIENT_KEEP reaches this branch; the original 401 is kept as the cause.
                lastOutcome = Outcome.KEPT_CREDENTIALS
                throw CredentialsKeptException(TRANSIENT_MESSAGE, first)
            }
        }
    }

    /**
     * This error is built at cold start, where no request failure exists yet to pass on as the
     * cause.
     */
    private fun transientError(path: String): ApiError =
        // The message carries no secrets; kind NETWORK drives the non-revealing userMessage.
        ApiError("刷新暂时不可用：$path", status = null, path = path, kind = ApiError.Kind.NETWORK)

    companion object {
        // Same text as ApiError's 401 userMessage, so both paths show the user one wording.
        const val EXPIRED_MESSAGE = "登录已失效，请重新登录。"
        const val NOT_LOGGED_IN_MESSAGE = "未登录"
        const val TRANSIENT_MESSAGE = "暂时无法续期登录，请检查网络后重试。"

        /** A 401 on any product path is an auth failure warranting one refresh-retry. */
        fun isAuthFailure(e: ApiError): Boolean =
            e.kind == ApiError.Kind.HTTP && e.status == 401
    }
}
