/*
 * Models a home gateway lease reply, decoded by kotlinx.serialization from snake_case JSON keys.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field has a default, so a missing key decodes as false, null, or a 30-second heartbeat.
 */
@Serializable
data class HomeGatewayLeaseResponse(
    @SerialName("home_gateway_enabled") val homeGatewayEnabled: Boolean = false,
    @SerialName("lease_id") val leaseId: String? = null,
    @SerialName("lease_expires_at") val leaseExpiresAt: Long? = null,
    @SerialName("heartbeat_interval_seconds") val heartbeatIntervalSeconds: Int = 30,
    val released: Boolean = false,
)
