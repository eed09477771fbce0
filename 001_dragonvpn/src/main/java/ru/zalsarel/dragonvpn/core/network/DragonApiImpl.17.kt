package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post

// Holds the HTTP client and base URL fields, and the suspend calls that fetch the VPN account,
// trigger a sync, and fetch the VLESS link.
// Members used here but declared elsewhere in the class:
//   fun addAuth(builder: HttpRequestBuilder)
//   suspend fun <T> withAutoRefresh(refresh: Boolean = false, block: suspend () -> T): T
class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String
) : DragonApi {

    override suspend fun vpnAccount(): VpnDto = withAutoRefresh {
        client.get("$baseUrl/v1/desktop/vpn/account") {
            // Auth is attached inside the withAutoRefresh block, so every run of the block builds
            // its own authorised request.
            addAuth(this)
        }.body()
    }

    /**
     * POST, unlike the two GET calls; the reply is read as the same VpnDto that vpnAccount
     * returns.
     */
    override suspend fun syncVpn(): VpnDto = withAutoRefresh {
        client.post("$baseUrl/v1/desktop/vpn/sync") {
            addAuth(this)
        }.body()
    }

    override suspend fun vlessLink(): LinkResponse = withAutoRefresh {
        client.get("$baseUrl/v1/desktop/vpn/vless-link") {
            addAuth(this)
        }.body()
    }
}
