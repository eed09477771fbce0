package ru.zalsarel.dragonvpn.core.network

import androidx.compose.runtime.internal.StabilityInferred
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonElement
import ru.zalsarel.dragonvpn.client.ClientEndpoints

// Each call runs inside withAutoRefresh and sends the auth headers.
@StabilityInferred(parameters = 0)
class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String
) : DragonApi {
    override suspend fun refreshOrder(id: String): JsonElement = withAutoRefresh {
        // Posts with no body; body() decodes into the declared JsonElement, so the response stays
        // untyped.
        client.post(baseUrl + ClientEndpoints.refreshOrder(id)) { addAuth(this) }.body()
    }

    // ── Referrals ────────────────────────────────────────────────────────
    override suspend fun referralMe(): ReferralMeResponse = withAutoRefresh {
        client.get("$baseUrl/v1/referrals/me") { addAuth(this) }.body()
    }

    override suspend fun claimReferralCode(refCode: String, source: String, deviceId: String?): ReferralClaimResponse = withAutoRefresh {
        client.post("$baseUrl/v1/referrals/claim-code") {
            // The JSON content type lets the client serialize the request object as JSON.
            addAuth(this); contentType(ContentType.Application.Json)
            // deviceId may be null and is passed into the request as given.
            setBody(ReferralClaimCodeRequest(refCode, source, deviceId))
        }.body()
    }

}
