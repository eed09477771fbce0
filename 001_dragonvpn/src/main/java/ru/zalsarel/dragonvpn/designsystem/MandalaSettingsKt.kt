/*
 * Converts a MandalaColor into a Compose Color built from its hex value.
 */
@file:JvmName("MandalaSettingsKt")

package ru.zalsarel.dragonvpn.designsystem

import androidx.compose.ui.graphics.Color

fun MandalaColor.toColor(): Color = Color(hex)
