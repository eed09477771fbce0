/*
 * Response body holding a selected server and optional VPN settings.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.Serializable

/**
 * Because vpn defaults to null, payloads without it still deserialize.
 */
@Serializable
data class SelectServerResponse(
    val server: ServerDto,
    val vpn: VpnDto? = null
)
