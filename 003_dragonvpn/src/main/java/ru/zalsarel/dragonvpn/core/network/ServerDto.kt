/*
 * Describes one server as decoded by kotlinx.serialization, where id and name must be present in
 * the input.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.Serializable

/**
 * Every other property has a default, so a missing key decodes to that default instead of failing.
 */
@Serializable
data class ServerDto(
    val id: Long,
    val name: String,
    val country: String? = null,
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
)
