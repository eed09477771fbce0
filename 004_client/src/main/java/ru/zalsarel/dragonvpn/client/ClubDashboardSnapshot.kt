/*
 * Models one decoded club dashboard response as a kotlinx.serialization data class that nests
 * profile, status, stats, voting, achievement, community, signal, cosmetic and module snapshots
 * beside a few flags. Every property has a default, so a JSON object that omits any key still
 * decodes, with that member taking its default.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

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
    val signals: ClubSignalsSnapshot = ClubSignalsSnapshot(),
    val avatars: List<ClubCosmeticOptionSnapshot> = emptyList(),
    @SerialName("level_arts")
    val levelArts: List<ClubCosmeticOptionSnapshot> = emptyList(),
    @SerialName("level_frames")
    val levelFrames: List<ClubCosmeticOptionSnapshot> = emptyList(),
    @SerialName("current_level_art")
    val currentLevelArt: ClubCosmeticOptionSnapshot? = null,
    val badges: List<ClubCosmeticOptionSnapshot> = emptyList(),
    val frames: List<ClubCosmeticOptionSnapshot> = emptyList(),
    val statuses: List<ClubCosmeticOptionSnapshot> = emptyList(),
    val modules: List<ClubModuleSnapshot> = emptyList(),
    @SerialName("is_admin_preview_enabled")
    val isAdminPreviewEnabled: Boolean = false,
    @SerialName("share_profile_state")
    val shareProfileState: String = "coming_soon",
)
