/*
 * Serializable body that starts a password reset, carrying the email and an optional redirect_path
 * that defaults to null.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PasswordResetStartRequest(
    val email: String,
    @SerialName("redirect_path") val redirectPath: String? = null,
)
