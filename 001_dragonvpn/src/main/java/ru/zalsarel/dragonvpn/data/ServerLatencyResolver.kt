/*
 * Applies a measured latency to a server, with both the gate and the probe injected as functions.
 * The gate defaults to always allowing measurement. When the gate is closed, the endpoint is null
 * or the probe returns null, the server comes back untouched.
 */
package ru.zalsarel.dragonvpn.data

import ru.zalsarel.dragonvpn.domain.models.VpnServer

class ServerLatencyResolver(
    private val canMeasureLatency: () -> Boolean = { true },
    private val measureLatency: (host: String, port: Int) -> Int?,
) {
    fun canMeasure(): Boolean = canMeasureLatency()

    fun resolve(server: VpnServer, endpoint: ServerEndpoint?): VpnServer {
        if (!canMeasureLatency()) return server
        if (endpoint == null) {
            return server
        }
        val measuredPing = measureLatency(endpoint.host, endpoint.port) ?: return server
        // The original object is reused when the measured ping equals the current one.
        return if (measuredPing == server.pingMs) server else server.copy(pingMs = measuredPing)
    }
}
