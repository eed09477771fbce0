/*
 * Wraps one payment detail, which decodes to a default PaymentDetail when the payment key is
 * absent.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PaymentResponse(
    val payment: PaymentDetail = PaymentDetail(),
)
