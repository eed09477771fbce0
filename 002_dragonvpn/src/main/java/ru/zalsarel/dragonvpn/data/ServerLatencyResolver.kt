/*
 * Updates a server's ping by measuring latency to its host through injected functions. It returns
 * the same instance when measurement is disabled, fails, or matches the stored value.
 */
package ru.zalsarel.dragonvpn.data

import ru.zalsarel.dragonvpn.domain.models.VpnServer

class ServerLatencyResolver(
    private val canMeasureLatency: () -> Boolean = { true },
    private val measureLatency: (String) -> Int?,
) {
    fun canMeasure(): Boolean = canMeasureLatency()

    fun resolve(server: VpnServer): VpnServer {
        if (!canMeasureLatency()) return server
        val measured = measureLatency(server.host) ?: return server
        return if (measured != server.pingMs) server.copy(pingMs = measured) else server
    }
}
