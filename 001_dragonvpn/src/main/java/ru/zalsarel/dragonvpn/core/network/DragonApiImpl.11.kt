package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import ru.zalsarel.dragonvpn.client.ClubDashboardSnapshot
import ru.zalsarel.dragonvpn.client.ClubProfileUpdate

// Club update calls: each sends an authorized JSON request and decodes the
// dashboard snapshot, with automatic token refresh around the call.
class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String,
) : DragonApi {

    override suspend fun updateClubProfile(payload: ClubProfileUpdate): ClubDashboardSnapshot = withAutoRefresh {
        val url = "$baseUrl/v1/club/me"
        val request = HttpRequestBuilder().apply {
            url(url)
            addAuth()
            // The JSON content type lets content negotiation pick a serializer for the payload;
            // without it setBody has no converter for this object.
            contentType(ContentType.Application.Json)
            setBody(payload)
            method = HttpMethod.Put
        }
        val response = HttpStatement(request, client).execute()
        // Both updates answer with the full dashboard snapshot, so callers replace their state
        // from it instead of merging the change.
        response.body<ClubDashboardSnapshot>()
    }

    override suspend fun updateClubAdminStatus(statusCode: String?): ClubDashboardSnapshot = withAutoRefresh {
        val url = "$baseUrl/v1/club/me/admin-status"
        val request = HttpRequestBuilder().apply {
            url(url)
            addAuth()
            contentType(ContentType.Application.Json)
            // A null statusCode is passed into the request body unchanged.
            setBody(ClubAdminStatusRequest(statusCode = statusCode))
            method = HttpMethod.Post
        }
        val response = HttpStatement(request, client).execute()
        response.body<ClubDashboardSnapshot>()
    }

}
