/*
 * Provides a callable object and the shared toggleFavorite routine, which flips one server id in
 * the favorite set, saves the new set, then publishes it to Compose state.
 */
package ru.zalsarel.dragonvpn.desktop

import androidx.compose.runtime.MutableState
import ru.zalsarel.dragonvpn.core.storage.FavoriteServersStorage

internal class ToggleFavoriteFunction(
    private val favoriteServersStorage: FavoriteServersStorage,
    private val favoriteServerIds: MutableState<Set<Long>>,
) : (Long) -> Unit {
    override fun invoke(serverId: Long) {
        toggleFavorite(favoriteServersStorage, favoriteServerIds, serverId)
    }
}

internal fun toggleFavorite(
    favoriteServersStorage: FavoriteServersStorage,
    favoriteServerIds: MutableState<Set<Long>>,
    serverId: Long,
) {
    // Example: {1, 2} with id 2 gives {1}, and with id 3 gives {1, 2, 3}.
    val updated = favoriteServerIds.value.let { if (serverId in it) it - serverId else it + serverId }
    favoriteServersStorage.save(updated)
    // The state is written after save, so a throwing save leaves the shown set unchanged.
    favoriteServerIds.value = updated
}
