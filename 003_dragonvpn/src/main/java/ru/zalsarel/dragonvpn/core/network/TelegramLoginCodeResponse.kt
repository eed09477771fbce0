/*
 * Decodes the server's reply to a login code request. Only code is required, so a reply that has
 * nothing else yields expiresAt 0, status "pending" and null link fields.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class TelegramLoginCodeResponse(
    val code: String,
    @JsonNames("expiresAt") val expiresAt: Long = 0,
    val status: String = "pending",
    @JsonNames("deepLink") val deepLink: String? = null,
    @JsonNames("botUsername") val botUsername: String? = null,
)
