/*
 * Serializable payment session reply, in which absent keys decode to a null id, provider
 * "yookassa" and an empty checkout URL.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class PaymentSessionResponse(
    @JsonNames("paymentId")
    val paymentId: String? = null,
    val provider: String = "yookassa",
    @JsonNames("checkoutUrl")
    val checkoutUrl: String = "",
)
