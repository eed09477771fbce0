package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

class DragonApiImpl(
    private val client: HttpClient,
    val baseUrl: String,
) : DragonApi {
    override suspend fun claimHomeGateway(): HomeGatewayLeaseResponse = withAutoRefresh {
        // The whole request, including addAuth, sits inside the block given to withAutoRefresh, so
        // any rerun of that block rebuilds its headers.
        client.post("$baseUrl/v1/desktop/home-gateway/claim") {
            addAuth()
            // The JSON content type lets Ktor pick a JSON serializer for the request body.
            contentType(ContentType.Application.Json)
            setBody(HomeGatewayClaimRequest(installationIdHash()))
        }.body()
    }

    override suspend fun heartbeatHomeGateway(leaseId: String): HomeGatewayLeaseResponse = withAutoRefresh {
        client.post("$baseUrl/v1/desktop/home-gateway/heartbeat") {
            addAuth()
            contentType(ContentType.Application.Json)
            // Sends the same installation hash as the claim, plus leaseId.
            setBody(HomeGatewayLeaseRequest(installationIdHash(), leaseId))
        }.body()
    }
}
