/*
 * Bundles the coroutine scope, both repositories and the two state holders into an object callable
 * as a plain () -> Unit, so dashboard loading can be handed out as a callback.
 */
package ru.zalsarel.dragonvpn.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.zalsarel.dragonvpn.data.AuthRepositoryImpl
import ru.zalsarel.dragonvpn.data.UserRepositoryImpl
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot

internal class LoadDashboardAction(
    private val scope: CoroutineScope,
    private val authRepository: AuthRepositoryImpl,
    private val userRepository: UserRepositoryImpl,
    private val dashboard: MutableState<DashboardSnapshot?>,
    private val accountRefreshError: MutableState<String?>,
) : () -> Unit {
    /**
     * Every call starts loadDashboard again with the same captured scope and states, passing
     * accountRefreshError as its error state.
     */
    override fun invoke() {
        loadDashboard(
            scope = scope,
            authRepository = authRepository,
            userRepository = userRepository,
            dashboardState = dashboard,
            errorState = accountRefreshError,
        )
    }
}
