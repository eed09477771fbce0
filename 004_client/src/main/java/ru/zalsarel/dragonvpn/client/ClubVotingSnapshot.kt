/*
 * Holds club voting data decoded by kotlinx.serialization, with snake_case JSON keys mapped onto
 * the properties.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing keys decode to zero votes, no selected country and
 * empty lists.
 */
@Serializable
data class ClubVotingSnapshot(
    @SerialName("total_votes") val totalVotes: Int = 0,
    @SerialName("selected_country_code") val selectedCountryCode: String? = null,
    val countries: List<ClubVoteCountrySnapshot> = emptyList(),
    @SerialName("profile_countries") val profileCountries: List<ClubVoteCountrySnapshot> = emptyList(),
)
