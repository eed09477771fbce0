package ru.zalsarel.dragonvpn.core.network

import androidx.compose.runtime.internal.StabilityInferred
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

// Account merge calls: reading the merge status, executing a merge and cancelling one.
// Each request is authorized and wrapped in withAutoRefresh.
@StabilityInferred(parameters = 0)
class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String,
) : DragonApi {

    override suspend fun accountMergeStatus(): AccountMergeStatusResponse = withAutoRefresh {
        // body() deserializes into the declared return type, inferred from the function signature.
        client.get("$baseUrl/v1/account-merge/status") { addAuth() }.body()
    }

    override suspend fun executeAccountMerge(keepAccountId: Long): AccountMergeExecuteResponse = withAutoRefresh {
        client.post("$baseUrl/v1/account-merge/execute") {
            addAuth()
            // Ktor's content negotiation picks the serializer from this header, so without it the
            // request object may not be sent as JSON.
            contentType(ContentType.Application.Json)
            // keepAccountId is sent without local validation.
            setBody(AccountMergeExecuteRequest(keepAccountId = keepAccountId))
        }.body()
    }

    override suspend fun cancelAccountMerge(): BooleanResponse = withAutoRefresh {
        client.post("$baseUrl/v1/account-merge/cancel") { addAuth() }.body()
    }

}
