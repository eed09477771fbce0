/*
 * Persists one session token to disk, encrypted through a SecretProtector (Windows DPAPI by
 * default) and wrapped in a Gson-serialized envelope. The suspending methods move file work to
 * Dispatchers.IO, while isLoggedIn runs the same read on the caller's thread. Reads try the
 * protected file first and fall back to a plaintext legacy file, and a token found there is
 * re-saved in protected form. Parse, read and decrypt failures yield null, but a failed protect
 * throws, including during migration inside getSessionToken.
 */
package ru.zalsarel.dragonvpn.core.storage

import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TokenStorage(
    private val storageDir: File = defaultStorageDir(),
    private val legacyStorageDir: File = File(System.getProperty("user.home"), ".dragonvpn"),
    private val secretProtector: SecretProtector = WindowsDpapiSecretProtector
) {
    private val gson = Gson()
    private val tokenFile = File(storageDir, "session.json")
    private val legacyTokenFile = File(legacyStorageDir, "tokens.json")

    /**
     * The mkdirs result is ignored, so a directory that cannot be created only shows up as a
     * failure on the first write.
     */
    init {
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }
    }

    suspend fun saveTokens(sessionToken: String) = withContext(Dispatchers.IO) {
        saveTokensBlocking(sessionToken)
    }

    suspend fun getSessionToken(): String? = withContext(Dispatchers.IO) {
        readOrMigrateToken()
    }

    suspend fun clearTokens() = withContext(Dispatchers.IO) {
        // Delete results are ignored, so a file that cannot be deleted stays on disk without an
        // error.
        if (tokenFile.exists()) tokenFile.delete()
        if (legacyTokenFile.exists()) {
            runCatching { legacyTokenFile.writeText("") }
            legacyTokenFile.delete()
        }
        Unit
    }

    /**
     * This blocks, and it may migrate and write files as a side effect; any exception, including a
     * failed migration save, becomes false.
     */
    fun isLoggedIn(): Boolean = runCatching { readOrMigrateToken() != null }.getOrDefault(false)

    private fun saveTokensBlocking(sessionToken: String) {
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }

        val protectedToken = secretProtector.protect(sessionToken)
            .getOrElse { throw IllegalStateException("Не удалось защитить токен сессии Windows DPAPI.", it) }
        tokenFile.writeText(gson.toJson(TokenEnvelope(protectedSessionToken = protectedToken)))
        if (legacyTokenFile.exists()) {
            // Blank the plaintext legacy file first so the token doesn't survive a failed delete.
            runCatching { legacyTokenFile.writeText("") }
            legacyTokenFile.delete()
        }
    }

    // Prefers the protected token; otherwise moves a plaintext legacy token into protected storage.
    private fun readOrMigrateToken(): String? {
        return readProtectedToken() ?: readLegacyToken()?.also { saveTokensBlocking(it) }
    }

    private fun readProtectedToken(): String? = runCatching {
        // These returns leave readProtectedToken itself because runCatching is inline; thrown
        // errors from reading, JSON or unprotect become null through getOrNull.
        if (!tokenFile.exists()) return null
        val raw = tokenFile.readText()
        if (raw.isBlank()) return null
        val envelope = gson.fromJson(raw, TokenEnvelope::class.java) ?: return null
        // Gson can leave this non-null Kotlin field null when the JSON lacks it; the resulting
        // exception is caught and the read yields null.
        val protectedToken = envelope.protectedSessionToken.takeIf { it.isNotBlank() } ?: return null
        secretProtector.unprotect(protectedToken).getOrThrow().takeIf { it.isNotBlank() }
    }.getOrNull()

    private fun readLegacyToken(): String? = runCatching {
        if (!legacyTokenFile.exists()) return null
        val raw = legacyTokenFile.readText()
        if (raw.isBlank()) return null
        val data = gson.fromJson(raw, LegacyTokenData::class.java) ?: return null
        data.sessionToken.takeIf { it.isNotBlank() }
    }.getOrNull()

    /**
     * Gson writes savedAt and version with the values filled in when the envelope is constructed
     * at save time.
     */
    data class TokenEnvelope(
        val protectedSessionToken: String,
        val savedAt: Long = System.currentTimeMillis(),
        val version: Int = 2
    )

    private data class LegacyTokenData(
        val sessionToken: String,
        val expiresAt: Long? = null
    )

    companion object {
        private fun defaultStorageDir(): File {
            val localAppData = System.getenv("LOCALAPPDATA")
            return if (!localAppData.isNullOrBlank()) {
                File(localAppData, "DraconVPN\\secure")
            } else {
                // Used when LOCALAPPDATA is unset or blank; the backslash separators assume
                // Windows path syntax.
                File(System.getProperty("user.home"), "AppData\\Local\\DraconVPN\\secure")
            }
        }
    }
}
