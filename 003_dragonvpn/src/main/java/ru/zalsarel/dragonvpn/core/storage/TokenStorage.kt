/*
 * Stores one session token on disk in protected form and migrates a plaintext token from an older
 * JSON file in the user's home directory. Saving passes the token through the SecretProtector and
 * writes it inside a JSON envelope to session.json, then removes any legacy file. Reading tries
 * the envelope first and falls back to the legacy file only when that yields nothing; a legacy
 * token is re-saved in protected form, so the read can also write and delete files. The suspend
 * methods do this work on Dispatchers.IO, while isLoggedIn runs the same read-or-migrate path on
 * the calling thread.
 */
package ru.zalsarel.dragonvpn.core.storage

import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TokenStorage(
    private val storageDir: File = defaultStorageDir(),
    private val legacyStorageDir: File = File(System.getProperty("user.home"), ".dragonvpn"),
    private val secretProtector: SecretProtector = WindowsDpapiSecretProtector,
) {
    private val gson = Gson()
    private val tokenFile = File(storageDir, "session.json")
    private val legacyTokenFile = File(legacyStorageDir, "tokens.json")

    init {
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }
    }

    data class TokenEnvelope(
        val protectedSessionToken: String,
        val savedAt: Long = System.currentTimeMillis(),
        val version: Int = 2,
    )

    private data class LegacyTokenData(
        val sessionToken: String,
        val expiresAt: Long? = null,
    )

    suspend fun saveTokens(sessionToken: String) {
        withContext(Dispatchers.IO) {
            saveTokensBlocking(sessionToken)
        }
    }

    suspend fun getSessionToken(): String? {
        return withContext(Dispatchers.IO) {
            readOrMigrateToken()
        }
    }

    suspend fun clearTokens() {
        withContext(Dispatchers.IO) {
            if (tokenFile.exists()) {
                tokenFile.delete()
            }
            if (legacyTokenFile.exists()) {
                // Blank the plaintext legacy file before deleting it.
                runCatching { legacyTokenFile.writeText("") }
                legacyTokenFile.delete()
            }
        }
    }

    fun isLoggedIn(): Boolean {
        return runCatching {
            readOrMigrateToken() != null
        }.getOrDefault(false)
    }

    private fun saveTokensBlocking(sessionToken: String) {
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }

        // If protecting the token fails, this throws before anything is written, so the old
        // session.json and the legacy file stay as they were.
        val protectedToken = secretProtector.protect(sessionToken).getOrElse { error ->
            throw IllegalStateException("Не удалось защитить токен сессии Windows DPAPI.", error)
        }
        tokenFile.writeText(
            gson.toJson(
                TokenEnvelope(
                    protectedSessionToken = protectedToken,
                ),
            ),
        )

        // The legacy file is removed only after the protected copy is written, so a failure above
        // leaves it in place for the next migration.
        if (legacyTokenFile.exists()) {
            // Blank the plaintext legacy file before deleting it.
            runCatching { legacyTokenFile.writeText("") }
            legacyTokenFile.delete()
        }
    }

    private fun readOrMigrateToken(): String? {
        // A usable protected token always wins over the legacy file.
        readProtectedToken()?.let { return it }

        val legacyToken = readLegacyToken() ?: return null
        // If this save throws, getSessionToken propagates the exception, while isLoggedIn turns it
        // into false.
        saveTokensBlocking(legacyToken)
        return legacyToken
    }

    private fun readProtectedToken(): String? {
        return runCatching {
            if (!tokenFile.exists()) return null

            val json = tokenFile.readText()
            if (json.isBlank()) return null

            val envelope = gson.fromJson(json, TokenEnvelope::class.java) ?: return null
            // A blank token at either stage gives null, and a failed unprotect is rethrown by
            // getOrThrow and caught by runCatching, so an unreadable session.json falls through to
            // the legacy file.
            envelope.protectedSessionToken
                .takeIf { it.isNotBlank() }
                ?.let(secretProtector::unprotect)
                ?.getOrThrow()
                ?.takeIf { it.isNotBlank() }
        }.getOrNull()
    }

    private fun readLegacyToken(): String? {
        return runCatching {
            if (!legacyTokenFile.exists()) return null

            val json = legacyTokenFile.readText()
            if (json.isBlank()) return null

            gson.fromJson(json, LegacyTokenData::class.java)
                ?.sessionToken
                ?.takeIf { it.isNotBlank() }
        }.getOrNull()
    }

    companion object {
        private fun defaultStorageDir(): File {
            val localAppData = System.getenv("LOCALAPPDATA")
            // A missing or blank LOCALAPPDATA falls back to AppData\Local under user.home, which
            // keeps the same DraconVPN\secure subpath.
            return if (localAppData.isNullOrBlank()) {
                File(System.getProperty("user.home"), "AppData\\Local\\DraconVPN\\secure")
            } else {
                File(localAppData, "DraconVPN\\secure")
            }
        }
    }
}
