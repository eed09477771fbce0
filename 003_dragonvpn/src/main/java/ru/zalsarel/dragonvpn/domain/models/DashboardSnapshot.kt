/*
 * Groups one user profile with an optional subscription, VPN account and server.
 */
package ru.zalsarel.dragonvpn.domain.models

import kotlinx.serialization.Serializable

/**
 * Absent subscription, vpn or server keys decode to null through their defaults, while user must
 * be present.
 */
@Serializable
data class DashboardSnapshot(
    val user: UserProfile,
    val subscription: Subscription? = null,
    val vpn: VpnAccount? = null,
    val server: VpnServer? = null
)
