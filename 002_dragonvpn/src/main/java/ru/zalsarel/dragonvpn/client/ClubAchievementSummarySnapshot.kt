/*
 * Holds four club achievement counters, read from and written to snake_case JSON keys with
 * kotlinx.serialization.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A key missing from the input decodes as 0, so an empty JSON object gives all-zero counts.
 */
@Serializable
data class ClubAchievementSummarySnapshot(
    @SerialName("total_count")
    val totalCount: Int = 0,
    @SerialName("unlocked_count")
    val unlockedCount: Int = 0,
    @SerialName("claimable_count")
    val claimableCount: Int = 0,
    @SerialName("claimed_count")
    val claimedCount: Int = 0,
)
