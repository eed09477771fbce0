/*
 * Runs a server selection and flags the chosen server for reconnection when the VPN is not fully
 * disconnected.
 */
package ru.zalsarel.dragonvpn.desktop

import ru.zalsarel.dragonvpn.core.vpn.VpnStatus
import ru.zalsarel.dragonvpn.domain.models.VpnServer

class ServerSelectionCoordinator(
    private val currentVpnStatus: () -> VpnStatus,
    private val selectServer: suspend (Long) -> Result<VpnServer>,
) {
    suspend fun selectServerAndReconnectIfNeeded(serverId: Long): Result<VpnServer> =
        selectServer(serverId).map { server ->
            if (currentVpnStatus() == VpnStatus.Disconnected) {
                server
            } else {
                server.copy(needsReconnect = true)
            }
        }
}
