/*
 * Holds mandala settings in a kotlinx-serializable form, with shape, color and motion mode stored
 * as plain strings.
 */
package ru.zalsarel.dragonvpn.designsystem

import kotlinx.serialization.Serializable

@Serializable
internal data class StoredMandalaSettings(
    val shape: String,
    val color: String,
    val motionMode: String,
    val animationSpeed: Float,
    val customShapePoints: List<StoredMandalaPoint>,
)
