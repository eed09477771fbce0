/*
 * Reports whether at least one firewall target accepts a TCP connection within the timeout.
 * Addresses are trimmed, blank addresses and non-positive ports are dropped, and duplicate pairs
 * are removed before any attempt is made.
 */
package ru.zalsarel.dragonvpn.core.vpn

import java.net.InetSocketAddress
import java.net.Socket

object DefaultOutboundReachabilityVerifier : OutboundReachabilityVerifier {
    /**
     * The sequence is lazy, so attempts stop at the first success. An empty or fully filtered list
     * yields false.
     */
    override fun verifyAny(targets: List<FirewallTarget>, timeoutMs: Int): Boolean =
        targets.asSequence()
            .map { it.address.trim() to it.port }
            .filter { it.first.isNotBlank() && it.second > 0 }
            .distinct()
            .any { (address, port) -> canConnect(address, port, timeoutMs) }

    /**
     * Any exception, such as a refusal, an unresolved host or a timeout, becomes false.
     */
    private fun canConnect(host: String, port: Int, timeoutMs: Int): Boolean =
        runCatching {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), timeoutMs)
                true
            }
        }.getOrElse { false }
}
