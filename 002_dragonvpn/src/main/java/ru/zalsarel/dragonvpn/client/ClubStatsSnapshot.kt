/*
 * Holds a snapshot of club progress figures decoded with kotlinx.serialization, mapping snake_case
 * JSON keys onto Kotlin properties.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any of these keys still decodes; an empty object
 * gives level 1 and zero for every other number.
 */
@Serializable
data class ClubStatsSnapshot(
    @SerialName("xp_total") val xpTotal: Int = 0,
    val level: Int = 1,
    @SerialName("level_progress_percent") val levelProgressPercent: Int = 0,
    @SerialName("xp_to_next_level") val xpToNextLevel: Int = 0,
    @SerialName("invited_friends") val invitedFriends: Int = 0,
    @SerialName("bonus_days_total") val bonusDaysTotal: Int = 0,
    @SerialName("current_streak_days") val currentStreakDays: Int = 0,
    @SerialName("vpn_time_total_seconds") val vpnTimeTotalSeconds: Long = 0L,
    @SerialName("referral_link") val referralLink: String = "",
)
