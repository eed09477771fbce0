/*
 * Holds a VPN status record that kotlinx.serialization decodes from JSON, with a username, access
 * links, a QR payload and timestamps.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Every property has a default, so a key missing from the JSON gives status "missing" or null.
 */
@Serializable
data class VpnDto(
    val status: String = "missing",
    val vpnUsername: String? = null,
    @JsonNames("subscriptionUrl")
    val subscriptionUrl: String? = null,
    @JsonNames("vlessUrl")
    val vlessUrl: String? = null,
    @JsonNames("qrPayload")
    val qrPayload: String? = null,
    val expiresAt: Long? = null,
    val lastSyncedAt: Long? = null
)
