/*
 * Drives server selection the way the shell wires it. Shell signs up a new account and builds the
 * API, the repositories, the recent-servers storage and the states. It also builds a
 * ServerSelectionCoordinator whose VPN status is read through vpnServiceRef, so a tunnel is
 * involved only once a VpnService is placed there. select runs selectServerAndRefresh over these
 * pieces, and selectedOnBackend re-reads the account to see what the server saved. The tests cover
 * a tap in ServersScreen, a refused id, a switch while connected over the Windows agent pipe, and
 * favourites persisted by FavoriteServersStorage.
 */
package ru.zalsarel.dragonvpn.desktop

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import kotlin.jvm.internal.Ref
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import ru.zalsarel.dragonvpn.StandIns
import ru.zalsarel.dragonvpn.core.servers.ServerCardPresentation
import ru.zalsarel.dragonvpn.core.storage.FavoriteServersStorage
import ru.zalsarel.dragonvpn.core.storage.RecentServersStorage
import ru.zalsarel.dragonvpn.core.storage.TokenStorage
import ru.zalsarel.dragonvpn.core.vpn.VpnConfigProvider
import ru.zalsarel.dragonvpn.core.vpn.VpnService
import ru.zalsarel.dragonvpn.core.vpn.VpnStatus
import ru.zalsarel.dragonvpn.core.vpn.WindowsAgentClient
import ru.zalsarel.dragonvpn.core.vpn.WindowsNamedPipeTransport
import ru.zalsarel.dragonvpn.data.AuthRepositoryImpl
import ru.zalsarel.dragonvpn.data.ServersRepositoryImpl
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot
import ru.zalsarel.dragonvpn.screens.ServersScreen

/** Selection and favourites wired as the app shell wires them, against the stand-ins. */
@OptIn(ExperimentalTestApi::class)
class ServerSelectionTest {
    /**
     * Property initialisers run after this init block in declaration order, so the sign-up happens
     * before the client and repositories are built, and the server list is that of the new
     * account.
     */
    private class Shell(paid: Boolean = false) {
        init { StandIns.signUp(paid) }
        val api = createDragonApi(TokenStorage())
        val authRepository = AuthRepositoryImpl(api, TokenStorage())
        /**
         * runBlocking blocks the constructor until servers and the dashboard are loaded, and
         * getOrThrow turns a load failure into a test failure at construction.
         */
        val serversRepository = ServersRepositoryImpl(api).apply { runBlocking { refreshServers().getOrThrow() } }
        val recentServersStorage = RecentServersStorage()
        val recentServerIds = mutableStateOf(recentServersStorage.load())
        val dashboard = mutableStateOf<DashboardSnapshot?>(runBlocking { authRepository.me().getOrThrow() })
        /**
         * The Ref gives the status lambda and SwitchServerAction one shared holder. While it is
         * empty, the status reads as Disconnected.
         */
        val vpnServiceRef = Ref.ObjectRef<VpnService?>()
        val vpnStatus = mutableStateOf(VpnStatus.Disconnected)
        val coordinator = ServerSelectionCoordinator(
            currentVpnStatus = { vpnServiceRef.element?.status?.value ?: VpnStatus.Disconnected },
            selectServer = SelectServerAction(serversRepository)::invoke,
            switchVpn = SwitchServerAction(vpnServiceRef)::invoke,
        )

        /**
         * Every piece is passed so that, after the coordinator, the helper can update the recent
         * ids, the dashboard and the VPN status the shell shows.
         */
        suspend fun select(serverId: Long) = selectServerAndRefresh(
            serverId, coordinator, serversRepository, recentServersStorage, recentServerIds, dashboard, vpnStatus,
        )

        fun selectedOnBackend() = runBlocking { authRepository.me().getOrThrow().server?.id }
    }

