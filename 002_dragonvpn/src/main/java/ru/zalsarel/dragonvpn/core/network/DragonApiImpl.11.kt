/*
 * Implements DragonApi with a Ktor HttpClient: each call appends a path to baseUrl, calls addAuth
 * on the request and decodes the response body, all inside withAutoRefresh.
 */
package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.url
import ru.zalsarel.dragonvpn.client.ClientEndpoints
import ru.zalsarel.dragonvpn.client.LiveOpsClaimReceipt
import ru.zalsarel.dragonvpn.client.LiveOpsClaimResponse
import ru.zalsarel.dragonvpn.client.LiveOpsPreferencesSnapshot

class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String
) : DragonApi {

    override suspend fun claimLiveOpsReward(id: String): LiveOpsClaimReceipt =
        withAutoRefresh {
            val response = client.post {
                url("$baseUrl${ClientEndpoints.liveOpsClaim(id)}")
                addAuth()
            }
            // The claim response is decoded as a wrapper, and only its receipt is returned.
            response.body<LiveOpsClaimResponse>().receipt
        }

    override suspend fun liveOpsPreferences(): LiveOpsPreferencesSnapshot =
        withAutoRefresh {
            val response = client.get {
                // The path starts with a slash, so a baseUrl ending in one yields a double slash.
                url("$baseUrl/v1/liveops/notification-preferences")
                addAuth()
            }
            // The decoded type is inferred from the declared return type,
            // LiveOpsPreferencesSnapshot.
            response.body()
        }

}
