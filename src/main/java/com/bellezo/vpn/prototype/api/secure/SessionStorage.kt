package com.bellezo.vpn.prototype.api.secure

/**
 * Persists the session blob across process death.
 *
 * On a device it is backed by an encrypted file ([AeadFileStorage]). The
 * contract is: `read()` returns what the last `write()` stored, and
 * `delete()` leaves nothing behind.
 *
 * Values are opaque bytes; this interface knows nothing about their meaning.
 */
interface SessionStorage {

    /**
     * The stored blob, or `null` when nothing is persisted (or the stored
     * blob can no longer be read — see [AeadFileStorage]'s unrecoverable-key
     * handling). A `null` result is never an error: it is the normal
     * "not signed in" / "session was wiped with the key" state.
     */
    fun read(): ByteArray?

    /** Replaces the stored blob atomically (no torn write across a kill). */
    fun write(data: ByteArray)

    /** Removes the stored blob. Idempotent. */
    fun delete()
}
