package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

// This part of DragonApiImpl holds the suspending calls that fetch the VLESS link,
// the sing-box config and the server list, each with auto refresh.
// Used here, declared in other parts:
//   private fun HttpRequestBuilder.addAuth()
//   private suspend fun <T> withAutoRefresh(refresh: Boolean = false, block: suspend () -> T): T
class DragonApiImpl(private val client: HttpClient, private val baseUrl: String) : DragonApi {

    // --- API methods ---

    override suspend fun vlessLink(): LinkResponse = withAutoRefresh {
        // addAuth sits inside the block, so if withAutoRefresh runs the block again, the request
        // and its auth are rebuilt rather than reused.
        val resp = client.get("$baseUrl/v1/desktop/vpn/vless-link") {
            addAuth()
        }
        // Decoding also happens inside the block, so a failure here reaches withAutoRefresh.
        resp.body<LinkResponse>()
    }

    override suspend fun singboxConfig(): SingboxConfigResponse = withAutoRefresh {
        val resp = client.get("$baseUrl/v1/desktop/vpn/singbox-config") {
            addAuth()
        }
        resp.body<SingboxConfigResponse>()
    }

    override suspend fun servers(): ServersResponse = withAutoRefresh {
        val resp = client.get("$baseUrl/v1/desktop/servers") {
            addAuth()
        }
        resp.body<ServersResponse>()
    }

}
