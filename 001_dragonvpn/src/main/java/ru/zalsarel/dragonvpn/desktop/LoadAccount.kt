/*
 * Runs the startup account load: it repairs a stale loopback system proxy off the caller's thread,
 * starts restoring the VPN agent state in the background, then picks the auth or home screen from
 * the stored login and the account fetch. Results reach the UI only through the passed Compose
 * states: dashboard, current screen and refresh error.
 */
package ru.zalsarel.dragonvpn.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.zalsarel.dragonvpn.core.storage.TokenStorage
import ru.zalsarel.dragonvpn.core.vpn.VpnService
import ru.zalsarel.dragonvpn.data.AuthRepositoryImpl
import ru.zalsarel.dragonvpn.data.UserRepositoryImpl
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot

internal suspend fun loadAccount(
    scope: CoroutineScope,
    tokenStorage: TokenStorage,
    authRepository: AuthRepositoryImpl,
    vpnService: VpnService,
    userRepository: UserRepositoryImpl,
    dashboard: MutableState<DashboardSnapshot?>,
    currentScreen: MutableState<Screen>,
    accountRefreshError: MutableState<String?>,
) {
    // This call is awaited, so the login check and account request start only after the proxy
    // repair returns.
    withContext(Dispatchers.IO) {
        restoreDeadLoopbackProxy()
    }
    // This is launched in the caller's scope and not awaited, so the account request never waits
    // on agent restoration.
    scope.launch { vpnService.restoreAgentStateIfAvailable() }
    if (!tokenStorage.isLoggedIn()) {
        currentScreen.value = Screen.Auth
        return
    }
    authRepository.me().fold(
        onSuccess = {
            dashboard.value = it
            userRepository.seed(it)
            currentScreen.value = Screen.Home
        },
        onFailure = {
            // Still logged in: keep the user on Home and show the error instead of forcing a re-login
            if (tokenStorage.isLoggedIn()) {
                // A failure without a message shows a fixed fallback text.
                accountRefreshError.value =
                    it.message ?: "Не удалось обновить аккаунт. Проверьте сеть и повторите."
                currentScreen.value = Screen.Home
            } else {
                currentScreen.value = Screen.Auth
            }
        },
    )
}
