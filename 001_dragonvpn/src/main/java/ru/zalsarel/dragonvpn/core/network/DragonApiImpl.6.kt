package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * baseUrl is joined directly before "/v1/...", so it should not end with a slash.
 */
class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String,
) : DragonApi {

    override suspend fun claimSubscriptionKey(
        key: String,
        strategy: String?,
    ): SubscriptionKeyClaimResponse = withAutoRefresh {
        // The request, including addAuth, is built inside the withAutoRefresh block, so any rerun
        // of the block calls addAuth again.
        client.post("$baseUrl/v1/subscription-keys/claim") {
            addAuth()
            header("X-Dracon-Client", "desktop")
            contentType(ContentType.Application.Json)
            setBody(SubscriptionKeyClaimRequest(key, strategy))
        }.body()
    }

    override suspend fun guestKeyCabinet(): GuestKeyCabinetResponse = withAutoRefresh {
        val response = client.get("$baseUrl/v1/mobile/key-cabinet") {
            addAuth()
        }
        // Decoding happens inside the block, so parse failures also pass through withAutoRefresh.
        response.body<GuestKeyCabinetResponse>()
    }

    override suspend fun protectKeyWithGoogle(
        credential: String,
    ): KeyGoogleProtectionResponse = withAutoRefresh {
        client.post("$baseUrl/v1/mobile/auth/key/google") {
            addAuth()
            contentType(ContentType.Application.Json)
            setBody(GoogleLoginRequest(credential))
        }.body()
    }

}
