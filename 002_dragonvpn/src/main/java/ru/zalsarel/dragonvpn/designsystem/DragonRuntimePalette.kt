/*
 * Holds the shared palette that the Dragon colour getters read; DragonVpnTheme reassigns it.
 */
package ru.zalsarel.dragonvpn.designsystem

internal object DragonRuntimePalette {
    var current: DragonPalette = DragonDarkPalette
}
