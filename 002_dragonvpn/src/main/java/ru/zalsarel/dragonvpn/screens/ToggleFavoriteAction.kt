/*
 * Turns a favorite toggle into a no-argument callback that passes the bound server's id to
 * onToggleFavorite.
 */
package ru.zalsarel.dragonvpn.screens

import ru.zalsarel.dragonvpn.domain.models.VpnServer

private class ToggleFavoriteAction(
    private val onToggleFavorite: (Long) -> Unit,
    private val server: VpnServer,
) : () -> Unit {
    override fun invoke() {
        toggleFavorite()
    }

    private fun toggleFavorite() {
        onToggleFavorite(server.id)
    }
}
