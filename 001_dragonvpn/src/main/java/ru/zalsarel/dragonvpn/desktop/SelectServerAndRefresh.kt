/*
 * Handles a server pick. The coordinator selects the server and reconnects if needed. The id is
 * then recorded as recent, the dashboard takes the new server, and the server list is refreshed
 * while disconnected. A coordinator failure is returned unchanged and skips every later step.
 */
package ru.zalsarel.dragonvpn.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.zalsarel.dragonvpn.core.storage.RecentServersStorage
import ru.zalsarel.dragonvpn.core.vpn.VpnStatus
import ru.zalsarel.dragonvpn.data.ServersRepositoryImpl
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot
import ru.zalsarel.dragonvpn.domain.models.VpnServer

internal suspend fun selectServerAndRefresh(
    serverId: Long,
    serverSelectionCoordinator: ServerSelectionCoordinator,
    serversRepository: ServersRepositoryImpl,
    recentServersStorage: RecentServersStorage,
    recentServerIds: MutableState<List<Long>>,
    dashboard: MutableState<DashboardSnapshot?>,
    vpnStatus: State<VpnStatus>,
): Result<Unit> {
    val selectedServer: VpnServer = serverSelectionCoordinator.selectServerAndReconnectIfNeeded(serverId)
        .getOrElse { return Result.failure(it) }
    rememberRecentServer(recentServersStorage, recentServerIds, serverId)
    // A null dashboard stays null; only a loaded snapshot gets the new server.
    dashboard.value = dashboard.value?.copy(server = selectedServer)
    if (vpnStatus.value == VpnStatus.Disconnected) {
        serversRepository.refreshServers(false)
    }
    return Result.success(Unit)
}

internal fun rememberRecentServer(
    recentServersStorage: RecentServersStorage,
    recentServerIds: MutableState<List<Long>>,
    serverId: Long,
) {
    // The storage returns the updated list, which replaces the state's value.
    recentServerIds.value = recentServersStorage.record(serverId)
}
