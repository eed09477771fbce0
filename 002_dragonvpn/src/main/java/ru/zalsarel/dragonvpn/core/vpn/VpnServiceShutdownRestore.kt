/*
 * Shutdown hook that hands agent state restoration to the service.
 */
package ru.zalsarel.dragonvpn.core.vpn

internal suspend fun restoreAgentStateOnShutdown(service: VpnService) {
    service.restoreAgentState()
}
