/*
 * Asks the server for an account repair check and builds a text report of each returned check, the
 * local tunnel status and the last error, or stores an error message if the request fails; either
 * way, it then clears the busy flag.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.core.network.DragonApi
import ru.zalsarel.dragonvpn.core.vpn.VpnService

internal suspend fun supportAccountCheck(api: DragonApi, vpnService: VpnService, repairReport: androidx.compose.runtime.MutableState<String?>, error: androidx.compose.runtime.MutableState<String?>, busy: androidx.compose.runtime.MutableState<Boolean>) {
    // Any exception from the request lands in onFailure, so only the report or the error gets set.
    runCatching { api.supportRepair() }
        .onSuccess { result ->
            val text = buildString {
                appendLine("Проверка доступа аккаунта")
                result.checks.forEach { check ->
                    appendLine("${check.code}: ${check.status} · ${check.message}")
                }
                appendLine()
                appendLine("Windows: ${vpnService.status.value}")
                vpnService.lastError?.let { appendLine(it) }
                append("Проверка аккаунта не заменяет проверку туннеля и DNS на этом компьютере.")
            }
            repairReport.value = text
        }
        .onFailure { error.value = it.message ?: "Проверка сейчас недоступна." }
    busy.value = false
}
