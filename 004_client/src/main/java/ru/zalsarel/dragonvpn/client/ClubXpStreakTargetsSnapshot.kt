/*
 * Holds the short and long streak day targets, read from snake_case keys and defaulting to 0 when
 * absent.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClubXpStreakTargetsSnapshot(
    @SerialName("short_days") val shortDays: Int = 0,
    @SerialName("long_days") val longDays: Int = 0,
)
