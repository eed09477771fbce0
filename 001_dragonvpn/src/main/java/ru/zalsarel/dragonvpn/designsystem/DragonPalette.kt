/*
 * Immutable named set of theme colors. As a data class, palettes with equal colors compare equal,
 * and copy() can derive variants.
 */
package ru.zalsarel.dragonvpn.designsystem

import androidx.compose.ui.graphics.Color

internal data class DragonPalette(
    val background: Color,
    val surface: Color,
    val surfaceSoft: Color,
    val surfaceCard: Color,

    val action: Color,
    val actionDim: Color,

    val gold: Color,
    val green: Color,
    val ice: Color,
    val rose: Color,

    val text: Color,
    val muted: Color,
    val subtle: Color,
)
