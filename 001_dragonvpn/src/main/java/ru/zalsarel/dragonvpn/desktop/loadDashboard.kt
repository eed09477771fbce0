/*
 * Fetches the account snapshot with authRepository.me inside a coroutine, stores it in Compose
 * state, seeds the user repository with it, and then clears or sets the error message.
 */
package ru.zalsarel.dragonvpn.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.zalsarel.dragonvpn.data.AuthRepositoryImpl
import ru.zalsarel.dragonvpn.data.UserRepositoryImpl
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot

private suspend fun loadDashboard(
    authRepository: AuthRepositoryImpl,
    dashboard: MutableState<DashboardSnapshot?>,
): Result<DashboardSnapshot> {
    // onSuccess stores the snapshot in state and passes the same Result through.
    return authRepository.me().onSuccess { dashboard.value = it }
}

internal fun loadDashboard(
    scope: CoroutineScope,
    authRepository: AuthRepositoryImpl,
    userRepository: UserRepositoryImpl,
    dashboardState: MutableState<DashboardSnapshot?>,
    errorState: MutableState<String?>,
) {
    // The caller returns at once, and the states change later, when the coroutine finishes.
    scope.launch {
        loadDashboard(authRepository, dashboardState)
            .onSuccess {
                userRepository.seed(it)
                errorState.value = null
            }
            .onFailure { errorState.value = it.message ?: "Не удалось обновить аккаунт. Проверьте сеть и повторите." }
    }
}
