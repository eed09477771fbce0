/*
 * Serializable snapshot of a support ticket and its messages, mapping snake_case JSON keys onto
 * Kotlin properties.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when keys are missing: status falls back to "open" and timestamps
 * to zero.
 */
@Serializable
data class SupportTicketSnapshot(
    val id: Long = 0,
    val status: String = "open",
    val topic: String = "",
    val subject: String = "",
    val platform: String = "",
    @SerialName("created_at") val createdAt: Long = 0,
    @SerialName("updated_at") val updatedAt: Long = 0,
    @SerialName("last_support_msg_ts") val lastSupportMessageAt: Long = 0,
    @SerialName("last_message_text") val lastMessageText: String = "",
    val messages: List<SupportTicketMessageSnapshot> = emptyList(),
)
