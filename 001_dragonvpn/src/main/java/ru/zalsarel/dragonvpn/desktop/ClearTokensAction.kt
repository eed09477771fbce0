/*
 * Suspend action that passes token clearing to the injected token storage.
 */
package ru.zalsarel.dragonvpn.desktop

import ru.zalsarel.dragonvpn.core.storage.TokenStorage

class ClearTokensAction(
    private val tokenStorage: TokenStorage
) {
    suspend operator fun invoke() {
        tokenStorage.clearTokens()
    }
}
