/*
 * Traffic snapshot of byte counts, per-second rates and totals, all zero by default.
 */
package ru.zalsarel.dragonvpn.core.vpn

data class VpnTraffic(
    val rxBytes: Long = 0,
    val txBytes: Long = 0,
    val rxBytesPerSec: Long = 0,
    val txBytesPerSec: Long = 0,
    val rxTotalBytes: Long = 0,
    val txTotalBytes: Long = 0
)
