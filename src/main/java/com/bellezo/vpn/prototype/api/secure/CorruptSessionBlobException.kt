package com.bellezo.vpn.prototype.api.secure

/**
 * The stored session cannot be trusted: it is absent a valid header, or the
 * authenticated-decryption tag did not verify.
 *
 * GCM's tag makes tampering evident by construction; this is the exception a
 * caller sees when the tag fails, so [AeadFileStorage] can drop the blob and
 * report "no session" instead of resuming against a forged token.
 */
class CorruptSessionBlobException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
