/*
 * Declares the authentication contract: a StateFlow<Boolean> exposing auth state, plus suspend
 * calls that sign in by login and password, registration, Google credential or authorization code,
 * or Telegram data, with every sign-in returning a Result that wraps a DashboardSnapshot.
 */
package ru.zalsarel.dragonvpn.domain.repositories

import kotlinx.coroutines.flow.StateFlow
import ru.zalsarel.dragonvpn.core.network.TelegramLoginStatusResponse
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot

interface AuthRepository {
    fun getAuthState(): StateFlow<Boolean>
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
     * Telegram code sign-in is split across three calls: this one takes a lifetime in seconds that
     * defaults to 180, checkTelegramLoginStatus takes a code, and finalizeTelegramLogin takes a
     * token.
     */
    suspend fun requestTelegramLoginCode(ttlSeconds: Int = 180): Result<TelegramLoginSession>
    suspend fun checkTelegramLoginStatus(code: String): Result<TelegramLoginStatusResponse>
    suspend fun finalizeTelegramLogin(token: String): Result<DashboardSnapshot>
    suspend fun me(): Result<DashboardSnapshot>
    suspend fun logout(): Result<Unit>
}
