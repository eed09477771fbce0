/*
 * Carries a club profile edit as a kotlinx-serialization payload: nickname, optional country,
 * language, visibility toggles and selected cosmetic ids.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The generated serializer writes the listed snake_case keys; a default Json setup omits
 * properties still at their defaults, such as language "ru" or a null country, and decoding fails
 * if a property without a default is absent.
 */
@Serializable
data class ClubProfileUpdate(
    val nickname: String,
    val country: String? = null,
    val language: String = "ru",
    @SerialName("public_profile_enabled")
    val publicProfileEnabled: Boolean,
    @SerialName("show_in_referral_leaderboard")
    val showInReferralLeaderboard: Boolean,
    @SerialName("avatar_enabled")
    val avatarEnabled: Boolean,
    @SerialName("avatar_badge_enabled")
    val avatarBadgeEnabled: Boolean,
    @SerialName("profile_frame_enabled")
    val profileFrameEnabled: Boolean,
    @SerialName("status_enabled")
    val statusEnabled: Boolean,
    @SerialName("level_frame_enabled")
    val levelFrameEnabled: Boolean,
    @SerialName("avatar_id")
    val avatarId: String,
    @SerialName("avatar_badge_id")
    val avatarBadgeId: String,
    @SerialName("profile_frame_id")
    val profileFrameId: String,
    @SerialName("level_frame_id")
    val levelFrameId: String,
    @SerialName("selected_status_id")
    val selectedStatusId: String? = null,
)
