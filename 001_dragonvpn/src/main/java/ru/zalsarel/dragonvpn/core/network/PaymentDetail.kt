/*
 * Kotlinx.serialization model for one payment record, mapping snake_case JSON keys to camelCase
 * properties.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON lacking any key still decodes; the amount stays a whole
 * Long, and the checkout URL and timestamps are null when absent.
 */
@Serializable
data class PaymentDetail(
    val id: String = "",
    val provider: String = "",
    val status: String = "unknown",
    @SerialName("amount_cents") val amountCents: Long = 0L,
    val currency: String = "RUB",
    @SerialName("plan_code") val planCode: String = "",
    @SerialName("checkout_url") val checkoutUrl: String? = null,
    @SerialName("created_ts") val createdTs: Long? = null,
    @SerialName("paid_ts") val paidTs: Long? = null,
)
