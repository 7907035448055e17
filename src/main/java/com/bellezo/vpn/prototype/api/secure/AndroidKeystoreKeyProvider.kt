package com.bellezo.vpn.prototype.api.secure

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * The real [KeyProvider]: an AES-256-GCM key held by the **Android Keystore**,
 * so the raw key material never enters app memory.
 *
 * The app only ever handles a *key handle*, exposed as an ordinary
 * [javax.crypto.SecretKey] that [javax.crypto.Cipher] can use.
 *
 * **Unrecoverability:** the key is non-exportable and has **no**
 * `setUserAuthenticationRequired`. If the key is lost (for example on
 * reinstall), [javax.crypto.KeyGenerator] mints a *new* key, and the
 * previously stored ciphertext can no longer be decrypted. Such a session
 * simply presents as "no session" (see [AeadFileStorage]) and the user signs
 * in again.
 *
 * Not JVM-unit-testable — `AndroidKeyStore` does not exist on the host JVM.
 */
class AndroidKeystoreKeyProvider(
    private val alias: String = DEFAULT_ALIAS,
) : KeyProvider {

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableEntryException::class,
        CertificateException::class,
    )
    override fun key(): SecretKey {
        // AndroidKeyStore must be loaded, with a null parameter, before its entries can be read.
        val store = KeyStore.getInstance(PROVIDER).apply { load(null) }
        // An entry of another kind under the alias reads as null and leads to generate().
        val existing = store.getEntry(alias, null) as? KeyStore.SecretKeyEntry
        return existing?.secretKey ?: generate()
    }

    /**
     * The spec requires randomized encryption, so the Keystore rejects a caller-chosen IV;
     * AeadEnvelope.seal lets the cipher pick it.
     */
    private fun generate(): SecretKey {
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER)
        // The Keystore keeps the generated key under alias, so later key() calls find it instead
        // of minting another.
        generator.init(buildSpec(alias))
        return generator.generateKey()
    }

    // Split out so the spec's key parameters can be inspected on their own,
    // without the `AndroidKeyStore` generator that consumes it.
    internal fun buildSpec(alias: String): KeyGenParameterSpec =
        KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(KEY_SIZE_BITS)
            .setUserAuthenticationRequired(false)
            .setRandomizedEncryptionRequired(true)
            .build()

    companion object {
        // Changing the alias points at a different key and leaves every existing blob
        // undecryptable.
        const val DEFAULT_ALIAS = "com.bellezo.vpn.session.v1"

        private const val PROVIDER = "AndroidKeyStore"
        private const val KEY_SIZE_BITS = 256

        // Matches the spec's setRandomizedEncryptionRequired(true).
        const val RANDOMIZED_ENCRYPTION = true
    }
}
