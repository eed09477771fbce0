package ru.zalsarel.dragonvpn.core.vpn

/**
 * The watchdog and reconnect treat Disconnecting as an intended stop and stand down.
 */
enum class VpnStatus { Disconnected, Connecting, Connected, ConnectedWithWarnings, Disconnecting, Error, MissingDependency, PermissionRequired }

/**
 * ConnectedWithWarnings counts as connected, so the watchdog and reconnect treat it alike.
 */
fun VpnStatus.isConnectedState(): Boolean =
    this == VpnStatus.Connected || this == VpnStatus.ConnectedWithWarnings
