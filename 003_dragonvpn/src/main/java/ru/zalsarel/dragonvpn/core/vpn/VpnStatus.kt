/*
 * Lifecycle and failure states that a VPN connection can report.
 */
package ru.zalsarel.dragonvpn.core.vpn

enum class VpnStatus {
    Disconnected,
    Connecting,
    Connected,
    Disconnecting,
    Error,
    MissingDependency,
    PermissionRequired,
}
