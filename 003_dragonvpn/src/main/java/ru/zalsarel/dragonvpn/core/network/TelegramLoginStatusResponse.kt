/*
 * Describes a serializable login status reply in which only the status string is required.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Absent expiresAt, token or user keys decode to their null defaults.
 */
@Serializable
data class TelegramLoginStatusResponse(
    val status: String,
    @JsonNames("expiresAt")
    val expiresAt: Long? = null,
    val token: String? = null,
    val user: UserDto? = null
)
