/*
 * Serializable referral-code payload with snake_case keys ref_code and device_id; source defaults
 * to desktop_app, and deviceId defaults to null.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReferralClaimCodeRequest(
    @SerialName("ref_code") val refCode: String,
    val source: String = "desktop_app",
    @SerialName("device_id") val deviceId: String? = null,
)
