/*
 * Posts the reply text to a ticket via DragonApi with busy raised. On success it selects the
 * updated ticket, empties reply and calls refresh with its id; on failure it stores the exception
 * message in error.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState
import ru.zalsarel.dragonvpn.client.SupportTicketSnapshot
import ru.zalsarel.dragonvpn.core.network.DragonApi

internal suspend fun replySupportTicket(
    busy: MutableState<Boolean>,
    api: DragonApi,
    ticket: SupportTicketSnapshot,
    reply: MutableState<String>,
    selected: MutableState<SupportTicketSnapshot?>,
    loading: MutableState<Boolean>,
    tickets: MutableState<List<SupportTicketSnapshot>>,
    error: MutableState<String?>,
) {
    busy.value = true
    val result = runCatching { api.replySupportTicket(ticket.id, reply.value) }
    result.getOrNull()?.let { updated ->
        selected.value = updated
        // reply is cleared only on success, so a failed send keeps the typed text.
        reply.value = ""
        refresh(selected, loading, api, tickets, error, updated.id)
    } ?: run {
        error.value = result.exceptionOrNull()?.message
    }
    busy.value = false
}
