/*
 * Holds one server entry decoded from JSON by kotlinx.serialization as an immutable data class.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Fields with defaults may be absent from the JSON. The country code is read from "country_code"
 * or the alternative name "countryCode", and is empty when neither key appears.
 */
@Serializable
data class ServerDto(
    val id: Long,
    val name: String,
    val country: String? = null,
    @SerialName("country_code")
    @JsonNames("countryCode")
    val countryCode: String = "",
    val city: String? = null,
    val flag: String = "",
    val host: String? = null,
    val inboundTag: String? = null,
    val isMain: Boolean = false,
    val isActive: Boolean = true,
    val isSelected: Boolean = false,
    val isRecommended: Boolean = false,
    val pingMs: Int? = null,
    val loadPercent: Float? = null,
    val weight: Int = 0,
    val color: String = "",
)
