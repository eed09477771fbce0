package ru.zalsarel.dragonvpn.desktop

import androidx.compose.runtime.MutableState
import ru.zalsarel.dragonvpn.data.AuthRepositoryImpl
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot

private suspend fun loadDashboard(
    authRepository: AuthRepositoryImpl,
    dashboard: MutableState<DashboardSnapshot?>,
): Result<DashboardSnapshot> {
    // The state is replaced only on success; on failure the previous snapshot remains shown.
    return authRepository.me().onSuccess { dashboard.value = it }
}
