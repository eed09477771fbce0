/*
 * Checks whether any of the given targets is reachable within a timeout, and the one-argument
 * overload uses 2500 ms.
 */
package ru.zalsarel.dragonvpn.core.vpn

internal fun interface OutboundReachabilityVerifier {
    fun verifyAny(targets: List<FirewallTarget>, timeoutMs: Int): Boolean

    fun verifyAny(targets: List<FirewallTarget>): Boolean = verifyAny(targets, 2500)
}
