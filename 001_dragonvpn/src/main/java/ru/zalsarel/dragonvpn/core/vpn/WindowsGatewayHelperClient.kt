/*
 * Sends gateway helper requests built by GatewayHelperProtocolCodec over a pipe transport and
 * returns each reply as a Result. Every call goes through exchange, which runs on the IO
 * dispatcher, turns thrown errors into failures and accepts only a protocol version 1 reply that
 * echoes the request id and has ok set.
 */
package ru.zalsarel.dragonvpn.core.vpn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class WindowsGatewayHelperClient(
    private val transport: GatewayHelperPipeTransport = WindowsGatewayHelperPipeTransport()
) : GatewayHelperClient {

    /**
     * Health also requires the state "running" in any letter case; any other state becomes a
     * failure.
     */
    override suspend fun health(): Result<GatewayHelperResponse> {
        return exchange(GatewayHelperProtocolCodec.encodeHealth())
            .mapCatching { response ->
                check(response.state.equals("running", ignoreCase = true)) { "gateway_helper_invalid_health_state" }
                response
            }
    }

    override suspend fun status(): Result<GatewayHelperResponse> {
        return exchange(GatewayHelperProtocolCodec.encodeStatus())
    }

    override suspend fun capability(): Result<GatewayHelperResponse> {
        return exchange(GatewayHelperProtocolCodec.encodeCapability())
    }

    override suspend fun configure(ssid: String, password: String): Result<GatewayHelperResponse> {
        return exchange(GatewayHelperProtocolCodec.encodeConfigure(ssid, password))
    }

    private suspend fun exchange(request: String): Result<GatewayHelperResponse> {
        return withContext(Dispatchers.IO) {
            runCatching {
                // The response must echo the request's id so stale or foreign replies are rejected.
                val requestId = Json.parseToJsonElement(request).jsonObject["requestId"]?.toString()?.trim('"')
                    ?: error("gateway_helper_request_id_missing")
                // The id is read before sending, so a request without one fails without touching
                // the transport.
                val response = GatewayHelperProtocolCodec.decodeResponse(transport.exchange(request))
                check(response.protocolVersion == 1) { "gateway_helper_protocol_mismatch" }
                check(response.requestId == requestId) { "gateway_helper_response_mismatch" }
                response
            }.mapCatching { response ->
                if (response.ok) {
                    response
                } else {
                    // A reply with ok false fails with the helper's reason, or a default code when
                    // reason is null.
                    throw IllegalStateException(response.reason ?: "gateway_helper_rejected")
                }
            }
        }
    }
}
