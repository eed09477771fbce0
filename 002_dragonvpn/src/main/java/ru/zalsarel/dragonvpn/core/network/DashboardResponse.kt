/*
 * Serializable dashboard payload in which only user is required, while subscription, vpn and
 * server default to null when absent.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.Serializable

@Serializable
data class DashboardResponse(
    val user: UserDto,
    val subscription: SubscriptionDto? = null,
    val vpn: VpnDto? = null,
    val server: ServerDto? = null,
)
