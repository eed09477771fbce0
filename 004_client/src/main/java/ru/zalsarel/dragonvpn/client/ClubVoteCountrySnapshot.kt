/*
 * Holds one country's entry in a club vote, decoded from snake_case JSON: names in two languages,
 * region, sort position, vote tallies and selection.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so absent keys decode to empty text, zero counts, region "other"
 * and unselected; voteCount reads all_vote_count.
 */
@Serializable
data class ClubVoteCountrySnapshot(
    @SerialName("country_code")
    val countryCode: String = "",
    @SerialName("flag_emoji")
    val flagEmoji: String = "",
    @SerialName("name_ru")
    val nameRu: String = "",
    @SerialName("name_en")
    val nameEn: String = "",
    val region: String = "other",
    @SerialName("sort_order")
    val sortOrder: Int = 0,
    @SerialName("all_vote_count")
    val voteCount: Int = 0,
    @SerialName("paid_vote_count")
    val paidVoteCount: Int = 0,
    @SerialName("is_selected")
    val selected: Boolean = false
)
