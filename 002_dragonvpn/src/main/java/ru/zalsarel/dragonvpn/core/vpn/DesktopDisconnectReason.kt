/*
 * Names the reasons a desktop VPN session disconnected; EngineExited is the only value.
 */
package ru.zalsarel.dragonvpn.core.vpn

internal enum class DesktopDisconnectReason { EngineExited }
