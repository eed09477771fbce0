/*
 * Serializable list of ticket snapshots, where a missing items key decodes as an empty list.
 */
package ru.zalsarel.dragonvpn.client

import kotlinx.serialization.Serializable

@Serializable
data class SupportTicketList(
    val items: List<SupportTicketSnapshot> = emptyList()
)
