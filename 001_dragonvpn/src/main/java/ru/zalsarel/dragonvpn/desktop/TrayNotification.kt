/*
 * Tray notification payload; the title defaults to the application name.
 */
package ru.zalsarel.dragonvpn.desktop

internal data class TrayNotification(
    val title: String = "Dracon VPN",
    val message: String,
)
