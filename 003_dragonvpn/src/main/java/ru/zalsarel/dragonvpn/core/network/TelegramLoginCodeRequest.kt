/*
 * Request body for a Telegram login code; the code's lifetime is sent under the JSON key
 * ttl_seconds and defaults to 180.
 */
package ru.zalsarel.dragonvpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TelegramLoginCodeRequest(
    @SerialName("ttl_seconds") val ttlSeconds: Int = 180,
)
