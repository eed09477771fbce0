/*
 * Suspending wrapper that hands agent-state restoration to the given VPN service.
 */
package ru.zalsarel.dragonvpn.desktop

import ru.zalsarel.dragonvpn.core.vpn.VpnService

internal suspend fun restoreAgentState(vpnService: VpnService) {
    vpnService.restoreAgentStateIfAvailable()
}
