/*
 * Opens a support ticket by fetching its full version and falls back to the list's copy if the
 * request fails.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.client.SupportTicketSnapshot
import ru.zalsarel.dragonvpn.core.network.DragonApi

internal suspend fun supportTicketLoad(creating: androidx.compose.runtime.MutableState<Boolean>, api: DragonApi, ticket: SupportTicketSnapshot, selected: androidx.compose.runtime.MutableState<SupportTicketSnapshot?>) {
    creating.value = false
    selected.value = runCatching { api.supportTicket(ticket.id) }
        .getOrElse { ticket }
}
