/*
 * Asks the VpnService to refresh its traffic snapshot; nothing is returned to the caller.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.core.vpn.VpnService

internal suspend fun refreshTraffic(vpnService: VpnService) {
    vpnService.refreshTrafficSnapshot()
}
