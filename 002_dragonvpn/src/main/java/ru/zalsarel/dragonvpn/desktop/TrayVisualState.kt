/*
 * Immutable bundle of icon, texts, action flags and AWT tint for one tray state.
 */
package ru.zalsarel.dragonvpn.desktop

import java.awt.Color

internal data class TrayVisualState(
    val iconResource: String,
    val description: String,
    val tooltip: String,
    val connectEnabled: Boolean,
    val disconnectEnabled: Boolean,
    val iconTint: Color
)
