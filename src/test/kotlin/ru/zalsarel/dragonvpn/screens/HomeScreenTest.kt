/*
 * Drives the Home screen in Compose UI tests against the StandIns backend and Windows agent pipe,
 * and checks the pure gate in HomeConnectionPresentationFactory. Each UI test calls
 * StandIns.signUp first, then fetches the dashboard through AuthRepositoryImpl.me and renders
 * HomeScreen through home. Navigation callbacks append a fixed route name to a list, so a test
 * checks which screens the buttons asked for and in what order.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import ru.zalsarel.dragonvpn.StandIns
import ru.zalsarel.dragonvpn.core.storage.TokenStorage
import ru.zalsarel.dragonvpn.core.vpn.VpnConfigProvider
import ru.zalsarel.dragonvpn.core.vpn.VpnService
import ru.zalsarel.dragonvpn.core.vpn.VpnStatus
import ru.zalsarel.dragonvpn.core.vpn.WindowsAgentClient
import ru.zalsarel.dragonvpn.core.vpn.WindowsNamedPipeTransport
import ru.zalsarel.dragonvpn.data.AuthRepositoryImpl
import ru.zalsarel.dragonvpn.designsystem.LocalDragonMotionEnabled
import ru.zalsarel.dragonvpn.desktop.createDragonApi
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot

/** Home as the shell shows it, against the backend and agent stand-ins. */
@OptIn(ExperimentalTestApi::class)
class HomeScreenTest {
    /**
     * StandIns.backendUrl is read before createDragonApi runs, though the block does not use its
     * value. The api is built once, on first use.
     */
    private val api by lazy { StandIns.backendUrl.let { createDragonApi(TokenStorage()) } }

    /**
     * Blocks so the snapshot exists before setContent. getOrThrow fails the test on a failed me
     * call instead of rendering a null dashboard.
     */
    private fun dashboard(): DashboardSnapshot = runBlocking { AuthRepositoryImpl(api, TokenStorage()).me().getOrThrow() }

    /**
     * Returns a composable lambda, so a test can pass it to setContent as it is or nest it inside
     * a CompositionLocalProvider. The positional empty lists and false fill HomeScreen's remaining
     * parameters.
     */
    private fun home(dashboard: DashboardSnapshot?, service: VpnService, onOpen: (String) -> Unit) = @androidx.compose.runtime.Composable {
        HomeScreen(
            dashboard, service, CoroutineScope(Dispatchers.IO), emptyList(), false, emptyList(),
            onRefresh = {}, onSelectServer = { Result.success(Unit) }, onOpenServers = { onOpen("servers") },
            onOpenPlans = { onOpen("plans") }, onOpenProfile = { onOpen("profile") }, onOpenTunnel = { onOpen("tunnel") },
        )
    }

    @Test
    fun withoutSubscriptionTheMainButtonOpensPlans() = runComposeUiTest {
        StandIns.signUp()
        val opened = mutableListOf<String>()
        setContent(home(dashboard(), VpnService(VpnConfigProvider(api)), opened::add))
        onNodeWithText("Подключите подписку").assertExists()
        // Without a subscription the connect button is absent, not merely disabled.
        onNodeWithText("Подключить").assertDoesNotExist()
        // Index 0 because more than one node can carry this text.
        onAllNodesWithText("Выбрать тариф")[0].performClick()
        onNodeWithText("Настроить туннелирование").performClick()
        onNodeWithText("Открыть полный список серверов").performClick()
        // The list order matches the click order above.
        assertEquals(listOf("plans", "tunnel", "servers"), opened)
    }

    @Test
    fun aPaidAccountConnectsAndDisconnects() = runComposeUiTest {
        StandIns.signUp(paid = true)
        // StandIns.agentPipe is read here, before the service is built with the named-pipe agent
        // client.
        StandIns.agentPipe
        val service = VpnService(VpnConfigProvider(api), agentClient = WindowsAgentClient(WindowsNamedPipeTransport()))
        val content = home(dashboard(), service) {}
        // Motion is switched off for this screen through LocalDragonMotionEnabled.
        setContent { CompositionLocalProvider(LocalDragonMotionEnabled provides false, content) }
        onNodeWithText("Готов к подключению").assertExists()
        // While connected the screen ticks every second: the test moves its clock by hand.
        mainClock.autoAdvance = false
        onNodeWithText("Подключить").performClick()
        // Polls the service's status flow rather than the UI, for up to 30 seconds, while the
        // connect goes through the agent pipe.
        waitUntil(timeoutMillis = 30_000) { service.status.value == VpnStatus.Connected }
        // With autoAdvance off, one frame has to be stepped by hand for the screen to recompose
        // with the Connected status.
        mainClock.advanceTimeByFrame()
        onNodeWithText("VPN подключён").assertExists()
        onNodeWithText("Отключить").performClick()
        waitUntil(timeoutMillis = 30_000) { service.status.value == VpnStatus.Disconnected }
        // The clock runs by itself again once disconnected, so later assertions wait for idle as
        // usual.
        mainClock.autoAdvance = true
        onNodeWithText("Подключить").assertExists()
        assertEquals(null, service.lastError)
    }

    @Test
    fun theGateLooksAtTheTunnelFirstThenTheAccountThenTheSubscription() {
        // Arguments are the status, the account flag and the subscription flag. A live or
        // transitional status decides first (Connecting with both flags false still gives
        // Disconnect), then a false account flag gives OpenProfile, then a false subscription flag
        // gives OpenPlans.
        val action = HomeConnectionPresentationFactory::primaryAction
        assertEquals(HomeConnectionAction.OpenProfile, action(VpnStatus.Disconnected, false, true))
        assertEquals(HomeConnectionAction.OpenPlans, action(VpnStatus.Error, true, false))
        assertEquals(HomeConnectionAction.Connect, action(VpnStatus.Error, true, true))
        assertEquals(HomeConnectionAction.Disconnect, action(VpnStatus.Connecting, false, false))
        // Disconnecting offers no action even with both flags true.
        assertEquals(HomeConnectionAction.None, action(VpnStatus.Disconnecting, true, true))
    }
}
