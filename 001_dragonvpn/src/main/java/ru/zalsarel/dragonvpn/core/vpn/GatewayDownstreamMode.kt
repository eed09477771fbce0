/*
 * Names the two ways a gateway can share its connection downstream.
 */
package ru.zalsarel.dragonvpn.core.vpn

enum class GatewayDownstreamMode {
    MobileHotspot,
    InternetConnectionSharing
}
