/*
 * Describes a payment request: which plan, through which provider, with an optional promo code;
 * provider defaults to yookassa.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreatePaymentRequest(
    @SerialName("plan_code") val planCode: String = "",
    val provider: String = "yookassa",
    @SerialName("promo_code") val promoCode: String? = null
)
