/*
 * Holds one snapshot of club and usage statistics, decoded from JSON by kotlinx.serialization.
 * Snake_case JSON keys map to camelCase properties through @SerialName, and nested snapshot types
 * carry the XP breakdown, XP history and streak data. Every property has a default, so a payload
 * that leaves a key out still decodes. An absent key takes the default value instead of failing.
 * Instances are immutable; copy() is the way to derive a changed snapshot.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClubStatsSnapshot(
    @SerialName("xp_total") val xpTotal: Int = 0,
    val level: Int = 1,
    @SerialName("level_progress_percent") val levelProgressPercent: Int = 0,
    @SerialName("xp_to_next_level") val xpToNextLevel: Int = 0,
    @SerialName("invited_friends") val invitedFriends: Int = 0,
    @SerialName("bonus_days_total") val bonusDaysTotal: Int = 0,
    @SerialName("current_streak_days") val currentStreakDays: Int = 0,
    @SerialName("referral_link") val referralLink: String = "",
    @SerialName("rewards_count") val rewardsCount: Int = 0,
    @SerialName("paid_friends") val paidFriends: Int = 0,
    @SerialName("referral_code") val referralCode: String = "",
    @SerialName("vpn_time_today_seconds") val vpnTimeTodaySeconds: Long = 0L,
    @SerialName("vpn_time_month_seconds") val vpnTimeMonthSeconds: Long = 0L,
    @SerialName("vpn_time_total_seconds") val vpnTimeTotalSeconds: Long = 0L,
    @SerialName("longest_session_seconds") val longestSessionSeconds: Long = 0L,
    @SerialName("stability_percent") val stabilityPercent: Int? = null,
    @SerialName("level_xp_start") val levelXpStart: Int = 0,
    @SerialName("next_level_xp") val nextLevelXp: Int = 0,
    @SerialName("xp_into_level") val xpIntoLevel: Int = 0,
    @SerialName("days_with_us") val daysWithUs: Int = 0,
    @SerialName("purchased_days_total") val purchasedDaysTotal: Int = 0,
    @SerialName("subscription_days_left") val subscriptionDaysLeft: Int = 0,
    @SerialName("money_spent_usd_cents") val moneySpentUsdCents: Int = 0,
    @SerialName("xp_today") val xpToday: Int = 0,
    @SerialName("best_streak_days") val bestStreakDays: Int = 0,
    @SerialName("rewarded_vpn_days_7d") val rewardedVpnDays7d: Int = 0,
    @SerialName("rewarded_vpn_days_30d") val rewardedVpnDays30d: Int = 0,
    @SerialName("raw_session_counts") val rawSessionCounts: Map<String, Int> = emptyMap(),
    @SerialName("rewarded_session_counts") val rewardedSessionCounts: Map<String, Int> = emptyMap(),
    @SerialName("raw_vpn_time_seconds") val rawVpnTimeSeconds: Map<String, Long> = emptyMap(),
    @SerialName("rewarded_vpn_time_seconds") val rewardedVpnTimeSeconds: Map<String, Long> = emptyMap(),
    @SerialName("capped_days_count") val cappedDaysCount: Int = 0,
    @SerialName("flagged_days_count") val flaggedDaysCount: Int = 0,
    @SerialName("club_xp_limits") val clubXpLimits: Map<String, Int> = emptyMap(),
    @SerialName("club_xp_history_total_count") val clubXpHistoryTotalCount: Int = 0,
    @SerialName("club_xp_breakdown") val clubXpBreakdown: List<ClubXpBreakdownItemSnapshot> = emptyList(),
    @SerialName("club_xp_history") val clubXpHistory: List<ClubXpHistoryItemSnapshot> = emptyList(),
    @SerialName("club_xp_streak_targets") val clubXpStreakTargets: ClubXpStreakTargetsSnapshot = ClubXpStreakTargetsSnapshot(),
    @SerialName("club_xp_streak_progress") val clubXpStreakProgress: ClubXpStreakProgressSnapshot =
        ClubXpStreakProgressSnapshot(),
)
