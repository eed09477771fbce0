/*
 * Carries one snapshot of club profile settings: nickname, country, language, public-profile and
 * leaderboard visibility, and the chosen, toggleable avatar, badge, frame and status items.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input lacking any key still decodes, filling in values such as
 * language ru and avatar starter_dragon. Keys are snake_case via SerialName, except nickname,
 * country and language, which keep their property names.
 */
@Serializable
data class ClubProfileSnapshot(
    val nickname: String = "",
    @SerialName("requires_nickname") val requiresNickname: Boolean = false,
    val country: String? = null,
    val language: String = "ru",
    @SerialName("public_profile_enabled") val publicProfileEnabled: Boolean = false,
    @SerialName("public_profile_url") val publicProfileUrl: String = "",
    @SerialName("show_in_referral_leaderboard") val showInReferralLeaderboard: Boolean = true,
    @SerialName("avatar_enabled") val avatarEnabled: Boolean = true,
    @SerialName("avatar_badge_enabled") val avatarBadgeEnabled: Boolean = true,
    @SerialName("profile_frame_enabled") val profileFrameEnabled: Boolean = true,
    @SerialName("status_enabled") val statusEnabled: Boolean = true,
    @SerialName("level_frame_enabled") val levelFrameEnabled: Boolean = false,
    @SerialName("avatar_id") val avatarId: String = "starter_dragon",
    @SerialName("avatar_badge_id") val avatarBadgeId: String = "",
    @SerialName("profile_frame_id") val profileFrameId: String = "",
    @SerialName("level_frame_id") val levelFrameId: String = "",
    @SerialName("selected_status_id") val selectedStatusId: String? = null,
    @SerialName("public_id") val publicId: String = "",
    @SerialName("manual_status_preview") val manualStatusPreview: String? = null,
)
