/*
 * Holds the kill-switch, split-tunnel and direct-process-path feature flags.
 */
package ru.zalsarel.dragonvpn.core.vpn

data class VpnFeatureSettings(
    val killSwitchEnabled: Boolean = false,
    val splitTunnelEnabled: Boolean = false,
    val directProcessPaths: List<String> = emptyList(),
)
