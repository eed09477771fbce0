/*
 * Holds one season tier decoded by kotlinx.serialization, mapping snake_case JSON keys to
 * properties; every field has a default, so absent keys decode without error.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The nullable reward fields default to null, so an absent key stays distinct from zero or an
 * empty string.
 */
@Serializable
data class LiveOpsSeasonTierSnapshot(
    @SerialName("threshold_points") val thresholdPoints: Int = 0,
    @SerialName("content_key") val contentKey: String = "",
    @SerialName("reward_type") val rewardType: String = "",
    val state: String = "",
    val presentation: LiveOpsPresentationSnapshot = LiveOpsPresentationSnapshot(),
    @SerialName("reward_id") val rewardId: String? = null,
    val amount: Int? = null,
    @SerialName("item_id") val itemId: String? = null,
    @SerialName("cosmetic_kind") val cosmeticKind: String? = null,
    @SerialName("remaining_points") val remainingPoints: Int? = null
)
