/*
 * Fixed AWT colors shared by the tray UI; TrayPresentation picks green, warning, rose or action as
 * the icon tint for each status.
 */
package ru.zalsarel.dragonvpn.desktop

import java.awt.Color

internal object TrayPalette {
    val background = Color(0x04, 0x08, 0x13)
    val surface = Color(0x0E, 0x1D, 0x3A)
    val surfaceHover = Color(0x17, 0x2B, 0x4B)
    val border = Color(0x1A, 0x3A, 0x4F)
    val text = Color(0xF8, 0xFA, 0xFC)
    val muted = Color(0xAD, 0xB5, 0xC2)
    val action = Color(0x00, 0xE5, 0xFF)
    val warning = Color(0xF5, 0x9E, 0x0B)
    val green = Color(0x10, 0xB9, 0x81)
    val rose = Color(0xF4, 0x3F, 0x5E)
}
