/*
 * Lifecycle states of the VPN service, two of which count as connected.
 */
package ru.zalsarel.dragonvpn.core.vpn

enum class VpnStatus { Disconnected, Connecting, Connected, ConnectedWithWarnings, Disconnecting, Error, MissingDependency, PermissionRequired }
