/*
 * Delegates disconnect to VpnService; being file-private, it does not clash with the same-named
 * function in HomeScreenDisconnect.kt.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.core.vpn.VpnService

private suspend fun disconnectVpn(vpnService: VpnService) {
    vpnService.disconnect()
}
