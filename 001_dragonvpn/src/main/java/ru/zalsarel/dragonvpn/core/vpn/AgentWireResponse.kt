/*
 * Models a serialized response whose snake_case keys map onto these Kotlin properties through
 * kotlinx.serialization.
 */
package ru.zalsarel.dragonvpn.core.vpn

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Error code, message and gateway status default to null, so input that leaves out those keys
 * still decodes, while the other five fields are required.
 */
@Serializable
data class AgentWireResponse(
    @SerialName("protocol_version")
    val protocolVersion: Int,
    @SerialName("request_id")
    val requestId: String,
    @SerialName("generation_id")
    val generationId: Long,
    val ok: Boolean,
    val status: String,
    @SerialName("error_code")
    val errorCode: String? = null,
    val message: String? = null,
    @SerialName("gateway_status")
    val gatewayStatus: GatewayStatusSnapshot? = null,
)
