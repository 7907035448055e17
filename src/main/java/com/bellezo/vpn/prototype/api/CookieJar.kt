package com.bellezo.vpn.prototype.api

import java.util.concurrent.atomic.AtomicLong

/**
 * An in-memory cookie store for the account-node origin.
 *
 * Parses `Set-Cookie` lines, matches stored cookies against request URLs, clears on logout, and
 * exposes the cookie **values** to [LogRedaction] so a later leak into a log line is masked.
 *
 * ## Concurrency
 *
 * Every cookie mutation/snapshot is synchronized on [cookies], and [epoch] is an [AtomicLong] that
 * bumps on every clear. [ingestGuarded] adopts a response's `Set-Cookie` lines **only** if a
 * caller-supplied expected epoch still matches the live [epoch] at write time, so a clear between a
 * request's dispatch and its response makes the late writer a no-op. When no epoch is supplied the
 * write is unconditional.
 */
class CookieJar {
    private val cookies = mutableListOf<ParsedCookie>()

    /** Generation counter, bumped on every [clear]. */
    private val epoch = AtomicLong(0L)

    /** The current generation. Sample this BEFORE issuing a request to guard its response. */
    fun epoch(): Long = epoch.get()

    fun size(): Int = synchronized(cookies) { cookies.size }

    fun isEmpty(): Boolean = size() == 0

    fun clear() {
        synchronized(cookies) { cookies.clear() }
        // A bump strictly after the wipe: any guarded write that captured the prior generation now
        // observes a mismatch and is discarded.
        epoch.incrementAndGet()
    }

    /**
     * Entries are copied on the way out and on restore, so callers never share the stored
     * instances.
     */
    fun serialize(): List<ParsedCookie> = synchronized(cookies) { cookies.map { it.copy() } }

    /**
     * Replaces everything stored without bumping the epoch; null leaves the jar empty, and entries
     * with an empty name are dropped.
     */
    fun restore(persisted: List<ParsedCookie>?) {
        synchronized(cookies) {
            cookies.clear()
            persisted?.forEach {
                if (it.name.isNotEmpty()) {
                    cookies.add(it.copy())
                    // Restored values are registered too, so values loaded from storage are masked
                    // in logs as well.
                    LogRedaction.register(it.value)
                }
            }
        }
    }

    /**
     * Adopt the response's `Set-Cookie` lines iff [expectedEpoch] is null or still matches the live
     * [epoch] under the lock. Returns whether any cookie was applied; an unresolvable request URL,
     * missing lines or an epoch mismatch write nothing.
     */
    fun ingestGuarded(
        requestUrl: String,
        setCookieLines: List<String>?,
        expectedEpoch: Long?,
    ): Boolean {
        val uri = uriOf(requestUrl) ?: return false
        if (setCookieLines == null) return false
        synchronized(cookies) {
            // The epoch is compared under the same lock as the writes, so no other locked mutation
            // can run between the check and the adds.
            if (expectedEpoch != null && epoch.get() != expectedEpoch) return false
            var applied = false
            for (line in setCookieLines) {
                // An unparseable line is skipped and does not count towards the returned value.
                val c = parseSetCookie(line, requestUrl) ?: continue
                // A cookie's identity is name + domain + path: "sid" for example.com with path "/"
                // replaces an earlier "sid" with the same scope, while "sid" with path "/api" is
                // kept beside it.
                cookies.removeAll { it.name == c.name && it.domain == c.domain && it.path == c.path }
                cookies.add(c)
                LogRedaction.register(c.value)
                val host = uri.host
                applied = true
                // A request URL without a host stops after the first adopted cookie.
                if (host == null) break
            }
            return applied
        }
    }

    /** Unconditional ingest: `ingestGuarded(requestUrl, setCookieLines, expectedEpoch = null)`. */
    fun ingest(
        requestUrl: String,
        setCookieLines: List<String>?,
    ) {
        ingestGuarded(requestUrl, setCookieLines, expectedEpoch = null)
    }

    /** The `Cookie` header for [requestUrl], or null if nothing applies. */
    fun headerFor(requestUrl: String): String? {
        val uri = uriOf(requestUrl) ?: return null
        // Matching happens under the lock; the header is built from that snapshot outside it.
        val list = synchronized(cookies) { cookies.filter { cookieMatches(it, uri) } }
        if (list.isEmpty()) return null
        // Two matches give "a=1; b=2".
        return list.joinToString("; ") { "${it.name}=${it.value}" }
    }

    /** Non-secret debug listing — names + scopes, no values. */
    fun dumpScopes(): List<String> = synchronized(cookies) { cookies.map { "${it.name}@${it.domain}${it.path}" } }
}
