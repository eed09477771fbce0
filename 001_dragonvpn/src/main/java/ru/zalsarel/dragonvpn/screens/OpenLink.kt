package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState
import ru.zalsarel.dragonvpn.core.support.ExternalNavigator
import ru.zalsarel.dragonvpn.core.support.SupportDiagnostics
import ru.zalsarel.dragonvpn.core.vpn.VpnService
import ru.zalsarel.dragonvpn.domain.models.DashboardSnapshot

/**
 * Opens url in the browser through ExternalNavigator and reports the outcome in notice or error;
 * the other one is cleared.
 */
internal fun openLink(notice: MutableState<String>, error: MutableState<String>, url: String, successMessage: String) {
    ExternalNavigator.openUrl(url)
        .onSuccess {
            notice.value = successMessage
            error.value = ""
        }
        .onFailure {
            notice.value = ""
            error.value = it.message ?: "Не удалось открыть ссылку."
        }
}

/** Writes the diagnostics file through SupportDiagnostics.export and shows its path in notice, or the failure in error. */
internal fun exportDiagnostics(
    vpnService: VpnService,
    snapshot: MutableState<DashboardSnapshot?>,
    notice: MutableState<String>,
    error: MutableState<String>,
) {
    SupportDiagnostics.export(snapshot.value, vpnService.status.value, vpnService.featureSettings.value, vpnService.lastError)
        .onSuccess {
            notice.value = "Диагностика сохранена: $it"
            error.value = ""
        }
        .onFailure {
            notice.value = ""
            error.value = it.message ?: "Не удалось сохранить диагностику."
        }
}
