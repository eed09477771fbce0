/*
 * Suspend action that hands one token string to the token storage for saving.
 */
package ru.zalsarel.dragonvpn.desktop

import ru.zalsarel.dragonvpn.core.storage.TokenStorage

class SaveTokensAction(
    private val tokenStorage: TokenStorage
) {
    suspend operator fun invoke(token: String) {
        tokenStorage.saveTokens(token)
    }
}
