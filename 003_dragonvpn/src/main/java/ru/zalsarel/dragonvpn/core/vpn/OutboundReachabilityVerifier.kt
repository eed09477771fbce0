/*
 * Reports whether any firewall target is reachable within timeoutMs.
 */
package ru.zalsarel.dragonvpn.core.vpn

interface OutboundReachabilityVerifier {
    fun verifyAny(targets: List<FirewallTarget>, timeoutMs: Int = 2500): Boolean
}
