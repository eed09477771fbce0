/*
 * Starts the VPN connection by delegating to the given VpnService.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.core.vpn.VpnService

private suspend fun connectVpn(vpnService: VpnService) {
    vpnService.connect()
}
