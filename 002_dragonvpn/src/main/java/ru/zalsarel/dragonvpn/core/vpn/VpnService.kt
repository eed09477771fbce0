/*
 * Treats both Connected and ConnectedWithWarnings as a live tunnel.
 */
package ru.zalsarel.dragonvpn.core.vpn

fun VpnStatus.isConnectedState(): Boolean =
    this == VpnStatus.Connected || this == VpnStatus.ConnectedWithWarnings
