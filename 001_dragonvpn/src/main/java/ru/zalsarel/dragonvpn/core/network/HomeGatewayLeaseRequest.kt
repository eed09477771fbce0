/*
 * Serializable body pairing the installation hash with a lease ID, under JSON keys
 * installation_id_hash and lease_id.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HomeGatewayLeaseRequest(
    @SerialName("installation_id_hash")
    val installationIdHash: String,
    @SerialName("lease_id")
    val leaseId: String,
)
