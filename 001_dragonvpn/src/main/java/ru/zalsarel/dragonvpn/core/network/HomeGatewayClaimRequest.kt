/*
 * Serializable body whose one field is written as the JSON key installation_id_hash.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HomeGatewayClaimRequest(
    @SerialName("installation_id_hash")
    val installationIdHash: String,
)
