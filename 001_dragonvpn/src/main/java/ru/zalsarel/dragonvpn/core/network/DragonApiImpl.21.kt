package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.get
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

// This file shows part 21 of 26 of the DragonApiImpl class. This part holds the
// requests that release a home gateway lease, fetch the server list and select a server.
// Members used here and declared in other parts:
//   fun addAuth(builder: HttpRequestBuilder)
//   suspend fun <T> withAutoRefresh(refresh: Boolean = false, block: suspend () -> T): T
//   private fun installationIdHash(): String
class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String
) : DragonApi {
    /**
     * Auth is added inside the block, so every run of it by withAutoRefresh builds the request
     * with current credentials.
     */
    override suspend fun releaseHomeGateway(leaseId: String): HomeGatewayLeaseResponse = withAutoRefresh {
        val response = client.post("$baseUrl/v1/desktop/home-gateway/release") {
            addAuth(this)
            contentType(ContentType.Application.Json)
            setBody(HomeGatewayLeaseRequest(installationIdHash(), leaseId))
        }
        // The target type comes from the function's declared return type.
        response.body()
    }

    override suspend fun servers(): ServersResponse = withAutoRefresh {
        val response = client.get("$baseUrl/v1/desktop/servers") { addAuth(this) }
        response.body()
    }

    override suspend fun selectServer(serverId: Long): SelectServerResponse = withAutoRefresh {
        // A Long prints only digits and an optional minus sign, so it needs no path escaping.
        val response = client.post("$baseUrl/v1/desktop/servers/$serverId/select") { addAuth(this) }
        response.body()
    }
}
