/*
 * Signs users in by password, registration, Google or Telegram through DragonApi, keeps the
 * returned token in TokenStorage and publishes the login status as a StateFlow. Each path that
 * issues a token runs in the same order: call the API, reject a missing token, save the token, set
 * the state to true, then call me() so the caller gets the dashboard snapshot as the login result.
 * Telegram's code flow is split into three steps: request a code, check its status, then finalize
 * with a token. Exceptions become Result failures instead of being thrown, and logout always
 * reports success.
 */
package ru.zalsarel.dragonvpn.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import ru.zalsarel.dragonvpn.core.network.DragonApi
import ru.zalsarel.dragonvpn.core.network.TelegramLoginStatusResponse
import ru.zalsarel.dragonvpn.core.storage.TokenStorage
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot
import ru.zalsarel.dragonvpn.domain.repositories.AuthRepository
import ru.zalsarel.dragonvpn.domain.repositories.TelegramLoginSession

class AuthRepositoryImpl(
    private val api: DragonApi,
    private val tokenStorage: TokenStorage
) : AuthRepository {

    /**
     * Starts from storage, so a saved session counts as logged in at startup, before any network
     * call.
     */
    private val _authState = MutableStateFlow(tokenStorage.isLoggedIn())
    override val authState: StateFlow<Boolean> = _authState

    override suspend fun login(login: String, password: String): Result<DashboardSnapshot> {
        return try {
            val response = api.login(login, password)
            // This early return inside try gives a failure without saving anything or changing the
            // state.
            val token = response.token ?: return Result.failure(Exception("No token"))
            tokenStorage.saveTokens(token)
            _authState.value = true
            // Login returns whatever me() returns; if that call fails, the saved token and the
            // true state stay in place.
            me()
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun register(email: String?, login: String, password: String): Result<DashboardSnapshot> {
        return try {
            val response = api.register(email, login, password)
            val token = response.token ?: return Result.failure(Exception("No token"))
            tokenStorage.saveTokens(token)
            _authState.value = true
            me()
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun loginGoogle(credential: String): Result<DashboardSnapshot> {
        return try {
            val response = api.loginGoogle(credential)
            val token = response.token ?: return Result.failure(Exception("No token from Google"))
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
        state: String
    ): Result<DashboardSnapshot> {
        // An ID token obtained directly can be passed through the code parameter with this prefix
        if (code.startsWith("direct-google-id-token:")) {
            return loginGoogle(code.removePrefix("direct-google-id-token:"))
        }
        return try {
            val response = api.loginGoogleCode(code, redirectUri, codeVerifier, state)
            val token = response.token ?: return Result.failure(Exception("No token from Google"))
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
            val response = api.loginTelegram(id, firstName, lastName, username, photoUrl, authDate, hash)
            val token = response.token ?: return Result.failure(Exception("No token from Telegram"))
            tokenStorage.saveTokens(token)
            _authState.value = true
            me()
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun requestTelegramLoginCode(ttlSeconds: Int): Result<TelegramLoginSession> {
        return try {
            val response = api.requestTelegramLoginCode(ttlSeconds)
            // If the server leaves deepLink null, a bot start link is built from the returned
            // code, so the session always carries a link.
            Result.success(
                TelegramLoginSession(
                    code = response.code,
                    deepLink = response.deepLink ?: "https://t.me/example_bot?start=mobile_${response.code}",
                    expiresAt = response.expiresAt
                )
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun checkTelegramLoginStatus(code: String): Result<TelegramLoginStatusResponse> {
        return try {
            // The status response is passed back unchanged; the caller decides when to stop
            // checking and which token to finalize with.
            Result.success(api.checkTelegramLoginStatus(code))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun finalizeTelegramLogin(token: String): Result<DashboardSnapshot> {
        return try {
            // There is no server exchange here: the given token is stored unchanged and then
            // checked only by the me() call.
            tokenStorage.saveTokens(token)
            _authState.value = true
            me()
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun logout(): Result<Unit> {
        return try {
            // The clearing steps follow the API call here and are repeated in catch, so local
            // state ends logged out whether or not the call throws.
            api.logout()
            tokenStorage.clearTokens()
            _authState.value = false
            Result.success(Unit)
        } catch (e: Exception) {
            // The local session is cleared even when the server call fails
            tokenStorage.clearTokens()
            _authState.value = false
            Result.success(Unit)
        }
    }

    override suspend fun me(): Result<DashboardSnapshot> {
        return try {
            val response = api.me()
            // A successful profile fetch also sets the state to true, which confirms a session
            // restored from storage; a failure leaves the state unchanged.
            _authState.value = true
            Result.success(response.toDomain())
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
