/*
 * Serializable message inside a support ticket that maps snake_case keys to camelCase properties,
 * and every missing key falls back to zero, an empty string or false.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportTicketMessageSnapshot(
    val id: Long = 0,
    val author: String = "",
    @SerialName("author_label") val authorLabel: String = "",
    val text: String = "",
    @SerialName("created_at") val createdAt: Long = 0,
    @SerialName("is_support") val isSupport: Boolean = false
)
