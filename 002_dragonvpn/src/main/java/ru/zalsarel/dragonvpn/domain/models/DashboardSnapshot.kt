/*
 * Serializable dashboard data: a required user plus optional subscription, VPN account and server,
 * each defaulting to null.
 */
package ru.zalsarel.dragonvpn.domain.models

import kotlinx.serialization.Serializable

@Serializable
data class DashboardSnapshot(
    val user: UserProfile,
    val subscription: Subscription? = null,
    val vpn: VpnAccount? = null,
    val server: VpnServer? = null
)
