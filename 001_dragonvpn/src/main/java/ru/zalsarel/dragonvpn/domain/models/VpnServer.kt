/*
 * Describes one VPN server as an immutable value carrying location, connection, status and
 * measurement fields.
 */
package ru.zalsarel.dragonvpn.domain.models

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization decoding fills missing keys; absent ping
 * and load stay null.
 */
@Serializable
data class VpnServer(
    val id: Long = 0L,
    val name: String = "",
    val country: String = "",
    val city: String = "",
    val flag: String = "",
    val host: String? = null,
    val inboundTag: String? = null,
    val isMain: Boolean = false,
    val isActive: Boolean = true,
    val selected: Boolean = false,
    val recommended: Boolean = false,
    val pingMs: Int? = null,
    val loadPercent: Float? = null,
    val countryCode: String = "",
    val weight: Int = 0,
    val color: String = "",
)
