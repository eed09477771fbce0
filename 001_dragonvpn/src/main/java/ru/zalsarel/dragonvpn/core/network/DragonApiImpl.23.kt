package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post

// Subscription billing calls: billing status, auto-renew cancellation and payment
// method unlinking. Each one builds an authorized request, executes it and reads
// the billing response body.
class DragonApiImpl(
    private val client: HttpClient,
    private val baseUrl: String,
) : DragonApi {

    /**
     * The whole request, including addAuth, sits inside the withAutoRefresh block, so each run of
     * the block builds a fresh request with whatever credentials are current at that moment.
     */
    override suspend fun billingStatus(): SubscriptionBillingResponse = withAutoRefresh {
        client.get("$baseUrl/v1/mobile/subscriptions/billing") {
            addAuth(this)
        }.body<SubscriptionBillingResponse>()
    }

    override suspend fun cancelAutoRenew(): SubscriptionBillingResponse = withAutoRefresh {
        // This POST sends no body; the path alone selects the action, and the reply is read as the
        // same billing response type.
        client.post("$baseUrl/v1/mobile/subscriptions/auto-renew/cancel") {
            addAuth(this)
        }.body<SubscriptionBillingResponse>()
    }

    override suspend fun unlinkPaymentMethod(): SubscriptionBillingResponse = withAutoRefresh {
        client.post("$baseUrl/v1/mobile/subscriptions/payment-method/unlink") {
            addAuth(this)
        }.body<SubscriptionBillingResponse>()
    }
}
