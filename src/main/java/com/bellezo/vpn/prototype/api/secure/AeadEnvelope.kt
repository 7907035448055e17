package com.bellezo.vpn.prototype.api.secure

import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * The authenticated envelope a stored session blob is sealed in.
 *
 * Wire form: ` 'H','V','O','1' | ivLen:u8 | iv | ciphertext+tag `.
 *
 * * **AES-GCM, 128-bit tag, fresh random 12-byte IV per seal** — a GCM IV
 *   must never repeat under one key, so every write draws a new IV.
 * * **Magic header** — lets a file written by some other producer be
 *   rejected cheaply before any crypto.
 *
 * Pure JVM: uses [javax.crypto] only.
 */
internal object AeadEnvelope {

    private const val TRANSFORM = "AES/GCM/NoPadding"
    private const val TAG_BITS = 128
    private const val TAG_BYTES = TAG_BITS / 8
    const val IV_LEN = 12
    const val MAGIC = "HVO1"

    /** Seals [plain]; the random IV is included in the output. */
    @Throws(GeneralSecurityException::class)
    fun seal(plain: ByteArray, key: SecretKey): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORM)
        // Letting the provider generate the IV guarantees its uniqueness.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val iv = cipher.iv ?: throw GeneralSecurityException("cipher returned no IV for GCM encryption")
        // Every sealed blob keeps the IV_LEN layout, and a provider default of any other size is
        // refused rather than written.
        if (iv.size != IV_LEN) throw GeneralSecurityException("unexpected GCM IV length")
        val ciphertext = cipher.doFinal(plain)

        // Size is 4 magic + 1 length + 12 IV + ciphertext ending in the 16-byte tag, so an empty
        // plaintext seals to 33 bytes.
        val out = ByteArray(MAGIC.length + 1 + iv.size + ciphertext.size)
        val magic = MAGIC.toByteArray(Charsets.US_ASCII)
        System.arraycopy(magic, 0, out, 0, magic.size)
        out[MAGIC.length] = iv.size.toByte()
        System.arraycopy(iv, 0, out, MAGIC.length + 1, iv.size)
        System.arraycopy(ciphertext, 0, out, MAGIC.length + 1 + iv.size, ciphertext.size)
        return out
    }

    /**
     * Verifies and opens [blob].
     *
     * @throws CorruptSessionBlobException when the magic is wrong, the header
     *   is malformed, or the GCM authentication tag does not verify (tamper).
     */
    @Throws(CorruptSessionBlobException::class)
    fun open(blob: ByteArray, key: SecretKey): ByteArray {
        // Magic, the IV length byte, at least one IV byte and the tag.
        val minimum = MAGIC.length + 1 + 1 + TAG_BYTES
        // The minimum is 22 bytes: 4 magic, 1 length, at least 1 IV byte and 16 tag bytes.
        if (blob.size < minimum) throw CorruptSessionBlobException("blob too short")
        if (String(blob, 0, MAGIC.length, Charsets.US_ASCII) != MAGIC) {
            throw CorruptSessionBlobException("bad magic")
        }
        // Byte is signed, so a length byte above 127 reads as negative and is rejected below.
        val ivLen = blob[MAGIC.length].toInt()
        if (ivLen <= 0 || blob.size < MAGIC.length + 1 + ivLen + TAG_BYTES) {
            throw CorruptSessionBlobException("bad iv/ciphertext length")
        }
        val iv = blob.copyOfRange(MAGIC.length + 1, MAGIC.length + 1 + ivLen)
        val ciphertext = blob.copyOfRange(MAGIC.length + 1 + ivLen, blob.size)
        return try {
            val cipher = Cipher.getInstance(TRANSFORM)
            // The auth tag is verified here; a single flipped bit anywhere
            // makes doFinal throw, so a tampered blob can never be returned.
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
            cipher.doFinal(ciphertext)
        } catch (e: Exception) {
            // A wrong key fails the same way as a tampered blob, and the two cannot be told apart
            // here.
            throw CorruptSessionBlobException("authenticated decryption failed", e)
        }
    }
}
