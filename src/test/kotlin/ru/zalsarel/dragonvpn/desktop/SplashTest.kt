/*
 * Runs loadAccount with DesktopServices built on the test's own runBlocking scope.
 * StandIns.backendUrl and agentPipe are read first; their values are not used. With no stored
 * token, the screen must move from Splash to Auth. With a freshly registered token it must reach
 * Home, with the dashboard filled and no error. The VPN service is shut down at the end.
 */
package ru.zalsarel.dragonvpn.desktop

import androidx.compose.runtime.mutableStateOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import ru.zalsarel.dragonvpn.StandIns
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot

/** The splash's account load with the shell's own services, on the stand-ins. */
class SplashTest {
    @Test
    fun routesToAuthWithoutATokenAndHomeWithOne() = runBlocking {
        StandIns.backendUrl
        StandIns.agentPipe
        val services = DesktopServices(this)
        val screen = mutableStateOf<Screen>(Screen.Splash)
        val dashboard = mutableStateOf<DashboardSnapshot?>(null)
        val error = mutableStateOf<String?>(null)
        suspend fun load() = loadAccount(
            this, services.tokenStorage, services.authRepository, services.vpnService,
            services.userRepository, dashboard, screen, error,
        )

        services.tokenStorage.clearTokens()
        load()
        assertEquals(Screen.Auth, screen.value)

        // The nanoTime suffix keeps the login unique, and the dashboard's displayName is expected
        // to equal it.
        val login = "splash-${System.nanoTime()}"
        services.tokenStorage.saveTokens(checkNotNull(services.api.register(null, login, "password-1").token))
        load()
        assertEquals(Screen.Home, screen.value)
        assertEquals(login, dashboard.value?.user?.displayName)
        assertNull(error.value)
        services.vpnService.shutdown()
    }
}
