/*
 * Holds a user's subscription plan, status, time range and flags, as decoded from JSON with
 * kotlinx.serialization.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Every property has a default, so JSON that lacks a key still decodes, giving status "active" and
 * zero timestamps.
 */
@Serializable
data class SubscriptionDto(
    val planCode: String? = null,
    val planName: String? = null,
    val status: String = "active",
    val startsAt: Long = 0L,
    val endsAt: Long = 0L,
    @JsonNames("daysLeft")
    val daysLeft: Int = 0,
    val autoRenew: Boolean = false,
    @JsonNames("vpnEnabled")
    val vpnEnabled: Boolean = false
)
