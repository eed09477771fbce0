package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Снимок голосования Клуба по странам.
 *
 * `selected_country_code` — выбранная страна (может отсутствовать),
 * `countries` — голоса по странам, `total_votes` — общее число голосов.
 */
@Serializable
data class ClubVotingSnapshot(
    @SerialName("total_votes") val totalVotes: Int = 0,
    @SerialName("selected_country_code") val selectedCountryCode: String? = null,
    val countries: List<ClubVoteCountrySnapshot> = emptyList(),
)
