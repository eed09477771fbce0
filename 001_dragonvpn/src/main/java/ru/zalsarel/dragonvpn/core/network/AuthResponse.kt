/*
 * Sign-in reply; token and user both default to null when absent.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val token: String? = null,
    val user: UserDto? = null,
)
