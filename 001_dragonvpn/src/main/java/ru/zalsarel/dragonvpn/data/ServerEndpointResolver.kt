/*
 * Finds the host and port to probe for a VPN server by matching its normalized host against
 * outbound candidates extracted from a config string.
 */
package ru.zalsarel.dragonvpn.data

import ru.zalsarel.dragonvpn.core.vpn.SingboxConfigBuilder
import ru.zalsarel.dragonvpn.domain.models.VpnServer

object ServerEndpointResolver {
    // Resolves only when every outbound for the server's host agrees on a single port
    fun resolve(server: VpnServer, config: String?): ServerEndpoint? {
        val host = normalizeHost(server.host) ?: return null
        if (config.isNullOrBlank()) return null
        // A parse failure in the config builder is swallowed and treated as no endpoint.
        val outbounds = runCatching { SingboxConfigBuilder.extractOutboundCandidates(config) }.getOrNull() ?: return null
        val matched = outbounds.filter { normalizeHost(it.server) == host }
        if (matched.isEmpty()) return null
        // Ports [443, 443] resolve to 443, while [443, 8443] are ambiguous and give null.
        val port = matched.map { it.port }.distinct().singleOrNull() ?: return null
        return ServerEndpoint(host = host, port = port)
    }

    /**
     * For example, "[2001:db8::1]" becomes "2001:db8::1" and "Example.COM." becomes "example.com";
     * a blank result is null, so blank hosts never match.
     */
    private fun normalizeHost(value: String?): String? = value?.trim()
        ?.removeSurrounding("[", "]")
        ?.trimEnd('.')
        ?.lowercase()
        ?.takeIf { it.isNotBlank() }
}
