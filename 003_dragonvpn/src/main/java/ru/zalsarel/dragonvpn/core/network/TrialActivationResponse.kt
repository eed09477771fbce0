/*
 * Models a trial activation reply, with optional trial, subscription, VPN and server parts.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as false, zero or null.
 */
@Serializable
data class TrialActivationResponse(
    val activated: Boolean = false,
    val expiresAt: Long = 0,
    val trial: TrialStatusResponse? = null,
    val subscription: SubscriptionDto? = null,
    val vpn: VpnDto? = null,
    val server: ServerDto? = null,
)
