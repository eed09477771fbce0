/*
 * Holds three nullable proxy setting strings and compares them by value, as a data class.
 */
package ru.zalsarel.dragonvpn.core.vpn

data class ProxySnapshot(
    val proxyEnable: String?,
    val proxyServer: String?,
    val proxyOverride: String?,
)
