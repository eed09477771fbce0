package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String,
) : DragonApi {
    override suspend fun plans(): PlansResponse = withAutoRefresh {
        client.get("$baseUrl/v1/desktop/plans") { addAuth() }.body()
    }

    /**
     * Shorthand for the common case: provider "yookassa" and no promo code.
     */
    override suspend fun createPayment(planCode: String): PaymentSessionResponse =
        createPayment(planCode, "yookassa", null)

    override suspend fun createPayment(
        planCode: String,
        provider: String,
        promoCode: String?,
    ): PaymentSessionResponse = withAutoRefresh {
        client.post("$baseUrl/v1/desktop/payments/create") {
            addAuth()
            // The JSON content type lets the client's serializer encode CreatePaymentRequest;
            // without it setBody has no converter for the object.
            contentType(ContentType.Application.Json)
            setBody(CreatePaymentRequest(planCode = planCode, provider = provider, promoCode = promoCode))
        }.body()
    }

    override suspend fun currentSubscription(): CurrentSubscriptionResponse = withAutoRefresh {
        // Unlike the other calls, this one goes to the mobile endpoint path.
        client.get("$baseUrl/v1/mobile/subscriptions/current") { addAuth() }.body()
    }

}
