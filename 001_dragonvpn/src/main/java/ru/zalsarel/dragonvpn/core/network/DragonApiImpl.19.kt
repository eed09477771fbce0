package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

/**
 * Each call appends a fixed path to baseUrl, so a baseUrl ending in a slash yields a double slash.
 */
class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String,
    private val accessTokenProvider: suspend (forceRefresh: Boolean) -> String?,
    private val tokenRefresher: (suspend () -> Boolean)? = null,
) : DragonApi {

    /**
     * This is the only mobile path; the other two calls use desktop paths.
     */
    override suspend fun vpnEgressDiagnostics(): VpnEgressDiagnosticsResponse = withAutoRefresh {
        client.get("$baseUrl/v1/mobile/vpn/diagnostics/egress") { addAuth() }.body()
    }

    override suspend fun singboxConfig(): SingboxConfigResponse = withAutoRefresh {
        client.get("$baseUrl/v1/desktop/vpn/singbox-config") { addAuth() }.body()
    }

    override suspend fun homeGatewayStatus(): HomeGatewayLeaseResponse = withAutoRefresh {
        client.get("$baseUrl/v1/desktop/home-gateway/status") { addAuth() }.body()
    }

}
