/*
 * Carries one serializable breakdown entry pairing a source code and category with Russian and
 * English titles, an event count and a total XP.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClubXpBreakdownItemSnapshot(
    @SerialName("source_code")
    val sourceCode: String = "",
    val category: String = "",
    @SerialName("title_ru")
    val titleRu: String = "",
    @SerialName("title_en")
    val titleEn: String = "",
    @SerialName("event_count")
    val eventCount: Int = 0,
    @SerialName("total_xp")
    val totalXp: Int = 0,
)
