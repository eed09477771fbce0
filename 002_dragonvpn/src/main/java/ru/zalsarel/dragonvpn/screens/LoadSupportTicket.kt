/*
 * Opens a ticket for viewing: it leaves creation mode and selects the ticket fetched by id,
 * keeping the passed-in copy if the fetch throws.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState

import ru.zalsarel.dragonvpn.client.SupportTicketSnapshot
import ru.zalsarel.dragonvpn.core.network.DragonApi

private suspend fun loadSupportTicket(
    creating: MutableState<Boolean>,
    api: DragonApi,
    ticket: SupportTicketSnapshot,
    selected: MutableState<SupportTicketSnapshot?>,
) {
    creating.value = false
    selected.value = runCatching { api.supportTicket(ticket.id) }.getOrDefault(ticket)
}
