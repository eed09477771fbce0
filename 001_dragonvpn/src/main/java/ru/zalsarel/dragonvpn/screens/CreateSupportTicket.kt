/*
 * Submits a new support ticket built from the subject and message states plus collected VPN
 * diagnostics, holding busy true meanwhile. On success it empties both fields, sets creating
 * false, selects the new ticket and calls refresh with its id; on failure it puts a message in
 * error.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState
import ru.zalsarel.dragonvpn.client.SupportTicketCreate
import ru.zalsarel.dragonvpn.client.SupportTicketSnapshot
import ru.zalsarel.dragonvpn.core.network.DragonApi
import ru.zalsarel.dragonvpn.core.support.SupportDiagnostics
import ru.zalsarel.dragonvpn.core.vpn.VpnService
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot

internal suspend fun createSupportTicket(
    dashboard: DashboardSnapshot?,
    vpnService: VpnService,
    busy: MutableState<Boolean>,
    api: DragonApi,
    subject: MutableState<String>,
    message: MutableState<String>,
    creating: MutableState<Boolean>,
    selected: MutableState<SupportTicketSnapshot?>,
    loading: MutableState<Boolean>,
    tickets: MutableState<List<SupportTicketSnapshot>>,
    error: MutableState<String?>,
) {
    // busy is raised before the diagnostics are collected, so collecting them also counts as busy
    // time.
    busy.value = true
    // Diagnostics attached to the ticket are capped at 14000 characters.
    val diagnostics = SupportDiagnostics.collect(
        dashboard,
        vpnService.status.value,
        vpnService.featureSettings.value,
        vpnService.lastError,
    ).take(14000)
    val result = runCatching {
        api.createSupportTicket(
            SupportTicketCreate(
                subject = subject.value,
                message = message.value,
                appVersionName = "1.0.35",
                serverId = dashboard?.server?.id,
                diagnostics = diagnostics,
            ),
        )
    }
    result.getOrNull()?.let { ticket ->
        subject.value = ""
        message.value = ""
        creating.value = false
        selected.value = ticket
        refresh(selected, loading, api, tickets, error, ticket.id)
    } ?: run {
        // An exception without a message gets a fixed Russian fallback text instead of null.
        error.value = result.exceptionOrNull()?.message ?: "Не удалось отправить обращение."
    }
    busy.value = false
}
