/*
 * Switches the server through the supplied callback and reports a returned failure through shared
 * Compose state.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState
import ru.zalsarel.dragonvpn.domain.models.VpnServer

suspend fun selectServer(
    selectingServerError: MutableState<String?>,
    selectingServerId: MutableState<Long?>,
    server: VpnServer,
    onSelectServer: suspend (Long) -> Result<Unit>,
) {
    // If the callback throws instead of returning a failed Result, no error is set, but the id is
    // still cleared.
    try {
        onSelectServer(server.id)
            .onFailure { error ->
                selectingServerError.value = error.message
                    ?: "Не удалось сменить сервер. Попробуйте ещё раз."
            }
    } finally {
        // The selection is no longer in progress, whatever the outcome
        selectingServerId.value = null
    }
}
