/*
 * Holds one decoded reply from the wire protocol: snake_case serialized keys map to the camelCase
 * properties, and an absent error_code or message becomes null.
 */
package ru.zalsarel.dragonvpn.core.vpn

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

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
)
