/*
 * Describes one live-ops reward decoded from JSON.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let JSON lacking any key still decode; reward_type and item_id keys map by SerialName.
 */
@Serializable
data class LiveOpsRewardSnapshot(
    val id: String = "",
    val state: String = "",
    @SerialName("reward_type") val rewardType: String = "",
    val amount: Int? = null,
    @SerialName("item_id") val itemId: String? = null,
    val presentation: LiveOpsPresentationSnapshot? = null,
)
