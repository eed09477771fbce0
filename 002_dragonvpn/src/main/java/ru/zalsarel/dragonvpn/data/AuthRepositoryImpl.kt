/*
 * Authenticates against the DragonApi backend and keeps a shared logged-in flag that callers
 * observe as authState. Each sign-in path (password, key, registration, Google ID token or
 * authorization code, Telegram data, Telegram code flow) sends credentials to the API, stores the
 * returned token in TokenStorage, sets the flag to true, then calls me() to load the dashboard.
 * Errors are returned as Result.failure instead of being thrown. The Telegram code flow is split
 * into requesting a code, checking its status and finalizing with a token. logout clears stored
 * tokens whatever the server replies.
 */
package ru.zalsarel.dragonvpn.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import ru.zalsarel.dragonvpn.core.network.DragonApi
import ru.zalsarel.dragonvpn.core.storage.TokenStorage
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot
import ru.zalsarel.dragonvpn.domain.repositories.AuthRepository
import ru.zalsarel.dragonvpn.domain.repositories.TelegramLoginSession
import ru.zalsarel.dragonvpn.core.network.TelegramLoginStatusResponse

class AuthRepositoryImpl(
    private val api: DragonApi,
    private val tokenStorage: TokenStorage
) : AuthRepository {

    /**
     * Seeded once from storage when the repository is built, so a saved session reads as logged in
     * before any network call; later changes come only from the methods below.
     */
    private val _authState = MutableStateFlow(tokenStorage.isLoggedIn())
    override val authState: StateFlow<Boolean> = _authState

    override suspend fun login(login: String, password: String): Result<DashboardSnapshot> {
        return try {
            val resp = api.login(login, password)
            // A response without a token ends the call before anything is stored, so the flag
            // keeps its old value.
            val token = resp.token ?: return Result.failure(Exception("No token"))
            tokenStorage.saveTokens(token)
            _authState.value = true
            // The flag is already true when me() runs, so if me() fails the caller gets a failure
            // while the token stays stored and authState stays true.
            me()
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun loginWithKey(key: String): Result<DashboardSnapshot> {
        return try {
            val resp = api.loginWithKey(key)
            val token = resp.token ?: return Result.failure(Exception("No token"))
            tokenStorage.saveTokens(token)
            _authState.value = true
            me()
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun register(email: String?, login: String, password: String): Result<DashboardSnapshot> {
        return try {
            val resp = api.register(email = email, login = login, password = password)
            val token = resp.token ?: return Result.failure(Exception("No token"))
            tokenStorage.saveTokens(token)
            _authState.value = true
            me()
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun loginGoogle(credential: String): Result<DashboardSnapshot> {
        return try {
            val resp = api.loginGoogle(credential)
            val token = resp.token ?: return Result.failure(Exception("No token from Google"))
            tokenStorage.saveTokens(token)
            _authState.value = true
            me()
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun loginGoogleCode(
        code: String,
        redirectUri: String,
        codeVerifier: String,
        state: String,
    ): Result<DashboardSnapshot> {
        // A code with this prefix carries a Google ID token that is sent directly.
        if (code.startsWith("direct-google-id-token:")) {
            return loginGoogle(code.removePrefix("direct-google-id-token:"))
        }

        return try {
            val resp = api.loginGoogleCode(
                code = code,
                redirectUri = redirectUri,
                codeVerifier = codeVerifier,
                state = state,
            )
            val token = resp.token ?: return Result.failure(Exception("No token from Google"))
            tokenStorage.saveTokens(token)
            _authState.value = true
            me()
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun loginTelegram(
        id: Long,
        firstName: String?,
        lastName: String?,
        username: String?,
        photoUrl: String?,
        authDate: Int,
        hash: String
    ): Result<DashboardSnapshot> {
        return try {
            val resp = api.loginTelegram(id, firstName, lastName, username, photoUrl, authDate, hash)
            val token = resp.token ?: return Result.failure(Exception("No token from Telegram"))
            tokenStorage.saveTokens(token)
            _authState.value = true
            me()
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun requestTelegramLoginCode(ttlSeconds: Int): Result<TelegramLoginSession> {
        return try {
            val resp = api.requestTelegramLoginCode(ttlSeconds)
            // The server's link wins when present; otherwise one is built from the returned code,
            // so code "42" gives a link ending in "mobile_42".
            val deepLink = resp.deepLink
                ?: "https://t.me/example_login_bot?start=mobile_${resp.code}"
            Result.success(
                TelegramLoginSession(
                    code = resp.code,
                    deepLink = deepLink,
                    expiresAt = resp.expiresAt,
                )
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun checkTelegramLoginStatus(code: String): Result<TelegramLoginStatusResponse> {
        return try {
            // Returns the raw network response without mapping it to a domain model or touching
            // the stored token.
            Result.success(api.checkTelegramLoginStatus(code))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Makes no API call of its own; the token is stored as given and only the later me() call
     * reaches the server.
     */
    override suspend fun finalizeTelegramLogin(token: String): Result<DashboardSnapshot> {
        return try {
            tokenStorage.saveTokens(token)
            _authState.value = true
            me()
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun logout(): Result<Unit> {
        // Tokens are cleared on both branches, so a failed or unreachable logout request still
        // signs the user out locally.
        try {
            api.logout()
            tokenStorage.clearTokens()
        } catch (_: Exception) {
            tokenStorage.clearTokens()
        }
        _authState.value = false
        // Always reports success, even when the server call threw.
        return Result.success(Unit)
    }

    override suspend fun me(): Result<DashboardSnapshot> {
        return try {
            val resp = api.me()
            // A successful profile fetch also marks the session as logged in, which keeps the flag
            // true after a restart with a saved token.
            _authState.value = true
            Result.success(resp.toDomain())
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
