/*
 * Decoded reply to a password reset start; each field has a default, so missing JSON keys yield
 * false or null.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PasswordResetStartResponse(
    val ok: Boolean = false,
    val email: String? = null,
    @SerialName("expires_ts") val expiresTs: Long? = null,
    @SerialName("delivery_mode") val deliveryMode: String? = null,
)
