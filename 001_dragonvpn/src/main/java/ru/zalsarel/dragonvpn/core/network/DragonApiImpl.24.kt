package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.get
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import ru.zalsarel.dragonvpn.client.ClientEndpoints

/**
 * Every request path is appended directly to baseUrl and starts with a slash, so baseUrl should
 * not end with one.
 */
class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String,
) : DragonApi {

    override suspend fun renew(planCode: String, provider: String): PaymentSessionResponse =
        withAutoRefresh {
            client.post("$baseUrl/v1/mobile/subscriptions/renew") {
                addAuth()
                // The JSON content type is set before setBody so the request object is sent as
                // JSON.
                contentType(ContentType.Application.Json)
                setBody(CreatePaymentRequest(planCode, provider))
            }.body()
        }

    override suspend fun payment(id: String): PaymentResponse = withAutoRefresh {
        client.get("$baseUrl${ClientEndpoints.payment(id)}") { addAuth() }.body()
    }

    override suspend fun paymentHistory(): PaymentsResponse = withAutoRefresh {
        client.get("$baseUrl/v1/mobile/payments/history") { addAuth() }.body()
    }

}
