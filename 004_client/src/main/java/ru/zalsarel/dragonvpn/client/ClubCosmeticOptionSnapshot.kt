/*
 * Describes one club cosmetic option as a kotlinx.serialization data class, holding its unlock and
 * selection flags, Russian and English titles and subtitles, unlock requirements and visual
 * settings.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional and a missing
 * key decodes to its default, such as rarity "common" or an empty requirement list; SerialName
 * maps snake_case JSON keys onto camelCase properties.
 */
@Serializable
data class ClubCosmeticOptionSnapshot(
    val id: String = "",
    val unlocked: Boolean = false,
    val selected: Boolean = false,
    @SerialName("unlock_rule")
    val unlockRule: String = "",
    val token: String = "",
    @SerialName("title_ru")
    val titleRu: String = "",
    @SerialName("title_en")
    val titleEn: String = "",
    @SerialName("subtitle_ru")
    val subtitleRu: String = "",
    @SerialName("subtitle_en")
    val subtitleEn: String = "",
    @SerialName("image_url")
    val imageUrl: String? = null,
    @SerialName("unlock_requirements")
    val unlockRequirements: List<ClubUnlockRequirementSnapshot> = emptyList(),
    val rarity: String = "common",
    @SerialName("visual_style")
    val visualStyle: String = "clean",
    val motif: String = "",
    val material: String = "",
    @SerialName("visual_seed")
    val visualSeed: Int = -1,
    @SerialName("primary_color")
    val primaryColor: String = "",
    @SerialName("secondary_color")
    val secondaryColor: String = "",
    @SerialName("glow_strength")
    val glowStrength: Int = -1,
    @SerialName("baked_frame")
    val bakedFrame: Boolean = false,
)
