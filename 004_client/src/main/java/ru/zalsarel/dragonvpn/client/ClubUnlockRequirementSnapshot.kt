package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Одно условие открытия клуба. */
@Serializable
data class ClubUnlockRequirementSnapshot(
    @SerialName("label_ru") val labelRu: String = "",
    @SerialName("label_en") val labelEn: String = "",
    val current: Int = 0,
    val target: Int = 1,
    @SerialName("unit_ru") val unitRu: String = "",
    @SerialName("unit_en") val unitEn: String = "",
    val done: Boolean = false
)
