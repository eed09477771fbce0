/*
 * Selects a server through injected suspend functions and, unless the VPN is Disconnected, calls
 * switchVpn afterwards. A failed selection or switch is returned as a failure and skips the later
 * steps.
 */
package ru.zalsarel.dragonvpn.desktop

import ru.zalsarel.dragonvpn.core.vpn.VpnStatus
import ru.zalsarel.dragonvpn.domain.models.VpnServer

class ServerSelectionCoordinator(
    private val currentVpnStatus: () -> VpnStatus,
    private val selectServer: suspend (Long) -> Result<VpnServer>,
    private val switchVpn: suspend () -> Result<Unit> = { Result.success(Unit) },
) {
    suspend fun selectServerAndReconnectIfNeeded(serverId: Long): Result<VpnServer> {
        val selection = selectServer(serverId)
        if (selection.isFailure) return selection

        if (currentVpnStatus() == VpnStatus.Disconnected) return selection

        val switchedVpn = switchVpn()
        if (switchedVpn.isFailure) {
            return Result.failure(switchedVpn.exceptionOrNull()!!)
        }

        // Only this reconnect path marks the copy isSelected = true; the disconnected path returns
        // the selection unchanged.
        return Result.success(selection.getOrThrow().copy(isSelected = true))
    }
}
