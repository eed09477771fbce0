/*
 * An address and port pair, used as a kill-switch session target and for reachability checks.
 */
package ru.zalsarel.dragonvpn.core.vpn

data class FirewallTarget(
    val address: String,
    val port: Int,
)
