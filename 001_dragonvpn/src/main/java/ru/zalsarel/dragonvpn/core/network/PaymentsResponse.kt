/*
 * Holds a decoded list of payment details for the network layer.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.Serializable

/**
 * A response without a payments field decodes to an empty list.
 */
@Serializable
data class PaymentsResponse(
    val payments: List<PaymentDetail> = emptyList()
)
