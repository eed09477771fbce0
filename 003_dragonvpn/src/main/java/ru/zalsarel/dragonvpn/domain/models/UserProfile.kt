/*
 * Serializable user account record whose defaults decode missing fields as an active, non-admin
 * user with no linked Telegram or Google account.
 */
package ru.zalsarel.dragonvpn.domain.models

import kotlinx.serialization.Serializable

@Serializable
data class UserProfile(
    val id: Long = 0,
    val email: String? = null,
    val displayName: String = "",
    val role: String = "user",
    val status: String = "active",
    val telegramId: Long? = null,
    val telegramUsername: String? = null,
    val googleLinked: Boolean = false,
) {
    /**
     * The match is exact and case-sensitive, so a role of "Admin" does not count as admin.
     */
    val isAdmin: Boolean get() = role == "admin"
}
