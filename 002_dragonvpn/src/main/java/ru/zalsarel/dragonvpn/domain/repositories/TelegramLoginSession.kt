/*
 * Holds the code, deep link and expiry that requestTelegramLoginCode returns.
 */
package ru.zalsarel.dragonvpn.domain.repositories

data class TelegramLoginSession(
    val code: String,
    val deepLink: String,
    val expiresAt: Long,
)
