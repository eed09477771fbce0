/*
 * Models one decoded live-ops payload, mapping its snake_case JSON keys onto Kotlin properties.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization fills in zero, null, an empty list or
 * default preferences for any key missing from the JSON.
 */
@Serializable
data class LiveOpsSnapshot(
    @SerialName("server_now")
    val serverNow: Long = 0L,
    @SerialName("active_season")
    val activeSeason: LiveOpsSeasonSnapshot? = null,
    @SerialName("featured_campaign")
    val featuredCampaign: LiveOpsCampaignSnapshot? = null,
    val quests: List<LiveOpsQuestSnapshot> = emptyList(),
    @SerialName("claimable_rewards")
    val claimableRewards: List<LiveOpsRewardSnapshot> = emptyList(),
    @SerialName("unread_count")
    val unreadCount: Int = 0,
    @SerialName("notification_preferences")
    val preferences: LiveOpsPreferencesSnapshot = LiveOpsPreferencesSnapshot(),
)
