/*
 * Immutable VPN options; the defaults mean no kill switch, no split tunnel and no custom DNS.
 */
package ru.zalsarel.dragonvpn.core.vpn

data class VpnFeatureSettings(
    val killSwitchEnabled: Boolean = false,
    val splitTunnelEnabled: Boolean = false,
    val directProcessPaths: List<String> = emptyList(),
    val splitTunnelIncludeOnly: Boolean = false,
    val customDnsServers: List<String> = emptyList(),
)
