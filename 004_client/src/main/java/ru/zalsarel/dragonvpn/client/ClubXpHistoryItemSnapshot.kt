/*
 * Holds one XP history entry read with kotlinx.serialization, mapping the snake_case JSON keys to
 * Kotlin properties through SerialName.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object missing any key still decodes: absent fields
 * become empty strings, zero or an empty list, except status, which becomes applied.
 */
@Serializable
data class ClubXpHistoryItemSnapshot(
    @SerialName("event_key")
    val eventKey: String = "",
    @SerialName("source_code")
    val sourceCode: String = "",
    val category: String = "",
    @SerialName("title_ru")
    val titleRu: String = "",
    @SerialName("title_en")
    val titleEn: String = "",
    @SerialName("description_ru")
    val descriptionRu: String = "",
    @SerialName("description_en")
    val descriptionEn: String = "",
    @SerialName("delta_xp")
    val deltaXp: Int = 0,
    val quantity: Int = 0,
    @SerialName("quantity_unit")
    val quantityUnit: String = "",
    @SerialName("event_ts")
    val eventTs: Long = 0L,
    @SerialName("period_key")
    val periodKey: String = "",
    val flags: List<String> = emptyList(),
    val status: String = "applied"
)
