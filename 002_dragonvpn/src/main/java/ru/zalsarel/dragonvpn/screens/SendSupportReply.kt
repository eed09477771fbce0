/*
 * Sends the typed reply for one support ticket, shows the returned ticket and reloads the list,
 * with busy set around the call.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState
import ru.zalsarel.dragonvpn.client.SupportTicketSnapshot
import ru.zalsarel.dragonvpn.core.network.DragonApi

private suspend fun sendSupportReply(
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
    runCatching { api.replySupportTicket(ticket.id, reply.value) }
        .onSuccess {
            selected.value = it
            // The draft is cleared only on success, so a failed send keeps the typed text.
            reply.value = ""
            refresh(selected, loading, api, tickets, error, preferredId = it.id)
        }
        .onFailure { error.value = it.message }
    // Runs after either branch, so busy is reset on failure too.
    busy.value = false
}
