/*
 * Holds one live-ops quest's state for kotlinx.serialization, mapping snake_case JSON keys onto
 * properties and giving every field a default, so missing keys still decode.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * endsAt is read from the ends_ts key; completionCap defaults to 1, while the other counters
 * default to 0.
 */
@Serializable
data class LiveOpsQuestSnapshot(
    @SerialName("campaign_id")
    val campaignId: String = "",
    @SerialName("content_key")
    val contentKey: String = "",
    val progress: Int = 0,
    val target: Int = 0,
    val completed: Boolean = false,
    @SerialName("ends_ts")
    val endsAt: Long = 0,
    val presentation: LiveOpsPresentationSnapshot = LiveOpsPresentationSnapshot(),
    @SerialName("completion_count")
    val completionCount: Int = 0,
    @SerialName("completion_cap")
    val completionCap: Int = 1,
    @SerialName("season_points")
    val seasonPoints: Int = 0
)
