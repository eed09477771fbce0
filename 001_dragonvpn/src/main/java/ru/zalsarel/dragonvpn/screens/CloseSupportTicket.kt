/*
 * Closes a support ticket through DragonApi with busy held true during the call. On success it
 * selects the returned ticket and calls refresh with its id; on failure it writes the error text.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState
import ru.zalsarel.dragonvpn.client.SupportTicketSnapshot
import ru.zalsarel.dragonvpn.core.network.DragonApi

internal suspend fun closeSupportTicket(
    busy: MutableState<Boolean>,
    api: DragonApi,
    ticket: SupportTicketSnapshot,
    selected: MutableState<SupportTicketSnapshot?>,
    loading: MutableState<Boolean>,
    tickets: MutableState<List<SupportTicketSnapshot>>,
    error: MutableState<String?>,
) {
    busy.value = true
    val result = runCatching { api.closeSupportTicket(ticket.id) }
    // On a null result, selected is left as it was and error is the only state this branch writes.
    result.getOrNull()?.let { updated ->
        selected.value = updated
        refresh(selected, loading, api, tickets, error, updated.id)
    } ?: run {
        // The exception's message is stored, or the exception's text when it has no message.
        error.value = result.exceptionOrNull()?.let { it.message ?: it.toString() }
    }
    busy.value = false
}
