/*
 * Holds a single message string as a kotlinx-serializable data class.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.Serializable

@Serializable
data class SupportTicketReply(
    val message: String,
)
