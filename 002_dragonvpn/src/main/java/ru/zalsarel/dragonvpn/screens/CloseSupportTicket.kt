/*
 * Closes one support ticket through the API, selects the ticket the server returns, then calls
 * refresh with its id. A failure only puts the exception message into error.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState

import ru.zalsarel.dragonvpn.client.SupportTicketSnapshot
import ru.zalsarel.dragonvpn.core.network.DragonApi

private suspend fun closeSupportTicket(
    busy: MutableState<Boolean>,
    api: DragonApi,
    ticket: SupportTicketSnapshot,
    selected: MutableState<SupportTicketSnapshot?>,
    loading: MutableState<Boolean>,
    tickets: MutableState<List<SupportTicketSnapshot>>,
    error: MutableState<String?>,
) {
    busy.value = true
    runCatching { api.closeSupportTicket(ticket.id) }
        .onSuccess { closed ->
            selected.value = closed
            refresh(selected, loading, api, tickets, error, closed.id)
        }
        .onFailure { error.value = it.message }
    // This runs on both outcomes because runCatching keeps an exception from skipping it, so busy
    // is never left true.
    busy.value = false
}
