/*
 * Holds one reward entry decoded by kotlinx.serialization, with SerialName mapping snake_case keys
 * onto properties.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so any key may be absent: strings become empty, claimEndsTs zero,
 * the rest null.
 */
@Serializable
data class LiveOpsRewardSnapshot(
    val id: String = "",
    @SerialName("content_key")
    val contentKey: String = "",
    val state: String = "",
    @SerialName("reward_type")
    val rewardType: String = "",
    @SerialName("claim_ends_ts")
    val claimEndsTs: Long = 0L,
    val amount: Int? = null,
    @SerialName("item_id")
    val itemId: String? = null,
    @SerialName("cosmetic_kind")
    val cosmeticKind: String? = null,
    val presentation: LiveOpsPresentationSnapshot? = null,
)
