/*
 * Selects a server and, if the tunnel is in any state but disconnected, switches the VPN onto it.
 */
package ru.zalsarel.dragonvpn.desktop

import ru.zalsarel.dragonvpn.core.vpn.VpnStatus
import ru.zalsarel.dragonvpn.domain.models.VpnServer

/**
 * Selects a server; unless the VPN is disconnected, the tunnel is then switched over to it.
 */
class ServerSelectionCoordinator(
    private val currentVpnStatus: () -> VpnStatus,
    private val selectServer: suspend (Long) -> Result<VpnServer>,
    private val switchVpn: suspend () -> Result<Unit> = {
        error("switchVpn is required when reconnecting an active tunnel")
    },
) {
    suspend fun selectServerAndReconnectIfNeeded(
        serverId: Long,
    ): Result<VpnServer> {
        val selection = selectServer.invoke(serverId)
        // Failed selections return unchanged, with no switch.
        if (selection.isFailure) return selection
        if (currentVpnStatus() == VpnStatus.Disconnected) return selection
        // The default switchVpn throws here rather than returning a failure; a successful switch
        // returns the server copied with selected = true.
        return switchVpn().fold(
            onSuccess = { Result.success(selection.getOrThrow().copy(selected = true)) },
            onFailure = { Result.failure(it) },
        )
    }
}
