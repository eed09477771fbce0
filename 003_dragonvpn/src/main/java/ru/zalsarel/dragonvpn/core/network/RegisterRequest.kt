/*
 * Carries registration credentials for serialization; login and password are required.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val email: String? = null,
    val login: String,
    val password: String
)
