/*
 * Holds a club status record decoded with kotlinx.serialization, mapping snake_case JSON keys onto
 * camelCase properties and using defaults for any key that is absent.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an empty JSON object decodes to code "newcomer", source
 * "automatic", manualPreview false and empty strings for the rest.
 */
@Serializable
data class ClubStatusSnapshot(
    val code: String = "newcomer",
    @SerialName("manual_preview") val manualPreview: Boolean = false,
    val token: String = "",
    @SerialName("title_ru") val titleRu: String = "",
    @SerialName("title_en") val titleEn: String = "",
    @SerialName("description_ru") val descriptionRu: String = "",
    @SerialName("description_en") val descriptionEn: String = "",
    @SerialName("unlock_hint_ru") val unlockHintRu: String = "",
    @SerialName("unlock_hint_en") val unlockHintEn: String = "",
    @SerialName("unlock_rule") val unlockRule: String = "",
    val source: String = "automatic",
)
