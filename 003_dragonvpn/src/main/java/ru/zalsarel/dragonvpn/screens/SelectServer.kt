package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState
import ru.zalsarel.dragonvpn.domain.models.VpnServer

// Marks the server as pending while selecting, clears the mark afterwards and navigates back only on success.
internal suspend fun selectServer(
    server: VpnServer,
    onSelectServer: suspend (Long) -> Result<Unit>,
    selectingServerId: MutableState<Long?>,
    onBack: () -> Unit,
) {
    // Set before the call so every tile reads a non-null id and disables selection until the call
    // returns.
    selectingServerId.value = server.id
    onSelectServer(server.id).onSuccess {
        // Cleared before onBack so the mark is gone when leaving the screen.
        selectingServerId.value = null
        onBack()
    }.onFailure {
        selectingServerId.value = null
    }
}
