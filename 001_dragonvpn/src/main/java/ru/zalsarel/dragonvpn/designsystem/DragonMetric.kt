/*
 * Pairs a value string ready for display with its label.
 */
package ru.zalsarel.dragonvpn.designsystem

data class DragonMetric(
    val value: String,
    val label: String
)
