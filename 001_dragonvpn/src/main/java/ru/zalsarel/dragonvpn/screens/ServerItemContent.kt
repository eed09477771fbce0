/*
 * Renders one VpnServer tile in a lazy grid and runs server selection when it is tapped. A tap
 * launches a coroutine on scope that clears the error, stores the server id in
 * selectingServerIdState, then awaits onSelectServer. Success clears the id and calls onBack.
 * Failure stores the throwable's message, or a fixed Russian text if the message is null or blank,
 * then clears the id. Both states are shared by every tile this instance builds, so one pending
 * selection disables them all.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.zalsarel.dragonvpn.domain.models.VpnServer

class ServerItemContent(
    private val items: List<Any>,
    private val languageTag: String,
    private val favoriteServerIds: Set<Long>,
    private val onToggleFavorite: (Long) -> Unit,
    private val scope: CoroutineScope,
    private val onSelectServer: suspend (Long) -> Result<Unit>,
    private val onBack: () -> Unit,
    private val selectingServerIdState: MutableState<Long?>,
    private val selectionErrorState: MutableState<String?>
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // Throws ClassCastException if the item at index is not a VpnServer.
        val server = items[index] as VpnServer
        val isFavorite = favoriteServerIds.contains(server.id)
        // Tiles are only clickable while no server selection is in progress
        val isSelectionLocked = selectingServerIdState.value != null
        ServerTile(
            server = server,
            languageTag = languageTag,
            isFavorite = isFavorite,
            enabled = !isSelectionLocked,
            onToggleFavorite = { onToggleFavorite(server.id) },
            onSelect = {
                scope.launch {
                    selectionErrorState.value = null
                    selectingServerIdState.value = server.id
                    val result = onSelectServer(server.id)
                    result.onSuccess {
                        selectingServerIdState.value = null
                        onBack()
                    }.onFailure { throwable ->
                        selectionErrorState.value =
                            throwable.message
                                ?.takeIf { it.isNotBlank() }
                                ?: "Не удалось выбрать сервер. Попробуйте ещё раз."
                        // Clearing the id re-enables the tiles for another attempt.
                        selectingServerIdState.value = null
                    }
                }
            }
        )
    }
}
