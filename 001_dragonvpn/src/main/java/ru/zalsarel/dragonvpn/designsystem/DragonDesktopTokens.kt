/*
 * Fixed sizes for wide layouts: content widths, insets, corner radii, control height and spacing.
 * DragonPage takes its default width, inset and card gap from here.
 */
package ru.zalsarel.dragonvpn.designsystem

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object DragonDesktopTokens {
    val PageInset: Dp = 24.dp
    val PageMaxWidth: Dp = 1080.dp
    val ReadingMaxWidth: Dp = 880.dp
    val CardInset: Dp = 20.dp
    val CardRadius: Dp = 12.dp
    val ControlRadius: Dp = 8.dp
    val ControlHeight: Dp = 42.dp
    val IconTarget: Dp = 40.dp
    val Gap: Dp = 8.dp
    val CardGap: Dp = 16.dp
    val SectionGap: Dp = 24.dp
}
