/*
 * Suspends until the given VpnService disconnects, and any exception it throws reaches the caller.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.core.vpn.VpnService

suspend fun disconnectVpn(vpnService: VpnService) {
    vpnService.disconnect()
}
