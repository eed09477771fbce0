/*
 * Builds and checks the JSON messages exchanged with the agent. encodeRequest and
 * encodeGatewayEnableRequest wrap a command in the same envelope of protocol version, request id
 * and generation id, plus an optional payload. decodeResponse parses a reply into
 * AgentWireResponse. On the gateway path validateGatewayEnablePayload runs first, so a bad payload
 * throws IllegalArgumentException with a short error code and nothing is encoded.
 */
package ru.zalsarel.dragonvpn.core.vpn

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object AgentWireCodec {
    const val protocolVersion: Int = 1
    const val pipeName: String = "DraconVpn.Agent.v1"

    /**
     * Character limits enforced by validateGatewayEnablePayload. The subnet limit is checked
     * before the string is split.
     */
    const val maxGatewaySsidCharacters = 32
    const val maxGatewayCredentialReferenceCharacters = 256
    const val maxGatewayCorrelationCharacters = 128
    const val maxGatewaySubnetCharacters = 43

    /**
     * Every encode and decode call here uses this instance. Unknown keys in a response are skipped
     * instead of failing. With explicitNulls off, null properties are left out when encoding, and
     * absent ones decode as null.
     */
    private val json: Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    fun encodeRequest(
        requestId: String,
        generationId: Long,
        command: AgentWireCommand,
        runtimeConfig: String? = null,
        selectedServerId: String? = null,
        killSwitchEnabled: Boolean = false,
    ): String {
        // A payload is built only when runtimeConfig is given. Without it, selectedServerId and
        // killSwitchEnabled are dropped, so a call with only the defaults sends just the envelope.
        val payload =
            runtimeConfig?.let {
                buildJsonObject {
                    put("runtime_config", it)
                    selectedServerId?.let { id -> put("selected_server_id", id) }
                    put("kill_switch_enabled", killSwitchEnabled)
                }
            }
        val request =
            buildJsonObject {
                put("protocol_version", protocolVersion)
                put("request_id", requestId)
                put("generation_id", generationId)
                put("command", command.wireName)
                payload?.let { put("payload", it) }
            }
        return json.encodeToString(request)
    }

    fun decodeResponse(wire: String): AgentWireResponse = json.decodeFromString(wire)

    fun encodeGatewayEnableRequest(
        requestId: String,
        generationId: Long,
        payload: GatewayEnablePayload,
    ): String {
        // Reject an invalid payload before anything is encoded.
        validateGatewayEnablePayload(payload)
        val request =
            buildJsonObject {
                put("protocol_version", protocolVersion)
                put("request_id", requestId)
                put("generation_id", generationId)
                put("command", AgentWireCommand.GatewayEnable.wireName)
                put("payload", json.encodeToJsonElement(GatewayEnablePayload.serializer(), payload))
            }
        return json.encodeToString(request)
    }

    fun validateGatewayEnablePayload(payload: GatewayEnablePayload) {
        // Each require throws IllegalArgumentException whose message is the code in braces. Checks
        // run in order, so only the first failing field is reported.
        require(payload.upstreamInterfaceIndex in 1..65535) { "invalid_gateway_interface_index" }
        require(payload.downstreamMode in setOf("mobile_hotspot", "internet_connection_sharing")) {
            "invalid_gateway_downstream_mode"
        }
        require(
            payload.ssid.isNotBlank() &&
                payload.ssid.length <= maxGatewaySsidCharacters &&
                payload.ssid.none(Char::isISOControl),
        ) { "invalid_gateway_ssid" }
        // A credential reference that contains vless in any letter case is refused.
        require(
            payload.protectedCredentialReference.isNotBlank() &&
                payload.protectedCredentialReference.length <= maxGatewayCredentialReferenceCharacters &&
                payload.protectedCredentialReference.none(Char::isISOControl) &&
                !payload.protectedCredentialReference.contains("vless", ignoreCase = true),
        ) { "invalid_gateway_credential_reference" }
        require(
            payload.correlationId.isNotBlank() &&
                payload.correlationId.length <= maxGatewayCorrelationCharacters &&
                payload.correlationId.none(Char::isISOControl),
        ) { "invalid_gateway_correlation_id" }
        require(payload.subnet.isSafeGatewaySubnet()) { "invalid_gateway_subnet" }
    }

    private fun String.isSafeGatewaySubnet(): Boolean {
        if (length > maxGatewaySubnetCharacters) return false
        val parts = split('/')
        if (parts.size != 2 || parts[1] != "24") return false
        val octets = parts[0].split('.').mapNotNull { it.toIntOrNull() }
        if (octets.size != 4 || octets.any { it !in 0..255 }) return false
        val first = octets[0]
        val second = octets[1]
        val third = octets[2]
        val fourth = octets[3]
        return first == 192 && second == 168 && third !in setOf(0, 1) && fourth == 0
    }
}
