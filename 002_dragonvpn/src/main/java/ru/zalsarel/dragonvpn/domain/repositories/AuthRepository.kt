/*
 * Declares the sign-in contract: each route (password, registration, Google credential or code
 * exchange, Telegram widget data) returns a DashboardSnapshot inside a Result, so failures come
 * back as values. me() returns the same snapshot type. authState exposes the signed-in flag as a
 * StateFlow that observers can collect.
 */
package ru.zalsarel.dragonvpn.domain.repositories

import kotlinx.coroutines.flow.StateFlow
import ru.zalsarel.dragonvpn.core.network.TelegramLoginStatusResponse
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot

interface AuthRepository {
    val authState: StateFlow<Boolean>

    suspend fun login(login: String, password: String): Result<DashboardSnapshot>

    suspend fun register(email: String?, login: String, password: String): Result<DashboardSnapshot>

    suspend fun loginGoogle(credential: String): Result<DashboardSnapshot>

    suspend fun loginGoogleCode(
        code: String,
        redirectUri: String,
        codeVerifier: String,
        state: String,
    ): Result<DashboardSnapshot>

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
     * Telegram bot login runs in steps: request a session (TTL defaults to 180 seconds), check its
     * code's status, then finalize with a token.
     */
    suspend fun requestTelegramLoginCode(ttlSeconds: Int = 180): Result<TelegramLoginSession>

    suspend fun checkTelegramLoginStatus(code: String): Result<TelegramLoginStatusResponse>

    suspend fun finalizeTelegramLogin(token: String): Result<DashboardSnapshot>

    suspend fun logout(): Result<Unit>

    suspend fun me(): Result<DashboardSnapshot>
}
