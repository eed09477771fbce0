/*
 * Holds one helper reply: protocol version, request id, success flag, state, optional details and
 * raw text.
 */
package ru.zalsarel.dragonvpn.core.vpn

data class GatewayHelperResponse(
    val protocolVersion: Int,
    val requestId: String,
    val ok: Boolean,
    val state: String,
    val reason: String? = null,
    val profileName: String? = null,
    val adapterId: String? = null,
    val clientCount: Int = 0,
    val raw: String = "",
)
