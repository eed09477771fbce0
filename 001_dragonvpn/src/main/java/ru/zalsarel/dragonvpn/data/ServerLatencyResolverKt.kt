/*
 * Helpers for server latency: merging measured pings into a server list by id, converting elapsed
 * nanoseconds to milliseconds, picking a median sample and flagging interface names that look like
 * tunnels.
 */
@file:JvmName("ServerLatencyResolverKt")

package ru.zalsarel.dragonvpn.data

import ru.zalsarel.dragonvpn.domain.models.VpnServer

fun mergeMeasuredLatency(
    currentServers: List<VpnServer>,
    measuredServers: List<VpnServer>,
): List<VpnServer> {
    // With duplicate ids among measured servers, `associateBy` keeps the last one.
    val measuredById = measuredServers.associateBy { it.id }
    return currentServers.map { server ->
        val measuredPing = measuredById[server.id]?.pingMs
        // A missing id or null ping keeps the current value; output order follows
        // `currentServers`.
        if (measuredPing != null && measuredPing != server.pingMs) {
            server.copy(pingMs = measuredPing)
        } else {
            server
        }
    }
}

// Rounds to the nearest millisecond, never below 1
fun elapsedNanosToLatencyMillis(elapsedNanos: Long): Int =
    ((elapsedNanos + 500_000L) / 1_000_000L).coerceAtLeast(1L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

// Takes the median sample (upper one for an even count)
fun selectLatencyMillis(samples: List<Int>): Int? {
    if (samples.isEmpty()) return null
    // For example, [30, 10, 20, 40] sorts to [10, 20, 30, 40], and index 2 gives 30.
    return samples.sorted()[samples.size / 2].coerceAtLeast(1)
}

fun isLikelyTunnelInterface(name: String?): Boolean {
    // A null or blank name is never treated as a tunnel.
    val normalized = name.orEmpty().lowercase()
    if (normalized.isBlank()) return false
    // Matching is by substring, so "tun0" and "utun3" both match "tun".
    return listOf(
        "draconvpn",
        "wintun",
        "wireguard",
        "openvpn",
        "hiddify",
        "tailscale",
        "zerotier",
        "tap",
        "tun",
        "vpn",
        "loopback",
        "wan miniport",
        "virtual",
    ).any { marker -> normalized.contains(marker) }
}
