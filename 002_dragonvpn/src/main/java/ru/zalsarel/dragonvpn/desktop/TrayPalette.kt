/*
 * Opaque RGB colors for the tray UI. gold and surface share their RGB values with the badge border
 * and fill that TrayIconRenderer draws with their own alpha.
 */
package ru.zalsarel.dragonvpn.desktop

import java.awt.Color

/** Colors used by the Dracon VPN tray UI. */
object TrayPalette {
    val background = Color(9, 9, 11)
    val surface = Color(20, 18, 24)
    val surfaceHover = Color(28, 25, 34)
    val border = Color(45, 42, 51)
    val text = Color(248, 250, 252)
    val muted = Color(161, 161, 170)
    val gold = Color(245, 158, 11)
    val green = Color(16, 185, 129)
    val rose = Color(244, 63, 94)
}
