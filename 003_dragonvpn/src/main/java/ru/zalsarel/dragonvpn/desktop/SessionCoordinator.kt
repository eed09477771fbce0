/*
 * Logs out, first disconnecting the VPN whenever its status is anything other than Disconnected.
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
            // If this throws, the exception propagates and logout is never called.
            disconnectVpn()
        }
        return logout()
    }
}
