/*
 * Pins down the update rules that need no network: which manifest JSON strings
 * UpdateManifest.parse accepts, how decide compares the manifest's versionCode with the installed
 * one, and that ApkDigest gives the same lowercase SHA-256 hex whether it hashes a file at once or
 * chunk by chunk. Each rejected manifest differs from the accepted default in one field or in its
 * outer shape.
 */
package com.bellezo.vpn.prototype.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class UpdateRulesTest {
    private val sha = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad" // SHA-256 of "abc"

    /**
     * versionCode is inserted unquoted, so a value like 13abc reaches the parser as raw JSON text;
     * extra is spliced in before the closing brace to add fields such as notes.
     */
    private fun manifest(code: String = "7", url: String = "https://feed.test/app.apk", digest: String = sha, extra: String = "") =
        "{\"versionCode\": $code, \"versionName\": \"0.7\", \"url\": \"$url\", \"sha256\": \"$digest\"$extra}"

    @Test
    fun manifestParseRules() {
        // With no notes field in the JSON, notes parses to an empty string.
        assertEquals(UpdateManifest.Manifest(7, "0.7", "https://feed.test/app.apk", sha, ""), UpdateManifest.parse(manifest()))
        // parse lowercases the digest.
        assertEquals(sha, UpdateManifest.parse(manifest(digest = sha.uppercase()))!!.sha256)
        assertEquals("a \"b\"", UpdateManifest.parse(manifest(extra = ", \"notes\": \"a \\\"b\\\"\""))!!.notes)
        // Each of these must give null: a code of 0, -3, 13abc or 1234567890, a plain http url, a
        // 63-character digest, an array around the object, empty text and null.
        for (bad in listOf(manifest(code = "0"), manifest(code = "-3"), manifest(code = "13abc"), manifest(code = "1234567890"),
            manifest(url = "http://feed.test/app.apk"), manifest(digest = sha.drop(1)), "[" + manifest() + "]", "", null)) {
            assertNull(bad, UpdateManifest.parse(bad))
        }
    }

    @Test
    fun decideComparesVersionCodesStrictly() {
        val m = UpdateManifest.parse(manifest())
        assertEquals(UpdateManifest.Verdict.UPDATE, UpdateManifest.decide(m, 6))
        assertEquals(UpdateManifest.Verdict.UP_TO_DATE, UpdateManifest.decide(m, 7))
        assertEquals(UpdateManifest.Verdict.UP_TO_DATE, UpdateManifest.decide(m, 9))
        // An installed code of 0 gives UNAVAILABLE even though 7 is higher.
        assertEquals(UpdateManifest.Verdict.UNAVAILABLE, UpdateManifest.decide(m, 0))
        assertEquals(UpdateManifest.Verdict.UNAVAILABLE, UpdateManifest.decide(null, 6))
    }

    @Test
    fun digestOfVerifyAndIncrementalAgree() {
        val f = File.createTempFile("apk", ".bin").apply { writeText("abc"); deleteOnExit() }
        assertEquals(sha, ApkDigest.of(f))
        // verify trims the expected digest and ignores its case.
        assertTrue(ApkDigest.verify(f, "  ${sha.uppercase()} \n"))
        assertFalse(ApkDigest.verify(f, sha.replace('b', 'c')))
        assertFalse(ApkDigest.verify(f, sha.drop(2)))
        assertFalse(ApkDigest.verify(File(f.path + ".missing"), sha))
        val big = ByteArray(200_000) { (it * 31).toByte() }
        f.writeBytes(big)
        val md = ApkDigest.newHasher()
        // 200,000 bytes in 7,000-byte pieces makes 28 full chunks and a last one of 4,000, so the
        // incremental hash also covers a short final chunk.
        big.asList().chunked(7_000).forEach { ApkDigest.update(md, it.toByteArray(), it.size) }
        assertEquals(ApkDigest.of(f), ApkDigest.finish(md))
    }
}
