package ru.zalsarel.dragonvpn.core.storage

import java.util.Base64

/**
 * Non-secure secret codec.
 *
 * Only Base64-encodes the value; it provides no real protection.
 */
object PlainTextSecretProtector : SecretProtector {
    override fun protect(plainText: String): Result<String> =
        runCatching {
            // Both directions use UTF-8, so any string comes back unchanged.
            Base64.getEncoder().encodeToString(plainText.toByteArray(Charsets.UTF_8))
        }

    /**
     * Malformed Base64 gives a failed Result instead of a thrown exception.
     */
    override fun unprotect(protectedText: String): Result<String> =
        runCatching {
            String(Base64.getDecoder().decode(protectedText), Charsets.UTF_8)
        }
}
