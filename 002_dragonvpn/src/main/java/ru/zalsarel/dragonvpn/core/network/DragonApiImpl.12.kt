/*
 * Implements DragonApi over a Ktor HttpClient: each call joins a path to baseUrl, calls addAuth()
 * on the request, runs inside withAutoRefresh and decodes the response body into the method's
 * return type.
 */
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
import ru.zalsarel.dragonvpn.client.LiveOpsPreferencesSnapshot

@StabilityInferred(parameters = 0)
class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String,
) : DragonApi {

    /**
     * Sends the whole preference object with PUT and returns the snapshot from the response.
     */
    override suspend fun updateLiveOpsPreferences(enabled: Boolean): LiveOpsPreferencesSnapshot =
        withAutoRefresh {
            client.put("$baseUrl/v1/liveops/notification-preferences") {
                addAuth()
                // Declares JSON so the snapshot body is sent as JSON rather than as plain text.
                contentType(ContentType.Application.Json)
                setBody(LiveOpsPreferencesSnapshot(enabled))
            }.body()
        }

    override suspend fun vpnAccount(): VpnDto = withAutoRefresh {
        client.get("$baseUrl/v1/desktop/vpn/account") { addAuth() }.body()
    }

    override suspend fun syncVpn(): VpnDto = withAutoRefresh {
        // A POST with no body, answered with the same VpnDto shape that vpnAccount reads.
        client.post("$baseUrl/v1/desktop/vpn/sync") { addAuth() }.body()
    }

}
