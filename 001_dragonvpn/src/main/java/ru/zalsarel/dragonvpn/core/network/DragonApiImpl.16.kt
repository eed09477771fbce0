package ru.zalsarel.dragonvpn.core.network

import androidx.compose.runtime.internal.StabilityInferred
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import ru.zalsarel.dragonvpn.client.ClientEndpoints
import ru.zalsarel.dragonvpn.client.LiveOpsClaimReceipt
import ru.zalsarel.dragonvpn.client.LiveOpsClaimResponse
import ru.zalsarel.dragonvpn.client.LiveOpsPreferencesSnapshot

// Live-ops calls: claiming a reward and reading or updating notification
// preferences, each sent through withAutoRefresh.
@StabilityInferred(parameters = 0)
class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String
) : DragonApi {

    override suspend fun claimLiveOpsReward(id: String): LiveOpsClaimReceipt {
        return withAutoRefresh {
            // The request is built inside the block, so each run of the block builds a fresh
            // request and calls addAuth again.
            val response = client.post(baseUrl + ClientEndpoints.liveOpsClaim(id)) {
                addAuth()
            }
            // Only the receipt is returned; the rest of the claim response is dropped.
            return@withAutoRefresh response.body<LiveOpsClaimResponse>().receipt
        }
    }

    override suspend fun liveOpsPreferences(): LiveOpsPreferencesSnapshot {
        return withAutoRefresh {
            // This path also appears in the update call and must stay the same in both places.
            val response = client.get(baseUrl + "/v1/liveops/notification-preferences") {
                addAuth()
            }
            return@withAutoRefresh response.body<LiveOpsPreferencesSnapshot>()
        }
    }

    override suspend fun updateLiveOpsPreferences(enabled: Boolean): LiveOpsPreferencesSnapshot {
        return withAutoRefresh {
            val response = client.put(baseUrl + "/v1/liveops/notification-preferences") {
                addAuth()
                // Ktor picks how to serialize the body from this content type.
                contentType(ContentType.Application.Json)
                setBody(LiveOpsPreferencesSnapshot(enabled))
            }
            // Returns the snapshot the server sends back, not the one sent.
            return@withAutoRefresh response.body<LiveOpsPreferencesSnapshot>()
        }
    }
}
