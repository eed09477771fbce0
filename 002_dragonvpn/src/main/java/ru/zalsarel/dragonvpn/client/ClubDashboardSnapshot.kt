/*
 * Holds a dashboard response decoded with kotlinx.serialization, nesting profile, status, stats,
 * voting, achievement and community snapshots. Every property has a default, so keys missing from
 * the payload decode to empty snapshots or false.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the three snake_case JSON keys to camelCase properties; the other keys must
 * match property names exactly.
 */
@Serializable
data class ClubDashboardSnapshot(
    val ok: Boolean = false,
    val profile: ClubProfileSnapshot = ClubProfileSnapshot(),
    val status: ClubStatusSnapshot = ClubStatusSnapshot(),
    val stats: ClubStatsSnapshot = ClubStatsSnapshot(),
    val voting: ClubVotingSnapshot = ClubVotingSnapshot(),
    val achievements: List<ClubAchievementSnapshot> = emptyList(),
    @SerialName("achievement_summary")
    val achievementSummary: ClubAchievementSummarySnapshot = ClubAchievementSummarySnapshot(),
    @SerialName("telegram_community")
    val telegramCommunity: ClubTelegramCommunitySnapshot = ClubTelegramCommunitySnapshot(),
    @SerialName("club_access_enabled")
    val clubAccessEnabled: Boolean = false,
)
