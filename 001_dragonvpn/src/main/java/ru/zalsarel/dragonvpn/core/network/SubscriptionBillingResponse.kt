/*
 * Holds the subscription billing status that kotlinx.serialization decodes from a JSON object, one
 * property per key.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object without some key still decodes: state becomes
 * "none", the two flags become false, and the rest become null. The SerialName annotations map the
 * snake_case keys onto these property names.
 */
@Serializable
data class SubscriptionBillingResponse(
    val state: String = "none",
    @SerialName("auto_renew") val autoRenew: Boolean = false,
    @SerialName("trial_active") val trialActive: Boolean = false,
    @SerialName("trial_expires_at") val trialExpiresAt: Long? = null,
    @SerialName("next_charge_at") val nextChargeAt: Long? = null,
    @SerialName("next_charge_amount_kopecks") val amountKopecks: Long? = null,
    @SerialName("next_charge_currency") val currency: String? = null,
    @SerialName("plan_title") val planTitle: String? = null,
    @SerialName("period_days") val periodDays: Int? = null,
    @SerialName("payment_method_title") val paymentMethodTitle: String? = null,
    @SerialName("trial_verification_payment_status") val verificationPaymentStatus: String? = null,
    @SerialName("trial_verification_refund_status") val verificationRefundStatus: String? = null,
)
