/*
 * Hashes a file's bytes with SHA-256 into lowercase hex, either in one pass from disk or piecewise
 * through newHasher, update and finish, and compares a file's hash against an expected hex string.
 * Both forms end in toHex, so equal bytes give equal strings.
 */
package com.bellezo.vpn.prototype.core

import java.io.File
import java.security.MessageDigest

/**
 * SHA-256 digest of a file, and a check of that digest against an expected
 * hex value. Pure JVM, no Android deps.
 */
object ApkDigest {

    private const val BUF = 64 * 1024
    private val HEX = "0123456789abcdef".toCharArray()

    /** SHA-256 of [file] as lowercase hex. */
    fun of(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(BUF)
            while (true) {
                val n = input.read(buf)
                // read gives -1 at end of stream, which ends the loop; only the first n bytes of
                // buf are fresh, so only those are fed.
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().toHex()
    }

    /**
     * True iff [file]'s SHA-256 equals [expected] (case-insensitive hex,
     * surrounding whitespace tolerated). Any malformed [expected] or missing
     * file is a mismatch — fail closed.
     */
    fun verify(file: File, expected: String): Boolean {
        val want = expected.trim().lowercase()
        // Exactly 64 hex digits, the 32 bytes of a SHA-256 digest; trimming and lowercasing first
        // lets " ABC…" match.
        if (!want.matches(Regex("^[0-9a-f]{64}$"))) return false
        // Checked first so a missing path or a directory returns false instead of letting
        // inputStream throw.
        if (!file.isFile) return false
        return of(file) == want
    }

    // --- incremental form (for callers whose bytes arrive as a stream) ---

    fun newHasher(): MessageDigest = MessageDigest.getInstance("SHA-256")

    /** Feed [len] bytes of [chunk] into the running digest. */
    fun update(md: MessageDigest, chunk: ByteArray, len: Int) {
        md.update(chunk, 0, len)
    }

    /** Finalize to the same lowercase-hex form as [of]. */
    fun finish(md: MessageDigest): String = md.digest().toHex()

    private fun ByteArray.toHex(): String {
        val out = StringBuilder(size * 2)
        for (b in this) {
            // Masking turns a signed byte such as -1 into 255, giving "ff" instead of a negative
            // index.
            val v = b.toInt() and 0xFF
            out.append(HEX[v ushr 4]).append(HEX[v and 0x0F])
        }
        return out.toString()
    }
}
