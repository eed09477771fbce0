/*
 * Holds one club achievement decoded from JSON, with snake_case keys mapped to camelCase
 * properties.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to it: a missing state becomes "locked" and
 * a missing reward_xp becomes 0.
 */
@Serializable
data class ClubAchievementSnapshot(
    val code: String = "",
    val state: String = "locked",
    val unlocked: Boolean = false,
    val claimable: Boolean = false,
    val claimed: Boolean = false,
    @SerialName("title_ru") val titleRu: String = "",
    @SerialName("title_en") val titleEn: String = "",
    @SerialName("description_ru") val descriptionRu: String = "",
    @SerialName("reward_xp") val rewardXp: Int = 0,
    @SerialName("progress_percent") val progressPercent: Int = 0,
)
