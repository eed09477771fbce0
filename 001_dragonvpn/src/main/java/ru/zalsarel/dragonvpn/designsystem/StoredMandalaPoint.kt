/*
 * Serializable x/y pair that the settings codec uses to store custom shape points.
 */
package ru.zalsarel.dragonvpn.designsystem

import kotlinx.serialization.Serializable

@Serializable
internal data class StoredMandalaPoint(val x: Float, val y: Float)