    @Test
    fun aTappedServerIsSavedRecordedAndShownSelected() = runComposeUiTest {
        val shell = Shell()
        // Choosing a server that is not yet selected means a successful tap must visibly change
        // the selection.
        val target = shell.serversRepository.cachedServers.value.first { !it.selected }
        var wentBack = false
        // The screen collects cachedServers so the checkmark follows the repository. onBack only
        // sets wentBack, which the test uses as the sign that the selection flow has finished.
        setContent {
            val servers by shell.serversRepository.cachedServers.collectAsState()
            ServersScreen(
                servers, false, null, CoroutineScope(Dispatchers.IO), emptySet(), shell.recentServerIds.value,
                onToggleFavorite = {}, onRefresh = {}, onSelectServer = shell::select, onBack = { wentBack = true },
            )
        }
        onNodeWithText(ServerCardPresentation.title(target)).performClick()
        waitUntil(timeoutMillis = 10_000) { wentBack }
        // Exactly one card must carry the Выбран description. The same server must also be
        // selected in the repository, on the backend, at the head of the recent list read back by
        // a new storage, and in the dashboard.
        onAllNodesWithContentDescription("Выбран").assertCountEquals(1)
        assertEquals(target.id, shell.serversRepository.cachedServers.value.single { it.selected }.id)
        assertEquals(target.id, shell.selectedOnBackend())
        assertEquals(target.id, RecentServersStorage().load().first())
        assertEquals(target.id, shell.dashboard.value?.server?.id)
    }

    @Test
    fun aRefusedSelectionRecordsNothing() = runBlocking {
        val shell = Shell()
        val recent = shell.recentServerIds.value
        val dashboard = shell.dashboard.value
        // The id 9_999 is expected to be refused. The failure must leave the recent list and the
        // dashboard as they were.
        assertTrue(shell.select(9_999).isFailure)
        assertEquals(recent, RecentServersStorage().load())
        assertEquals(dashboard, shell.dashboard.value)
        // Comparing with true makes a null error fail as well as a blank one.
        assertEquals(shell.serversRepository.error.value?.isNotBlank(), true)
    }

    @Test
    fun selectingWhileConnectedMovesTheTunnel() = runBlocking {
        val shell = Shell(paid = true)
        // Reads StandIns.agentPipe before the pipe transport is created; the value itself is not
        // used.
        StandIns.agentPipe
        val service = VpnService(VpnConfigProvider(shell.api), agentClient = WindowsAgentClient(WindowsNamedPipeTransport()))
        // With the service in the Ref, the coordinator sees the live status, so a selection while
        // connected goes through SwitchServerAction.
        shell.vpnServiceRef.element = service
        assertTrue(service.connect().isSuccess, "connect: ${service.lastError}")
        // The target must be active as well as unselected so that the tunnel has somewhere to
        // move.
        val target = shell.serversRepository.cachedServers.value.first { !it.selected && it.isActive }
        try {
            assertTrue(shell.select(target.id).isSuccess, "switch: ${service.lastError}")
            assertTrue(service.status.value == VpnStatus.Connected, "status ${service.status.value}")
            assertEquals(target.id, shell.selectedOnBackend())
        } finally {
            // Disconnecting in finally keeps a failed assertion from leaving a tunnel up.
            service.disconnect()
        }
    }

    @Test
    fun aStarPinsTheServerAcrossARestart() = runComposeUiTest {
        val shell = Shell()
        // The favourites file persists between runs, so it is emptied first.
        FavoriteServersStorage().save(emptySet())
        val favoriteServerIds = mutableStateOf(FavoriteServersStorage().load())
        // The toggle writes through the storage and updates favoriteServerIds, which the
        // composition reads.
        val toggle = ToggleFavoriteFunction(FavoriteServersStorage(), favoriteServerIds)
        setContent {
            // The positional arguments follow the named call in the first test: favourites, an
            // empty recent list, the toggle, a no-op refresh, a select that always succeeds, and a
            // no-op back.
            ServersScreen(
                shell.serversRepository.cachedServers.value, false, null, CoroutineScope(Dispatchers.IO),
                favoriteServerIds.value, emptyList(), toggle, {}, { Result.success(Unit) }, {},
            )
        }
        // Stars the third card, which needs at least three servers in the list.
        onAllNodesWithContentDescription("Добавить в избранное")[2].performClick()
        onNodeWithContentDescription("Убрать из избранного").assertExists()
        // A new storage reads the file, as the next start does.
        assertEquals(1, FavoriteServersStorage().load().size)
        // The in-memory set and the file must agree after the toggle.
        assertEquals(favoriteServerIds.value, FavoriteServersStorage().load())
        // Under the Избранные filter the count shows one server, and unstarring it there must
        // empty the file.
        onNodeWithText("Избранные").performClick()
        onNodeWithText("1 доступно").assertExists()
        onNodeWithContentDescription("Убрать из избранного").performClick()
        assertEquals(emptySet(), FavoriteServersStorage().load())
    }
}
