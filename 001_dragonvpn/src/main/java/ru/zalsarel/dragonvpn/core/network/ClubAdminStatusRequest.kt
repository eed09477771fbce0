/*
 * Serializable request holding an optional status code, serialized under the key status_code.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClubAdminStatusRequest(
    @SerialName("status_code") val statusCode: String? = null
)
