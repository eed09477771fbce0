/*
 * Scans a log tail line by line for an outbound success entry, ignoring case.
 */
package ru.zalsarel.dragonvpn.core.vpn

/**
 * Detects info-level outbound connection entries in a log tail.
 */
object TunnelHealthSignals {
    private val successMarkers = listOf(
        "outbound connection to",
        "outbound packet connection to",
    )

    fun hasSuccessfulOutbound(logTail: String?): Boolean {
        if (logTail.isNullOrBlank()) return false
        return logTail.lineSequence().any { line ->
            val normalized = line.lowercase()
            // A line counts only if it contains "info", "outbound/" and one marker, each anywhere
            // in the line and in any order.
            normalized.contains("info") &&
                normalized.contains("outbound/") &&
                successMarkers.any(normalized::contains)
        }
    }
}
