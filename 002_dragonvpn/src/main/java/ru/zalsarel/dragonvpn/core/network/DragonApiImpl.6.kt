/*
 * Sends club profile edits and country votes as authenticated JSON requests and decodes each reply
 * into a ClubDashboardSnapshot, with both calls running inside withAutoRefresh.
 */
package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import ru.zalsarel.dragonvpn.client.ClientEndpoints
import ru.zalsarel.dragonvpn.client.ClubDashboardSnapshot
import ru.zalsarel.dragonvpn.client.ClubProfileUpdate
import ru.zalsarel.dragonvpn.client.ClubVoteRequest

class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String,
) : DragonApi {

    override suspend fun updateClubProfile(
        payload: ClubProfileUpdate,
    ): ClubDashboardSnapshot = withAutoRefresh {
        client.put("$baseUrl/v1/club/me") {
            addAuth(this)
            // The JSON content type is set before setBody so the payload is serialized as JSON.
            contentType(ContentType.Application.Json)
            setBody(payload)
        }.body()
    }

    override suspend fun voteClubCountry(
        countryCode: String,
    ): ClubDashboardSnapshot = withAutoRefresh {
        // Unlike the fixed profile path, the vote path comes from ClientEndpoints.
        client.post("$baseUrl${ClientEndpoints.clubVote()}") {
            addAuth(this)
            contentType(ContentType.Application.Json)
            // The country code is wrapped in ClubVoteRequest, so it is sent as a JSON object
            // rather than a bare string.
            setBody(ClubVoteRequest(countryCode))
        }.body()
    }
}
