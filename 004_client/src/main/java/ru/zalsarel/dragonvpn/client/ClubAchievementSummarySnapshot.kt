/*
 * Holds per-state achievement counts decoded from snake_case JSON fields with
 * kotlinx.serialization, and any field missing from the payload decodes as 0.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClubAchievementSummarySnapshot(
    @SerialName("total_count") val totalCount: Int = 0,
    @SerialName("unlocked_count") val unlockedCount: Int = 0,
    @SerialName("claimable_count") val claimableCount: Int = 0,
    @SerialName("claimed_count") val claimedCount: Int = 0,
    @SerialName("locked_count") val lockedCount: Int = 0,
)
