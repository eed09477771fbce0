/*
 * Serializable request body for enabling the gateway; @SerialName maps the multi-word fields to
 * snake_case keys, while ssid and subnet keep their property names.
 */
package ru.zalsarel.dragonvpn.core.vpn

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GatewayEnablePayload(
    @SerialName("upstream_interface_index") val upstreamInterfaceIndex: Int,
    @SerialName("downstream_mode") val downstreamMode: String,
    val ssid: String,
    @SerialName("protected_credential_reference") val protectedCredentialReference: String,
    val subnet: String,
    @SerialName("correlation_id") val correlationId: String,
)
