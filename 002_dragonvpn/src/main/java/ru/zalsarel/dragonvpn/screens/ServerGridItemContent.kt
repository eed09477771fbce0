/*
 * Draws one server tile per lazy-grid cell. The item at the index is treated as a VpnServer,
 * starred when its id is in favoriteServerIds, and enabled only while no selection is pending.
 * Tapping it launches selectServer in the held coroutine scope, which sets selectingServerId,
 * awaits onSelectServer, clears the id, and calls onBack only on success.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ru.zalsarel.dragonvpn.domain.models.VpnServer

internal class ServerGridItemContent(
    private val items: List<Any?>,
    private val favoriteServerIds: Set<Long>,
    private val onToggleFavorite: (VpnServer) -> Unit,
    private val scope: CoroutineScope,
    private val onSelectServer: suspend (Long) -> Result<Unit>,
    private val onBack: () -> Unit,
    private val selectingServerId: MutableState<Long?>
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // An item at this index that is not a VpnServer makes this cast throw ClassCastException.
        val server = items[index] as VpnServer
        val isFavorite = server.id in favoriteServerIds
        val enabled = selectingServerId.value == null
        val onToggleFavoriteClick: () -> Unit = remember(onToggleFavorite, server) {
            { onToggleFavorite(server) }
        }
        val onSelectClick: () -> Unit = remember(this.scope, server, onSelectServer, onBack) {
            {
                // this.scope is the coroutine scope field, not the grid scope parameter.
                this.scope.launch {
                    selectServer(server, onSelectServer, selectingServerId, onBack)
                }
            }
        }
        ServerTile(
            server = server,
            isFavorite = isFavorite,
            enabled = enabled,
            onToggleFavorite = onToggleFavoriteClick,
            onSelect = onSelectClick
        )
    }
}
