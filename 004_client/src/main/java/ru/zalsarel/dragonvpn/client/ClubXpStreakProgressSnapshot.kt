/*
 * Carries streak progress for a short and a long day span, each as a percent plus a done flag.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing JSON keys decode to 0 or false through the defaults.
 */
@Serializable
data class ClubXpStreakProgressSnapshot(
    @SerialName("short_days_percent") val shortDaysPercent: Int = 0,
    @SerialName("long_days_percent") val longDaysPercent: Int = 0,
    @SerialName("short_days_done") val shortDaysDone: Boolean = false,
    @SerialName("long_days_done") val longDaysDone: Boolean = false,
)
