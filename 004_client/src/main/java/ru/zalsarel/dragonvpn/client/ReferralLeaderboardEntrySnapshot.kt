/*
 * Holds one referral leaderboard row decoded by kotlinx.serialization, mapping snake_case JSON
 * keys to properties through @SerialName.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so omitted keys decode as a null rank, empty ids and URL, level 1
 * and zero counters.
 */
@Serializable
data class ReferralLeaderboardEntrySnapshot(
    val rank: Int? = null,
    val nickname: String = "Dracon",
    @SerialName("avatar_id") val avatarId: String = "",
    @SerialName("avatar_image_url") val avatarImageUrl: String = "",
    @SerialName("avatar_badge_id") val avatarBadgeId: String = "",
    @SerialName("profile_frame_id") val profileFrameId: String = "",
    @SerialName("level_frame_id") val levelFrameId: String = "",
    @SerialName("status_id") val statusId: String = "",
    val level: Int = 1,
    @SerialName("xp_total") val xpTotal: Int = 0,
    @SerialName("paid_count") val paidCount: Int = 0,
    @SerialName("bonus_days_total") val bonusDaysTotal: Int = 0
)
