package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState

import ru.zalsarel.dragonvpn.domain.models.VpnServer

// Marks the server as pending while it is selected; leaves the screen only on success.
internal suspend fun selectServer(
    server: VpnServer,
    onSelectServer: suspend (Long) -> Result<Unit>,
    selectingServerId: MutableState<Long?>,
    onBack: () -> Unit
) {
    // Every tile is disabled until this is reset, so only one selection runs at a time.
    selectingServerId.value = server.id
    val result = onSelectServer(server.id)
    // Cleared for both success and failure results, so tiles become clickable again.
    selectingServerId.value = null
    if (result.isSuccess) {
        onBack()
    }
}
