/*
 * Fetches live-ops data over a Ktor client: each call builds its request against baseUrl inside
 * withAutoRefresh, passes it through addAuth, fixes the locale parameter to ru and decodes the
 * response body into the client model types.
 */
package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import ru.zalsarel.dragonvpn.client.ClientEndpoints
import ru.zalsarel.dragonvpn.client.LiveOpsInboxItemResponse
import ru.zalsarel.dragonvpn.client.LiveOpsInboxItemSnapshot
import ru.zalsarel.dragonvpn.client.LiveOpsInboxPage
import ru.zalsarel.dragonvpn.client.LiveOpsSnapshot

/**
 * baseUrl is joined to each path by plain concatenation, so a trailing slash on it would produce a
 * double slash.
 */
public class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String,
) : DragonApi {

    override suspend fun liveOpsSnapshot(): LiveOpsSnapshot {
        return withAutoRefresh {
            client.get("$baseUrl/v1/liveops/snapshot") {
                addAuth(this)
                parameter("locale", "ru")
            }.body()
        }
    }

    override suspend fun liveOpsInbox(): LiveOpsInboxPage {
        return withAutoRefresh {
            client.get("$baseUrl/v1/liveops/inbox") {
                addAuth(this)
                parameter("locale", "ru")
            }.body()
        }
    }

    /**
     * Unlike the two GET calls, this POST takes its path from ClientEndpoints and returns only the
     * item field of the decoded response.
     */
    override suspend fun readLiveOpsItem(id: String): LiveOpsInboxItemSnapshot {
        return withAutoRefresh {
            client.post(baseUrl + ClientEndpoints.liveOpsRead(id)) {
                addAuth(this)
                parameter("locale", "ru")
            }.body<LiveOpsInboxItemResponse>().item
        }
    }

}
