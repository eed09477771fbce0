/*
 * Runs the support screen's first ticket load by passing the API client and all four state
 * holders, in order, to the supplied refresh function.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.client.SupportTicketSnapshot
import ru.zalsarel.dragonvpn.core.network.DragonApi

// Delegates to the screen's refresh routine, leaving its optional last parameter at its default.
internal suspend fun supportInitialRefresh(
    selected: androidx.compose.runtime.MutableState<SupportTicketSnapshot?>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    api: DragonApi,
    tickets: androidx.compose.runtime.MutableState<List<SupportTicketSnapshot>>,
    error: androidx.compose.runtime.MutableState<String?>,
    refresh: suspend (
        androidx.compose.runtime.MutableState<SupportTicketSnapshot?>,
        androidx.compose.runtime.MutableState<Boolean>,
        DragonApi,
        androidx.compose.runtime.MutableState<List<SupportTicketSnapshot>>,
        androidx.compose.runtime.MutableState<String?>
    ) -> Unit
) {
    // Each argument has a distinct type, so putting them in the wrong order fails to compile
    // rather than passing the wrong state.
    refresh(selected, loading, api, tickets, error)
}
