package com.bellezo.vpn.prototype.api.secure

import java.io.File
import java.io.IOException
import java.security.GeneralSecurityException

/**
 * A [SessionStorage] that keeps the session blob **encrypted and
 * authenticated** in a private file, with the AEAD key held by a [KeyProvider]
 * (the Android Keystore on a device).
 *
 * It does so by sealing the blob with [AeadEnvelope] on the way to disk and
 * opening it on the way in; every read verifies the GCM tag, so a tampered or
 * garbled file is rejected rather than returned.
 *
 * Writes are atomic — the sealed bytes land in a sibling temp file that is then
 * renamed over the target — so a crash mid-write leaves the previous file
 * intact rather than a truncated one.
 */
class AeadFileStorage(
    private val file: File,
    private val keys: KeyProvider,
) : SessionStorage {

    /**
     * The temp file sits beside the target, so the rename stays within one directory.
     */
    private val temp: File get() = File(file.parentFile, file.name + ".tmp")

    override fun read(): ByteArray? {
        if (!file.exists()) {
            PersistLog.unavailable(PersistLog.READ)
            return null
        }
        return try {
            val blob = file.readBytes()
            // An empty file is treated as corrupt and removed, the same as a failed open.
            if (blob.isEmpty()) {
                PersistLog.failed(PersistLog.READ, CorruptSessionBlobException("empty blob"))
                drop()
                null
            } else {
                val plain = AeadEnvelope.open(blob, keys.key())
                PersistLog.ok(PersistLog.OPEN)
                plain
            }
        } catch (t: Throwable) {
            // A decrypt failure, an IO error, or a key problem all mean the
            // stored session cannot be trusted. Drop it and report it as
            // absent. This also covers the case where the Keystore key was
            // destroyed: the orphaned blob is removed here so the next
            // sign-in starts from a clean slate.
            PersistLog.failed(PersistLog.OPEN, t)
            // Only the target is dropped; a leftover temp file is overwritten by the next write.
            drop()
            null
        }
    }

    override fun write(data: ByteArray) {
        val sealed = try {
            AeadEnvelope.seal(data, keys.key())
        } catch (e: GeneralSecurityException) {
            PersistLog.failed(PersistLog.SEAL, e)
            // Seal failures reach callers as IOException, the same type as the disk failures
            // below.
            throw IOException("cannot seal the session blob", e)
        }
        PersistLog.ok(PersistLog.SEAL)

        // exists() is checked again after mkdirs() fails, since the directory may have been
        // created meanwhile; only a directory that is still missing is an error.
        file.parentFile?.let { dir ->
            if (!dir.exists() && !dir.mkdirs() && !dir.exists()) {
                PersistLog.failed(PersistLog.MKDIR, IOException("cannot create ${dir.path}"))
                throw IOException("cannot create ${dir.path}")
            }
        }
        val tmp = temp
        try {
            tmp.writeBytes(sealed)
        } catch (e: IOException) {
            PersistLog.failed(PersistLog.WRITE_TMP, e)
            throw e
        }
        PersistLog.ok(PersistLog.WRITE_TMP)
        // Replace the blob in a single rename so a crash mid-write cannot leave
        // a truncated file behind.
        if (!tmp.renameTo(file)) {
            // If the rename is refused, the old file is deleted and the rename retried once; a
            // second failure also removes the temp file.
            file.delete()
            if (!tmp.renameTo(file)) {
                tmp.delete()
                val e = IOException("cannot atomically replace ${file.name}")
                PersistLog.failed(PersistLog.RENAME, e)
                throw e
            }
        }
        PersistLog.ok(PersistLog.RENAME)
    }

    override fun delete() {
        // Each delete runs on its own, so a failure on one still attempts the other.
        runCatching { file.delete() }
        runCatching { temp.delete() }
        PersistLog.ok(PersistLog.DELETE)
    }

    private fun drop() {
        runCatching { file.delete() }
        PersistLog.ok(PersistLog.DROP)
    }
}
