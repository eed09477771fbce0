/*
 * Names each gateway state, from disabled or checking through ready, blocked or error.
 */
package ru.zalsarel.dragonvpn.core.vpn

enum class GatewayPhase {
    Disabled,
    Checking,
    Unsupported,
    WaitingForVpn,
    Starting,
    Stopping,
    Ready,
    Blocked,
    Error,
}
