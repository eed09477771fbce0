/*
 * Holds referral statistics decoded from JSON with snake_case keys.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a key missing from the JSON decodes to zero or null.
 */
@Serializable
data class ReferralMeResponse(
    @SerialName("invited_count") val invitedCount: Int = 0,
    @SerialName("paid_count") val paidCount: Int = 0,
    @SerialName("bonus_days_total") val bonusDaysTotal: Int = 0,
    @SerialName("ref_link") val refLink: String? = null,
    @SerialName("ref_code") val refCode: String? = null,
)
