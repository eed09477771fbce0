/*
 * Serializable leaderboard payload with an entry list, an optional separate entry, and flags.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when fields are absent; period then reads "all".
 */
@Serializable
data class ReferralLeaderboardSnapshot(
    val ok: Boolean = false,
    val period: String = "all",
    val items: List<ReferralLeaderboardEntrySnapshot> = emptyList(),
    val me: ReferralLeaderboardEntrySnapshot? = null,
    val participating: Boolean = false,
)
