/*
 * Immutable holder of four display strings for a server, compared by all fields.
 */
package ru.zalsarel.dragonvpn.core.servers

data class ServerDisplayInfo(
    val title: String,
    val countryName: String,
    val flag: String,
    val flagCode: String,
)
