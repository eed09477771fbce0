/*
 * Holds a decoded Telegram account status reply, where every field has a default, so JSON lacking
 * any key still decodes.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * An absent linked key decodes as false, and other absent keys decode as null.
 */
@Serializable
data class TelegramAccountStatusResponse(
    val linked: Boolean = false,
    @JsonNames("telegramId")
    val telegramId: Long? = null,
    @JsonNames("telegramUsername")
    val telegramUsername: String? = null,
    @JsonNames("linkStatus")
    val linkStatus: String? = null,
    @JsonNames("expiresAt")
    val expiresAt: Long? = null,
    val token: String? = null,
)
