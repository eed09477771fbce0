/*
 * Selects a server through the coordinator, reconnecting when needed. On success it remembers the
 * server as recent, puts it into the dashboard snapshot and may refresh the server list.
 */
package ru.zalsarel.dragonvpn.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.zalsarel.dragonvpn.core.storage.RecentServersStorage
import ru.zalsarel.dragonvpn.core.vpn.VpnStatus
import ru.zalsarel.dragonvpn.data.ServersRepositoryImpl
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot

private suspend fun selectServerAndRecord(
    serverSelectionCoordinator: ServerSelectionCoordinator,
    serversRepository: ServersRepositoryImpl,
    recentServersStorage: RecentServersStorage,
    recentServerIds: MutableState<List<Long>>,
    dashboard: MutableState<DashboardSnapshot?>,
    vpnStatus: State<VpnStatus>,
    serverId: Long,
): Result<Unit> {
    // The lambda runs only on success, and a failed selection is returned untouched.
    return serverSelectionCoordinator.selectServerAndReconnectIfNeeded(serverId).map { selectedServer ->
        rememberRecentServer(recentServersStorage, recentServerIds, serverId)
        // If no snapshot is loaded yet, dashboard stays null.
        dashboard.value = dashboard.value?.copy(server = selectedServer)
        // Only a Disconnected status triggers the refresh with forceNetwork false. Every other
        // status skips it.
        if (vpnStatus.value == VpnStatus.Disconnected) {
            serversRepository.refreshServers(forceNetwork = false)
        }
    }
}
