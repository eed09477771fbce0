/*
 * Holds the chosen server's id in selectingServerId while onSelectServer runs, then resets it to
 * null once the call returns.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.domain.models.VpnServer

internal suspend fun selectServer(
    server: VpnServer,
    onSelectServer: suspend (Long) -> Result<Unit>,
    selectingServerId: androidx.compose.runtime.MutableState<Long?>
) {
    selectingServerId.value = server.id
    onSelectServer(server.id)
    selectingServerId.value = null
}
