/*
 * Holds a mandala's offset, scale and rotation; the defaults leave it unchanged.
 */
package ru.zalsarel.dragonvpn.designsystem

import androidx.compose.ui.geometry.Offset

data class MandalaMotionTransform(
    val centerOffset: Offset = Offset.Zero,
    val scale: Float = 1.0f,
    val rotationDegrees: Float = 0.0f
)
