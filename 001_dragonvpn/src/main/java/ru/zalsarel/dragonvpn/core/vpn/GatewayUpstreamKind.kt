package ru.zalsarel.dragonvpn.core.vpn

/**
 * Kind of upstream interface.
 *
 * - [Ethernet] / [Wifi]: a concrete wired/Wi-Fi adapter.
 * - [Automatic]: no concrete adapter chosen.
 */
enum class GatewayUpstreamKind {
    Ethernet,
    Wifi,
    /**
     * Declaration order fixes each constant's ordinal, so reordering changes any ordinal-based
     * comparison.
     */
    Automatic,
}
