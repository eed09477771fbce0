/*
 * Holds one decoded snapshot of Telegram linkage, group and chat flags, their status strings, ids
 * and a check timestamp, as an immutable value handled through kotlinx.serialization.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClubTelegramCommunitySnapshot(
    val status: String = "not_checked",
    @SerialName("telegram_linked") val telegramLinked: Boolean = false,
    @SerialName("group_ok") val groupOk: Boolean = false,
    @SerialName("chat_ok") val chatOk: Boolean = false,
    @SerialName("group_url") val groupUrl: String = "https://t.me/sample_group",
    @SerialName("chat_url") val chatUrl: String = "https://t.me/sample_chat",
    @SerialName("telegram_user_id") val telegramUserId: Long = 0L,
    @SerialName("group_status") val groupStatus: String = "",
    @SerialName("chat_status") val chatStatus: String = "",
    @SerialName("checked_ts") val checkedTs: Long = 0L,
    @SerialName("bot_ready") val botReady: Boolean = false,
    @SerialName("group_chat_id") val groupChatId: String = "",
    @SerialName("chat_chat_id") val chatChatId: String = "",
)
