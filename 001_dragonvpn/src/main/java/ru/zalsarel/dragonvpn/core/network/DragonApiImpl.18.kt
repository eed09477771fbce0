package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

/**
 * baseUrl is joined by string concatenation, so a trailing slash would yield a double slash in
 * every path.
 */
class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String,
) : DragonApi {

    /**
     * body() decodes into the declared return type, so each endpoint's response shape follows its
     * signature.
     */
    override suspend fun subscriptionLink(): LinkResponse = withAutoRefresh {
        client.get("$baseUrl/v1/mobile/vpn/subscription-link") {
            addAuth()
        }.body()
    }

    override suspend fun qrPayload(): LinkResponse = withAutoRefresh {
        client.get("$baseUrl/v1/mobile/vpn/qr") {
            addAuth()
        }.body()
    }

    override suspend fun instructions(): InstructionsResponse = withAutoRefresh {
        client.get("$baseUrl/v1/mobile/vpn/instructions") {
            addAuth()
        }.body()
    }

}
