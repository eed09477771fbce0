/*
 * Turns an index into a grid cell that draws a ServerTile for the VpnServer at that position.
 * Favorite state comes from favoriteServerIds, and selection is disabled on every tile while
 * selectingServerId holds any id, which selectServer sets and clears.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.zalsarel.dragonvpn.domain.models.VpnServer

/**
 * Each entry in items must be a VpnServer, or the cast throws.
 */
private fun itemProviderAt(
    items: List<Any>,
    favoriteServerIds: Set<Long>,
    onToggleFavorite: (VpnServer) -> Unit,
    scope: CoroutineScope,
    onSelectServer: suspend (Long) -> Result<Unit>,
    onBack: () -> Unit,
    selectingServerId: MutableState<Long?>,
): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val server = items[index] as VpnServer
    val isFavorite = favoriteServerIds.contains(server.id)
    val isSelectEnabled = selectingServerId.value == null
    val onToggle = remember(onToggleFavorite, server) { { onToggleFavorite(server) } }
    val onSelect = remember(scope, server, onSelectServer, onBack) {
        {
            scope.launch {
                selectServer(server, onSelectServer, selectingServerId, onBack)
            }
            // Returns Unit so the lambda is () -> Unit rather than returning the launched Job.
            Unit
        }
    }
    ServerTile(server, isFavorite, isSelectEnabled, onToggle, onSelect)
}
