/*
 * One link item with plain, Russian and English titles and a URL.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Empty-string defaults let input missing any of these keys still decode.
 */
@Serializable
data class ClubModuleLinkItemSnapshot(
    val title: String = "",
    @SerialName("title_ru") val titleRu: String = "",
    @SerialName("title_en") val titleEn: String = "",
    val url: String = "",
)
