/*
 * Immutable mandala look settings; any field left out takes its default, and custom shape points
 * default to an empty list.
 */
package ru.zalsarel.dragonvpn.designsystem

import androidx.compose.ui.geometry.Offset

data class MandalaSettings(
    val shape: MandalaShape = MandalaShape.JELLYFISH,
    val color: MandalaColor = MandalaColor.CYAN,
    val motionMode: MandalaMotionMode = MandalaMotionMode.ROTATE,
    val animationSpeed: Float = MandalaConstants.DEFAULT_SPEED,
    val customShapePoints: List<Offset> = emptyList(),
)
