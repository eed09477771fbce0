/*
 * Sends a new support ticket built from the subject and message fields plus diagnostics text taken
 * from the VPN service and dashboard. On success the form is cleared, creation mode ends, the
 * returned ticket is selected and refresh runs with its id. On failure, error gets the exception
 * message or a fixed fallback text.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState

import ru.zalsarel.dragonvpn.client.SupportTicketCreate
import ru.zalsarel.dragonvpn.client.SupportTicketSnapshot
import ru.zalsarel.dragonvpn.core.network.DragonApi
import ru.zalsarel.dragonvpn.core.vpn.VpnService
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot

private suspend fun submitSupportTicket(
    busy: MutableState<Boolean>,
    vpnService: VpnService,
    dashboard: DashboardSnapshot?,
    api: DragonApi,
    subject: MutableState<String>,
    message: MutableState<String>,
    creating: MutableState<Boolean>,
    selected: MutableState<SupportTicketSnapshot?>,
    loading: MutableState<Boolean>,
    tickets: MutableState<List<SupportTicketSnapshot>>,
    error: MutableState<String?>,
) {
    busy.value = true
    // Each line has a fallback: a missing dashboard or server gives "not selected", a missing
    // subscription status gives "unknown", a null last error gives an empty string, and a longer
    // error is cut to 300 characters.
    val diagnostics = buildString {
        appendLine("Acme Tunnel 1.0.9 / Windows ${System.getProperty("os.version")}")
        appendLine("VPN: ${vpnService.status.value.name}")
        appendLine("Server: ${dashboard?.server?.name ?: "not selected"}")
        appendLine("Subscription: ${dashboard?.subscription?.status?.name ?: "unknown"}")
        appendLine("Last error: ${vpnService.lastError.orEmpty().take(300)}")
    }
    runCatching {
        api.createSupportTicket(
            SupportTicketCreate(
                subject = subject.value,
                message = message.value,
                diagnostics = diagnostics,
                app_version = "1.0.9",
                current_server_id = dashboard?.server?.id,
            )
        )
    }.onSuccess { ticket ->
        subject.value = ""
        message.value = ""
        creating.value = false
        selected.value = ticket
        refresh(selected, loading, api, tickets, error, ticket.id)
    }.onFailure { error.value = it.message ?: "Не удалось отправить обращение." }
    busy.value = false
}
