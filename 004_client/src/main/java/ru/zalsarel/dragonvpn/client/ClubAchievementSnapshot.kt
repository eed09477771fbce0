/*
 * Holds one club achievement as decoded from JSON, with Russian and English copies of its title,
 * description and unit, its progress and reward, claim details and a nested share card. Fields are
 * mapped to snake_case keys through SerialName.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional and fills in
 * absent ones: for example, state becomes "locked", target becomes 1 and both timestamps become 0.
 * The state string and the unlocked, claimable and claimed flags are separate fields, and nothing
 * in this class keeps them consistent.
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
    @SerialName("description_en") val descriptionEn: String = "",
    @SerialName("reward_xp") val rewardXp: Int = 0,
    @SerialName("progress_percent") val progressPercent: Int = 0,
    val kind: String = "metric",
    @SerialName("claim_mode") val claimMode: String = "claim",
    val token: String = "",
    @SerialName("reward_type") val rewardType: String = "",
    @SerialName("sort_order") val sortOrder: Int = 0,
    @SerialName("metric_key") val metricKey: String = "",
    val current: Int = 0,
    val target: Int = 1,
    @SerialName("unit_ru") val unitRu: String = "",
    @SerialName("unit_en") val unitEn: String = "",
    @SerialName("action_url") val actionUrl: String = "",
    @SerialName("unlocked_ts") val unlockedTs: Long = 0L,
    @SerialName("claimed_ts") val claimedTs: Long = 0L,
    @SerialName("share_card") val shareCard: ClubShareCardSnapshot = ClubShareCardSnapshot(),
)
