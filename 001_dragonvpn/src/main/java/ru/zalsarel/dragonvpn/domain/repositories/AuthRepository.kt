/*
 * Declares the authentication contract: every operation suspends and returns a Result, and each
 * login variant and me() yield a DashboardSnapshot on success. authState exposes a
 * StateFlow<Boolean> that always holds a current value. Two methods have default bodies, so
 * implementations may leave them out.
 */
package ru.zalsarel.dragonvpn.domain.repositories

import kotlinx.coroutines.flow.StateFlow
import ru.zalsarel.dragonvpn.core.network.TelegramLoginStatusResponse
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot

interface AuthRepository {
    val authState: StateFlow<Boolean>
    suspend fun login(login: String, password: String): Result<DashboardSnapshot>
    /**
     * The default body returns a failed Result carrying UnsupportedOperationException rather than
     * throwing. requestPasswordReset follows the same pattern.
     */
    suspend fun loginWithKey(key: String): Result<DashboardSnapshot> =
        Result.failure(UnsupportedOperationException("key_login_not_implemented"))
    suspend fun register(email: String?, login: String, password: String): Result<DashboardSnapshot>
    suspend fun loginGoogle(credential: String): Result<DashboardSnapshot>
    suspend fun loginGoogleCode(code: String, redirectUri: String, codeVerifier: String, state: String): Result<DashboardSnapshot>
    suspend fun loginTelegram(
        id: Long,
        firstName: String?,
        lastName: String?,
        username: String?,
        photoUrl: String?,
        authDate: Int,
        hash: String,
    ): Result<DashboardSnapshot>
    /**
     * Overrides inherit the 180-second default and cannot declare a different one.
     */
    suspend fun requestTelegramLoginCode(ttlSeconds: Int = 180): Result<TelegramLoginSession>
    suspend fun checkTelegramLoginStatus(code: String): Result<TelegramLoginStatusResponse>
    suspend fun finalizeTelegramLogin(token: String): Result<DashboardSnapshot>
    suspend fun logout(): Result<Unit>
    suspend fun me(): Result<DashboardSnapshot>
    suspend fun requestPasswordReset(email: String): Result<Unit> =
        Result.failure(UnsupportedOperationException("password_reset_not_implemented"))
}
