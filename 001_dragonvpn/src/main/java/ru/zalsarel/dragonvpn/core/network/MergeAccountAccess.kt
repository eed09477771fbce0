/*
 * Holds account access fields decoded from snake_case JSON keys through SerialName.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to a null username and expiry, zero days and inactive.
 */
@Serializable
data class MergeAccountAccess(
    @SerialName("vpn_username")
    val vpnUsername: String? = null,
    @SerialName("expire_ts")
    val expireTs: Long? = null,
    @SerialName("remaining_days")
    val remainingDays: Int = 0,
    @SerialName("is_active")
    val isActive: Boolean = false,
)
