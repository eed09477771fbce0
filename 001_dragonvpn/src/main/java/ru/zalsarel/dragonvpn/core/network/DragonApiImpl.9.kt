package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

// Authenticated endpoint calls; each one runs through withAutoRefresh.
class DragonApiImpl(
    private val client: HttpClient,
    private val tokens: TokenStore,
    private val baseUrl: String,
    private val appVersion: String,
    private val geminiKeyProvider: () -> String,
    private val onUnauthorized: suspend () -> Unit = {},
    private val onAdminUnauthorized: suspend () -> Unit = {},
    private val promoDeviceId: () -> String = { "" },
) : DragonApi {
    override suspend fun deleteAccount(): BooleanResponse = withAutoRefresh { client.delete("$baseUrl/v1/mobile/auth/delete") { addAuth() }.body() }
    override suspend fun pendingConsents(): List<PolicyConsentStatus> = withAutoRefresh { client.get("$baseUrl/v1/me/consents") { addAuth() }.body() }
    // Same path as pendingConsents; only the HTTP method differs.
    override suspend fun recordConsents(types: List<String>): BooleanResponse = withAutoRefresh {
        client.post("$baseUrl/v1/me/consents") {
            addAuth()
            // Declaring JSON here lets the map be serialized as a JSON body rather than rejected
            // as an unknown payload type.
            contentType(ContentType.Application.Json)
            // The server receives one JSON object whose "types" key holds the list, e.g.
            // {"types":["a","b"]}; an empty list still sends {"types":[]}.
            setBody(mapOf("types" to types))
        }.body()
    }
    override suspend fun me(): DashboardResponse = withAutoRefresh { client.get("$baseUrl/v1/desktop/me") { addAuth() }.body() }
}
