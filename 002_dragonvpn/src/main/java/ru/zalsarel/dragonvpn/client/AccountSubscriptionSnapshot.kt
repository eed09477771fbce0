/*
 * Serializable subscription snapshot where only status is required; absent plan_code, ends_at and
 * vpn_enabled decode as empty, zero and false.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AccountSubscriptionSnapshot(
    val status: String,
    @SerialName("plan_code") val planCode: String = "",
    @SerialName("ends_at") val endsAt: Long = 0L,
    @SerialName("vpn_enabled") val vpnEnabled: Boolean = false,
)
