/*
 * Holds a decoded payment session reply; missing JSON keys take the declared defaults.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PaymentSessionResponse(
    val paymentId: String? = null,
    val provider: String = "yookassa",
    val checkoutUrl: String = "",
)
