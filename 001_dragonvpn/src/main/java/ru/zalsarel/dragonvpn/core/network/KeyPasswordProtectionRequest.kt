/*
 * Kotlinx-serializable request body carrying login, email, password and a password confirmation.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class KeyPasswordProtectionRequest(
    val login: String,
    val email: String,
    val password: String,
    @SerialName("password_confirm") val passwordConfirm: String,
)
