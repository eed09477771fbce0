/*
 * Turns agent commands into JSON request strings and parses the agent's JSON replies into
 * AgentWireResponse. Each request carries the protocol version, request id, generation id and
 * command wire name.
 */
package ru.zalsarel.dragonvpn.core.vpn

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.put

object AgentWireCodec {
    const val protocolVersion: Int = 1
    const val pipeName: String = "DraconVpn.Agent.v1"

    /**
     * Unknown reply fields are ignored, and with explicitNulls off, absent nullable fields decode
     * as null.
     */
    private val json = Json {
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
        // A payload exists only when runtimeConfig is non-null. For example, a Status request with
        // no config sends no server id and no kill-switch flag.
        val payload = runtimeConfig?.let {
            buildJsonObject {
                put("runtime_config", it)
                selectedServerId?.let { server -> put("selected_server_id", server) }
                put("kill_switch_enabled", killSwitchEnabled)
            }
        }
        return json.encodeToString(
            JsonObject.serializer(),
            buildJsonObject {
                put("protocol_version", protocolVersion)
                put("request_id", requestId)
                put("generation_id", generationId)
                put("command", command.wireName)
                payload?.let { put("payload", it) }
            },
        )
    }

    /**
     * Throws if the wire text is not valid JSON for AgentWireResponse.
     */
    fun decodeResponse(wire: String): AgentWireResponse {
        return json.decodeFromString(AgentWireResponse.serializer(), wire)
    }
}
