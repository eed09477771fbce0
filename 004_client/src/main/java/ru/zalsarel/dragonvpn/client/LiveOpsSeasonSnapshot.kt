/*
 * Holds one live-ops season decoded from serialized data: its time window, claim deadline,
 * presentation, points against a maximum, and its tiers.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload that omits keys still decodes, to empty, zero or null
 * values.
 */
@Serializable
data class LiveOpsSeasonSnapshot(
    val id: String = "",
    @SerialName("content_key") val contentKey: String = "",
    @SerialName("starts_ts") val startsAt: Long = 0,
    @SerialName("ends_ts") val endsAt: Long = 0,
    @SerialName("claim_ends_ts") val claimEndsAt: Long = 0,
    val presentation: LiveOpsPresentationSnapshot = LiveOpsPresentationSnapshot(),
    val points: Int = 0,
    @SerialName("max_points") val maxPoints: Int = 0,
    @SerialName("next_milestone") val nextMilestone: LiveOpsSeasonTierSnapshot? = null,
    val tiers: List<LiveOpsSeasonTierSnapshot> = emptyList(),
)
