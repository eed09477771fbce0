/*
 * Serializable wrapper that holds exactly one LiveOpsInboxItemSnapshot, stored under the JSON key
 * item.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.Serializable

@Serializable
data class LiveOpsInboxItemResponse(
    val item: LiveOpsInboxItemSnapshot,
)
