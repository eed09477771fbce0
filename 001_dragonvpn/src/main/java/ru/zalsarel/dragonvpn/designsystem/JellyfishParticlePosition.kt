/*
 * Places one jellyfish particle by polar coordinates, an angle and a radius.
 */
package ru.zalsarel.dragonvpn.designsystem

data class JellyfishParticlePosition(
    val angle: Float,
    val radius: Float
)
