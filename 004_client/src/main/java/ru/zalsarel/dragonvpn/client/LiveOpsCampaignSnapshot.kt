/*
 * Deserializes a record of an id, a content key, two end timestamps and a nested presentation
 * snapshot, mapping snake_case keys.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any key still decodes.
 */
@Serializable
data class LiveOpsCampaignSnapshot(
    val id: String = "",
    @SerialName("content_key") val contentKey: String = "",
    @SerialName("ends_ts") val endsAt: Long = 0L,
    @SerialName("claim_ends_ts") val claimEndsAt: Long = 0L,
    val presentation: LiveOpsPresentationSnapshot = LiveOpsPresentationSnapshot()
)
