package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import ru.zalsarel.dragonvpn.client.ClientEndpoints
import ru.zalsarel.dragonvpn.client.LiveOpsInboxItemResponse
import ru.zalsarel.dragonvpn.client.LiveOpsInboxItemSnapshot
import ru.zalsarel.dragonvpn.client.LiveOpsInboxPage
import ru.zalsarel.dragonvpn.client.LiveOpsSnapshot

internal class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String,
) : DragonApi {
    override suspend fun liveOpsSnapshot(locale: String): LiveOpsSnapshot = withAutoRefresh {
        val builder = HttpRequestBuilder()
        // The path is appended by plain concatenation, so a baseUrl ending in "/" produces a
        // double slash.
        builder.url("$baseUrl" + "/v1/liveops/snapshot")
        builder.addAuth()
        builder.parameter("locale", locale.toLiveOpsApiLocale())
        builder.method = HttpMethod.Get
        client.request(builder).body<LiveOpsSnapshot>()
    }

    override suspend fun liveOpsInbox(cursor: String?, limit: Int, locale: String): LiveOpsInboxPage = withAutoRefresh {
        val builder = HttpRequestBuilder()
        builder.url("$baseUrl" + "/v1/liveops/inbox")
        builder.addAuth()
        // A blank cursor is treated as "first page" and not sent.
        if (!cursor.isNullOrBlank()) {
            builder.parameter("cursor", cursor)
        }
        // The page size is clamped to 1..50 before sending, so a limit of 0 goes out as 1 and 200
        // as 50.
        builder.parameter("limit", limit.coerceIn(1, 50))
        builder.parameter("locale", locale.toLiveOpsApiLocale())
        builder.method = HttpMethod.Get
        client.request(builder).body<LiveOpsInboxPage>()
    }

    override suspend fun readLiveOpsItem(id: String, locale: String): LiveOpsInboxItemSnapshot? = withAutoRefresh {
        val builder = HttpRequestBuilder()
        builder.url("$baseUrl" + ClientEndpoints.liveOpsRead(id))
        builder.addAuth()
        builder.parameter("locale", locale.toLiveOpsApiLocale())
        builder.method = HttpMethod.Post
        // The body is a wrapper; only its item is returned, and the result is nullable, so callers
        // must handle a missing item.
        client.request(builder).body<LiveOpsInboxItemResponse>().item
    }
}
