/*
 * A member-less singleton whose single instance can serve as a shared monitor.
 */
package ru.zalsarel.dragonvpn.core.vpn

internal object GatewayHelperInstallationLock
