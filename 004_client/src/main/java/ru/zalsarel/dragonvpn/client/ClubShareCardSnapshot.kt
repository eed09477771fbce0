/*
 * Holds a shareable club card's content as a kotlinx-serialization model, mapping snake_case JSON
 * keys to Russian and English title and text fields.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON lacking any key still decodes, with empty strings for the
 * texts and link.
 */
@Serializable
data class ClubShareCardSnapshot(
    val style: String = "achievement_v1",
    @SerialName("title_ru") val titleRu: String = "",
    @SerialName("title_en") val titleEn: String = "",
    @SerialName("text_ru") val textRu: String = "",
    @SerialName("text_en") val textEn: String = "",
    @SerialName("referral_link") val referralLink: String = "",
    @SerialName("logo_text") val logoText: String = "Dracon VPN",
    val accent: String = "#F59E0B",
)
