/*
 * Builds and reads the JSON messages exchanged with the gateway helper. Every request carries
 * protocolVersion, requestId and a numeric command. Configure adds ssid and password, and start
 * adds the upstream interface index. Each encoded request and each incoming response must be at
 * most 4096 UTF-8 bytes. decodeResponse maps either camelCase or snake_case keys onto
 * GatewayHelperResponse, with defaults for anything missing.
 */
package ru.zalsarel.dragonvpn.core.vpn

import java.util.UUID

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** Versioned JSON contract for the Windows gateway helper pipe. */
object GatewayHelperProtocolCodec {
    const val protocolVersion = 1
    const val pipeName = "DraconVpn.HomeGateway.Helper.v1"

    /**
     * Measured in UTF-8 bytes, not characters, so non-ASCII text reaches the limit with fewer
     * characters.
     */
    private const val maxWireBytes = 4096
    private const val capabilityCommand = 0
    private const val statusCommand = 1
    private const val configureCommand = 2
    private const val startCommand = 3
    private const val stopCommand = 4
    private const val healthCommand = 5

    @OptIn(ExperimentalSerializationApi::class)
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    fun encodeCapability(requestId: String = newRequestId()): String =
        encode(requestId, capabilityCommand)

    fun encodeStatus(requestId: String = newRequestId()): String =
        encode(requestId, statusCommand)

    /**
     * An ssid or password long enough to push the message past the size limit makes this throw
     * before anything is sent.
     */
    fun encodeConfigure(
        ssid: String,
        password: String,
        requestId: String = newRequestId(),
    ): String = buildJsonObject {
        put("protocolVersion", protocolVersion)
        put("requestId", requestId)
        put("command", configureCommand)
        put("ssid", ssid)
        put("password", password)
    }.toString().also(::checkSize)

    fun encodeStart(
        interfaceIndex: Int,
        requestId: String = newRequestId(),
    ): String = buildJsonObject {
        put("protocolVersion", protocolVersion)
        put("requestId", requestId)
        put("command", startCommand)
        put("upstreamInterfaceIndex", interfaceIndex)
    }.toString().also(::checkSize)

    fun encodeStop(requestId: String = newRequestId()): String =
        encode(requestId, stopCommand)

    fun encodeHealth(requestId: String = newRequestId()): String =
        encode(requestId, healthCommand)

    fun decodeResponse(wire: String): GatewayHelperResponse {
        // An oversized reply is rejected before it is parsed.
        checkSize(wire)
        // Throws if the reply is not a JSON object.
        val element = json.parseToJsonElement(wire).jsonObject
        return GatewayHelperResponse(
            protocolVersion = element["protocolVersion"]?.toString()?.toIntOrNull()
                ?: element["protocol_version"]?.toString()?.toIntOrNull()
                ?: 0,
            requestId = element["requestId"]?.toString()?.trim('"')
                ?: element["request_id"]?.toString()?.trim('"')
                ?: "",
            ok = element["ok"]?.toString()?.toBooleanStrictOrNull() ?: false,
            state = element["state"]?.takeIf { it !is JsonNull }?.toString()?.trim('"').orEmpty(),
            reason = element["reason"]?.takeIf { it !is JsonNull }?.toString()?.trim('"'),
            profileName = element["profileName"]?.takeIf { it !is JsonNull }?.toString()?.trim('"'),
            adapterId = element["adapterId"]?.takeIf { it !is JsonNull }?.toString()?.trim('"'),
            clientCount = element["clientCount"]?.toString()?.toIntOrNull() ?: 0,
            raw = wire,
        )
    }

    private fun encode(requestId: String, command: Int): String =
        buildJsonObject {
            put("protocolVersion", protocolVersion)
            put("requestId", requestId)
            put("command", command)
        }.toString().also(::checkSize)

    private fun checkSize(wire: String) {
        require(wire.toByteArray(Charsets.UTF_8).size <= maxWireBytes) {
            "gateway_helper_wire_too_large"
        }
    }

    /**
     * A random UUID, 36 characters with hyphens, is used when the caller passes no request id.
     */
    private fun newRequestId(): String = UUID.randomUUID().toString()
}
