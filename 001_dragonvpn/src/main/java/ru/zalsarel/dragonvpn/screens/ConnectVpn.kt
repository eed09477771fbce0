/*
 * Suspends until the given VpnService connects, and any exception it throws reaches the caller.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.core.vpn.VpnService

suspend fun connectVpn(vpnService: VpnService) {
    vpnService.connect()
}
