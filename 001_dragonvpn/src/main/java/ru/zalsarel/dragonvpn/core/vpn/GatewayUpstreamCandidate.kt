package ru.zalsarel.dragonvpn.core.vpn

/**
 * One selectable upstream network interface: its index, alias and kind.
 */
data class GatewayUpstreamCandidate(
    val interfaceIndex: Int,
    val alias: String,
    val kind: GatewayUpstreamKind,
)
