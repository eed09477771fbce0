/*
 * Fetches three account views, each by an authenticated GET to a fixed path under baseUrl, run
 * inside withAutoRefresh; body() decodes the response into the method's declared return type.
 */
package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import ru.zalsarel.dragonvpn.client.AccountSnapshot
import ru.zalsarel.dragonvpn.client.ClubDashboardSnapshot

// Implements the DragonApi calls that fetch the desktop, client and club snapshots from the backend.
internal class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String,
) : DragonApi {

    override suspend fun me(): DashboardResponse = withAutoRefresh {
        // baseUrl is joined with no separator, so a trailing slash on it would produce a double
        // slash in the path.
        client.get("$baseUrl/v1/desktop/me") {
            addAuth(this)
        }.body()
    }

    override suspend fun clientSnapshot(): AccountSnapshot = withAutoRefresh {
        client.get("$baseUrl/v1/client/me") {
            addAuth(this)
        }.body()
    }

    override suspend fun club(): ClubDashboardSnapshot = withAutoRefresh {
        client.get("$baseUrl/v1/club/me") {
            addAuth(this)
        }.body()
    }
}
