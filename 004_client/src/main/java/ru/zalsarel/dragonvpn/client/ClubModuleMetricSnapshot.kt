/*
 * Carries one metric's key, value and its plain, Russian and English labels.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent serialized keys decode as empty strings.
 */
@Serializable
data class ClubModuleMetricSnapshot(
    val key: String = "",
    val label: String = "",
    @SerialName("label_ru") val labelRu: String = "",
    @SerialName("label_en") val labelEn: String = "",
    val value: String = "",
)
