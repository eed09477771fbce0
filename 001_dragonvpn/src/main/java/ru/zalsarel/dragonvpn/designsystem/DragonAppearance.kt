/*
 * Holds a colour palette as packed ARGB ints, defaulting to the mobile token colours, and turns
 * each int into a Compose Color when it is read.
 */
package ru.zalsarel.dragonvpn.designsystem

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

data class DragonAppearance(
    val accentArgb: Int = DragonMobileTokens.Colors.AccentPrimary.toArgb(),
    val backgroundArgb: Int = DragonMobileTokens.Colors.BackgroundBottom.toArgb(),
    val surfaceArgb: Int = DragonMobileTokens.Colors.Surface.toArgb(),
    val textArgb: Int = DragonMobileTokens.Colors.TextPrimary.toArgb(),
    val isCustomized: Boolean = false
) {
    /**
     * Each getter builds a fresh Color from its stored int on every read; equality and copy() work
     * on the ints alone.
     */
    val accent: Color get() = Color(accentArgb)
    val background: Color get() = Color(backgroundArgb)
    val surface: Color get() = Color(surfaceArgb)
    val text: Color get() = Color(textArgb)
}
