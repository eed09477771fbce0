/*
 * Runs the support repair request and writes its outcome into Compose states, holding the
 * repairing flag up around the call.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState
import ru.zalsarel.dragonvpn.core.network.DragonApi
import ru.zalsarel.dragonvpn.core.network.SupportRepairResponse

internal suspend fun runSupportRepair(
    repairing: MutableState<Boolean>,
    api: DragonApi,
    repair: MutableState<SupportRepairResponse?>,
    notice: MutableState<String?>,
    error: MutableState<String?>,
) {
    repairing.value = true
    // runCatching routes any thrown failure into error instead of propagating it, so repairing is
    // always cleared afterwards, and repair and notice stay unchanged.
    runCatching { api.supportRepair() }
        .onSuccess {
            repair.value = it
            // The response's ok flag only chooses between the two notice texts.
            notice.value = if (it.ok) "Проверка доступа завершена." else "Проверка завершена с предупреждениями."
        }
        .onFailure { error.value = it.message ?: "Не удалось выполнить проверку." }
    repairing.value = false
}
