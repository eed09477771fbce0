/*
 * Holds one shared monitor object for callers to synchronize launch work on.
 */
package ru.zalsarel.dragonvpn.core.vpn

internal object GatewayHelperLaunchLock {
    val monitor = Any()
}
