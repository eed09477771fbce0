package ru.zalsarel.dragonvpn.core.network

import androidx.compose.runtime.internal.StabilityInferred
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import ru.zalsarel.dragonvpn.client.ClientEndpoints
import ru.zalsarel.dragonvpn.client.ClubDashboardSnapshot
import ru.zalsarel.dragonvpn.client.ClubVoteRequest

@StabilityInferred(parameters = 0)
/**
 * Реализация [DragonApi] поверх Ktor HttpClient.
 *
 * Защищённые вызовы добавляют авторизацию через addAuth и выполняются внутри withAutoRefresh.
 */
class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String,
) : DragonApi {
    override suspend fun voteClubCountry(countryCode: String): ClubDashboardSnapshot = withAutoRefresh {
        client.post(baseUrl + ClientEndpoints.clubVote()) {
            // addAuth is called inside the block passed to withAutoRefresh, so each run of that
            // block attaches whatever credentials are current at that moment.
            addAuth(this)
            // The body is a typed object, and the JSON content type tells the client how to
            // serialize ClubVoteRequest.
            contentType(ContentType.Application.Json)
            setBody(ClubVoteRequest(countryCode))
        }.body()
    }
    override suspend fun claimClubAchievement(code: String): ClubDashboardSnapshot = withAutoRefresh {
        // No body is sent; the achievement code travels only in the path.
        client.post(baseUrl + ClientEndpoints.clubAchievement(code)) { addAuth(this) }.body()
    }
    override suspend fun verifyClubTelegram(): ClubDashboardSnapshot = withAutoRefresh {
        client.post(baseUrl + "/v1/club/me/telegram-community/verify") { addAuth(this) }.body()
    }
}
