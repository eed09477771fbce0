/*
 * Implements DragonApi on a Ktor HttpClient. Each call joins baseUrl and a path, applies addAuth
 * to the request, runs inside withAutoRefresh and uses body() to decode the reply into its
 * declared return type.
 */
package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.get
import ru.zalsarel.dragonvpn.client.ClientEndpoints
import ru.zalsarel.dragonvpn.client.ClubDashboardSnapshot
import ru.zalsarel.dragonvpn.client.SupportTicketList

/**
 * baseUrl is joined to paths with no separator, so it should not end with a slash.
 */
class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String
) : DragonApi {

    /**
     * ClientEndpoints.clubAchievement(code) builds the path, so that helper decides how code
     * appears in the URL.
     */
    override suspend fun claimClubAchievement(code: String): ClubDashboardSnapshot = withAutoRefresh {
        client.post("$baseUrl${ClientEndpoints.clubAchievement(code)}") { addAuth() }.body()
    }

    override suspend fun verifyClubTelegram(): ClubDashboardSnapshot = withAutoRefresh {
        client.post("$baseUrl/v1/club/me/telegram-community/verify") { addAuth() }.body()
    }

    /**
     * This is the only GET; the two club calls are POSTs.
     */
    override suspend fun supportTickets(): SupportTicketList = withAutoRefresh {
        client.get("$baseUrl/v1/support/tickets") { addAuth() }.body()
    }
}
