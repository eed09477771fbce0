/*
 * One deserialized inbox page; missing items default to empty, and a missing "next_cursor"
 * defaults to null.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LiveOpsInboxPage(
    val items: List<LiveOpsInboxItemSnapshot> = emptyList(),
    @SerialName("next_cursor")
    val nextCursor: String? = null,
)
