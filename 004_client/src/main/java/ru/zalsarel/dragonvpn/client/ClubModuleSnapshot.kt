/*
 * Holds one club module decoded by kotlinx.serialization from snake_case JSON keys, with paired
 * Russian and English text fields and nested metric, ranking and link lists. Every property has a
 * default, so a payload that omits any key still decodes.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Non-text defaults: moduleKind and statusCode fall back to "coming_soon", isEnabled to true,
 * isGeneric to false and sortOrder to 0. The metrics property has no SerialName, so its JSON key
 * is its Kotlin name.
 */
@Serializable
data class ClubModuleSnapshot(
    @SerialName("module_key") val moduleKey: String = "",
    @SerialName("module_kind") val moduleKind: String = "coming_soon",
    @SerialName("status_code") val statusCode: String = "coming_soon",
    @SerialName("status_label_ru") val statusLabelRu: String = "",
    @SerialName("status_label_en") val statusLabelEn: String = "",
    @SerialName("title_ru") val titleRu: String = "",
    @SerialName("title_en") val titleEn: String = "",
    @SerialName("subtitle_ru") val subtitleRu: String = "",
    @SerialName("subtitle_en") val subtitleEn: String = "",
    @SerialName("badge_ru") val badgeRu: String = "",
    @SerialName("badge_en") val badgeEn: String = "",
    @SerialName("icon_key") val iconKey: String = "",
    @SerialName("is_enabled") val isEnabled: Boolean = true,
    @SerialName("sort_order") val sortOrder: Int = 0,
    @SerialName("body_ru") val bodyRu: String = "",
    @SerialName("body_en") val bodyEn: String = "",
    @SerialName("action_label_ru") val actionLabelRu: String = "",
    @SerialName("action_label_en") val actionLabelEn: String = "",
    @SerialName("action_url") val actionUrl: String = "",
    val metrics: List<ClubModuleMetricSnapshot> = emptyList(),
    @SerialName("ranking_items") val rankingItems: List<ClubModuleRankingItemSnapshot> = emptyList(),
    @SerialName("link_items") val linkItems: List<ClubModuleLinkItemSnapshot> = emptyList(),
    @SerialName("is_generic") val isGeneric: Boolean = false,
)
