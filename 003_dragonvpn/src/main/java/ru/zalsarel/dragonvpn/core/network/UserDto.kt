/*
 * Carries one user's account data as a serializable value type.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so input missing a key decodes to that default.
 */
@Serializable
data class UserDto(
    val id: Long = 0,
    val email: String? = null,
    val login: String? = null,
    val displayName: String? = null,
    val role: String = "user",
    val status: String = "active",
    val telegramId: Long? = null,
    val telegramUsername: String? = null,
    val googleLinked: Boolean = false,
)
