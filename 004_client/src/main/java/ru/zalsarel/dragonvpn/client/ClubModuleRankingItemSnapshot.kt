/*
 * Holds one ranking entry decoded with kotlinx.serialization: a key, a flag, plain, Russian and
 * English titles and subtitles, and an integer value.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing a key still decodes, using an empty string or zero.
 */
@Serializable
data class ClubModuleRankingItemSnapshot(
    val key: String = "",
    val flag: String = "",
    val title: String = "",
    @SerialName("title_ru") val titleRu: String = "",
    @SerialName("title_en") val titleEn: String = "",
    val subtitle: String = "",
    @SerialName("subtitle_ru") val subtitleRu: String = "",
    @SerialName("subtitle_en") val subtitleEn: String = "",
    val value: Int = 0,
)
