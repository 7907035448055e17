package com.bellezo.vpn.prototype.api.secure

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import javax.crypto.SecretKey

/**
 * Supplies the AEAD key used to seal the on-disk session blob
 * ([AeadFileStorage]).
 *
 * Split from [SessionStorage] so that where the key lives can vary
 * independently of the encrypted-blob lifecycle. On a device it comes out of
 * the Android Keystore ([AndroidKeystoreKeyProvider]).
 *
 * The returned key must be stable for a given install so previously written
 * blobs stay decryptable; generating a fresh key per call would orphan them.
 */
interface KeyProvider {
    /**
     * The symmetric key the blob is sealed with. Stable for the install.
     *
     * Called on every seal and every open. If repeated calls return a different key, earlier blobs
     * fail authentication, and AeadFileStorage drops them as corrupt.
     */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableEntryException::class,
        CertificateException::class,
    )
    fun key(): SecretKey
}
