/*
 * Groups the thirteen named colours of one theme mode, so the dark and light sets can be swapped
 * as a single value.
 */
package ru.zalsarel.dragonvpn.designsystem

import androidx.compose.ui.graphics.Color

internal data class DragonPalette(
    val background: Color,
    val surface: Color,
    val surfaceSoft: Color,
    val surfaceCard: Color,
    val gold: Color,
    val gold2: Color,
    val goldDim: Color,
    val green: Color,
    val ice: Color,
    val rose: Color,
    val text: Color,
    val muted: Color,
    val subtle: Color,
)
