/*
 * Checks the sealed session path. AeadEnvelope seals and opens bytes under an AES-256 key, and
 * SessionBlobCodec turns the access token and cookies into a versioned blob and back.
 * SessionPersistence ties SessionStore, CookieJar and storage together under an epoch.
 * MemoryStorage holds the blob in memory and can run a hook inside read, which is how a concurrent
 * wipe is staged.
 */
package com.bellezo.vpn.prototype.api

import com.bellezo.vpn.prototype.api.secure.AeadEnvelope
import com.bellezo.vpn.prototype.api.secure.CorruptSessionBlobException
import com.bellezo.vpn.prototype.api.secure.SessionStorage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import javax.crypto.KeyGenerator

class SealedSessionTest {
    /**
     * A fresh random 256-bit AES key for each test instance.
     */
    private val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()

    /** Storage in memory; [onRead] runs inside read, as a concurrent clear would land there. */
    private class MemoryStorage(var bytes: ByteArray? = null, val onRead: () -> Unit = {}) : SessionStorage {
        // Counts writes, so the test can show a stale commit wrote nothing.
        var writes = 0
        override fun read(): ByteArray? { onRead(); return bytes }
        override fun write(data: ByteArray) { writes++; bytes = data }
        override fun delete() { bytes = null }
    }

    @Test
    fun envelopeRefusesAChangedByteAWrongMagicAndAShortBlob() {
        val sealed = AeadEnvelope.seal("session".toByteArray(), key)
        assertArrayEquals("session".toByteArray(), AeadEnvelope.open(sealed, key))
        // Even empty plaintext seals to 33 bytes.
        assertEquals(33, AeadEnvelope.seal(ByteArray(0), key).size)
        // Each altered blob must fail with CorruptSessionBlobException rather than return bytes.
        // The blobs are: one flipped bit, a changed first byte, a changed byte 4, and a blob cut
        // to 21 bytes.
        val changed = sealed.copyOf().also { it[20] = (it[20].toInt() xor 1).toByte() }
        val magic = sealed.copyOf().also { it[0] = 'X'.code.toByte() }
        val badIv = sealed.copyOf().also { it[4] = 100 }
        for (blob in listOf(changed, magic, badIv, sealed.copyOf(21))) {
            assertTrue(runCatching { AeadEnvelope.open(blob, key) }.exceptionOrNull() is CorruptSessionBlobException)
        }
    }

    @Test
    fun codecRoundTripsAndDropsWhatItCannotTrust() {
        val cookie = ParsedCookie("refresh_token", "r/1", "/api/v1/customer/auth/", "api.test", false, true, "strict", true, 8443)
        // A round trip keeps the token and every cookie field.
        val decoded = SessionBlobCodec.decode(SessionBlobCodec.encode("t1", listOf(cookie)))!!
        assertEquals("t1", decoded.accessToken)
        assertEquals(listOf(cookie), decoded.cookies)
        // An unknown version and non-JSON text both decode to null.
        assertNull(SessionBlobCodec.decode("""{"v": 2, "access_token": "t1"}""".toByteArray()))
        assertNull(SessionBlobCodec.decode("not json".toByteArray()))
        // Decoding is lenient. An empty token becomes null and a domain is lowercased. Missing
        // fields take defaults: path /, SameSite lax, host-only, port -1. Entries with an empty
        // name, no domain, or that are not objects are dropped.
        val kept = SessionBlobCodec.decode(("""{"v": 1, "access_token": "", "cookies": [{"name": "a", "domain": "X.test"},""" +
            """ {"name": "", "domain": "x.test"}, {"name": "b"}, 7]}""").toByteArray())!!
        assertNull(kept.accessToken)
        assertEquals(listOf(ParsedCookie("a", "", "/", "x.test", false, false, "lax", true, -1)), kept.cookies)
    }

    @Test
    fun aClearDuringRestoreOrRefreshWins() {
        val store = SessionStore()
        val jar = CookieJar()
        // lateinit because the storage hook below calls wipe on the persistence, which is built
        // after the storage.
        lateinit var persistence: SessionPersistence
        val blob = SessionBlobCodec.encode("old", emptyList())
        val storage = MemoryStorage(blob) { persistence.wipe() }
        persistence = SessionPersistence(store, jar, storage)
        // The wipe fires inside read, so restore refuses the blob it read and the store stays
        // logged out.
        assertFalse(persistence.restoreIntoMemory())
        assertFalse(store.isLoggedIn)

        val quiet = MemoryStorage(blob)
        persistence = SessionPersistence(store, jar, quiet)
        store.onLogin("e@x.co", "t0")
        // The epoch is taken before the wipe, so both commits below see it as stale.
        val epoch = persistence.epoch()
        persistence.wipe()
        assertEquals(SessionPersistence.CommitResult.STALE, persistence.commitRefresh("t1", epoch))
        assertFalse(persistence.rejectSession(epoch))
        // The wipe deleted the blob, and the stale calls wrote nothing back.
        assertNull(quiet.bytes)
        assertEquals(0, quiet.writes)

        quiet.bytes = blob
        // With no wipe in between, restore loads the blob's token into the store.
        assertTrue(persistence.restoreIntoMemory())
        assertEquals("old", store.accessToken())
        // commitRestored with the pre-wipe epoch is refused.
        assertFalse(persistence.commitRestored(DecodedSession("other", emptyList()), epoch))
    }
}
