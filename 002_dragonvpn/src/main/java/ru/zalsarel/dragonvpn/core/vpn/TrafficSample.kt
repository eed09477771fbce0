/*
 * One reading of received and sent byte counts with its capture time.
 */
package ru.zalsarel.dragonvpn.core.vpn

data class TrafficSample(
    val rxBytes: Long,
    val txBytes: Long,
    val timestampMs: Long = System.currentTimeMillis(),
)
