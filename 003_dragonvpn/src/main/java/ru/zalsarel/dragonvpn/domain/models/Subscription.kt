/*
 * Holds a plan's status, time range and flags as a serializable value; each field has a default,
 * used when a key is absent.
 */
package ru.zalsarel.dragonvpn.domain.models

import kotlinx.serialization.Serializable

@Serializable
data class Subscription(
    val planCode: String? = null,
    val planName: String? = null,
    val status: SubscriptionStatus = SubscriptionStatus.Unknown,
    val startsAt: Long = 0,
    val endsAt: Long = 0,
    val daysLeft: Int = 0,
    val autoRenew: Boolean = false,
    val vpnEnabled: Boolean = false,
) {
    /**
     * True only for Active; Unknown and any other status give false.
     */
    val isActive: Boolean get() = status == SubscriptionStatus.Active
}
