/*
 * Decodes a JSON reply; every field has a default, so missing keys decode to those defaults.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The two nullable fields map snake_case JSON keys and stay null when absent.
 */
@Serializable
data class ReferralClaimResponse(
    val ok: Boolean = true,
    val claimed: Boolean = false,
    val reason: String = "",
    @SerialName("referrer_account_id") val referrerAccountId: Long? = null,
    @SerialName("ref_code") val refCode: String? = null,
)
