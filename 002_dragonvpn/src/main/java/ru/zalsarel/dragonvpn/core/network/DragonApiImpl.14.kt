/*
 * Implements DragonApi over a Ktor HttpClient: each method builds its URL from baseUrl, sends a
 * request that calls addAuth inside withAutoRefresh, and decodes the response body into the
 * method's declared return type.
 */
package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

// Server selection, plan listing and payment creation requests, which run through the auth refresh wrapper.
class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String,
) : DragonApi {

    override suspend fun selectServer(serverId: Long): SelectServerResponse = withAutoRefresh {
        // The server id goes into the path, so id 42 posts to
        // $baseUrl/v1/desktop/servers/42/select with no request body.
        val response: HttpResponse =
            client.post("$baseUrl/v1/desktop/servers/$serverId/select") { addAuth() }
        response.body()
    }

    override suspend fun plans(): PlansResponse = withAutoRefresh {
        val response: HttpResponse = client.get("$baseUrl/v1/desktop/plans") { addAuth() }
        response.body()
    }

    override suspend fun createPayment(planCode: String): PaymentSessionResponse = withAutoRefresh {
        val response: HttpResponse =
            client.post("$baseUrl/v1/desktop/payments/create") {
                addAuth()
                // Unlike selectServer, the plan code is sent as a JSON-typed CreatePaymentRequest
                // body rather than in the URL.
                contentType(ContentType.Application.Json)
                setBody(CreatePaymentRequest(planCode))
            }
        response.body()
    }

}
