/*
 * Holds the title and status pair built for one settings state.
 */
package ru.zalsarel.dragonvpn.core.vpn

data class TunnelModeSummary(
    val title: String,
    val status: String,
)
