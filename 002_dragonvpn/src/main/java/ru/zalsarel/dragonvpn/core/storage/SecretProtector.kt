package ru.zalsarel.dragonvpn.core.storage

/**
 * Local secret protection boundary for desktop persistence.
 *
 * Keeps the protection strategy behind this interface so implementations can be swapped
 * without rewriting persistence.
 */
interface SecretProtector {
    /**
     * Implementations report failure through the Result rather than by throwing.
     */
    fun protect(plainText: String): Result<String>

    fun unprotect(protectedText: String): Result<String>
}
