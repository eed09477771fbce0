/*
 * Serializable request body that sends a country code as country_code.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClubVoteRequest(
    @SerialName("country_code") val countryCode: String,
)
