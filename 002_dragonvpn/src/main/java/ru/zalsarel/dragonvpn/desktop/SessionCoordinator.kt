/*
 * Calls disconnectVpn first whenever the status is anything but Disconnected, then returns
 * logout's Result; an exception from disconnectVpn skips logout.
 */
package ru.zalsarel.dragonvpn.desktop

import ru.zalsarel.dragonvpn.core.vpn.VpnStatus

class SessionCoordinator(
    private val currentVpnStatus: () -> VpnStatus,
    private val disconnectVpn: suspend () -> Unit,
    private val logout: suspend () -> Result<Unit>,
) {
    suspend fun logoutAndDisconnectIfNeeded(): Result<Unit> {
        if (currentVpnStatus() != VpnStatus.Disconnected) {
            disconnectVpn()
        }
        return logout()
    }
}
