package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Снимок проверки участия в Telegram-сообществе:
 *  - [groupOk]  — проверка группы [groupUrl];
 *  - [chatOk]   — проверка чата [chatUrl].
 */
@Serializable
data class ClubTelegramCommunitySnapshot(
    val status: String = "not_checked",
    @SerialName("telegram_linked")
    val telegramLinked: Boolean = false,
    @SerialName("group_ok")
    val groupOk: Boolean = false,
    @SerialName("chat_ok")
    val chatOk: Boolean = false,
    @SerialName("group_url")
    val groupUrl: String = "https://t.me/examplegroup",
    @SerialName("chat_url")
    val chatUrl: String = "https://t.me/examplechat",
)
