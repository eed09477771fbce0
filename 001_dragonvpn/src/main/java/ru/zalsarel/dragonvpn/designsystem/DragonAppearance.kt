package ru.zalsarel.dragonvpn.designsystem

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/**
 * Colors are held as packed ARGB ints, defaulting to the mobile token palette; isCustomized is
 * false unless set.
 */
data class DragonAppearance(
    val accentArgb: Int = DragonMobileTokens.Colors.accentPrimary.toArgb(),
    val backgroundArgb: Int = DragonMobileTokens.Colors.backgroundBottom.toArgb(),
    val surfaceArgb: Int = DragonMobileTokens.Colors.surface.toArgb(),
    val textArgb: Int = DragonMobileTokens.Colors.textPrimary.toArgb(),
    val isCustomized: Boolean = false
) {
    val accent: Color get() = Color(accentArgb)
    val background: Color get() = Color(backgroundArgb)
    val surface: Color get() = Color(surfaceArgb)
    val text: Color get() = Color(textArgb)
}
