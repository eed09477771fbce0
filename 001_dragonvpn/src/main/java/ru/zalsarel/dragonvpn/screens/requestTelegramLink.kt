/*
 * Requests a Telegram account link and stores the response, then opens its deep link if one is
 * present. Any failure is recorded in error, and busy is cleared at the end.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState
import ru.zalsarel.dragonvpn.core.network.DragonApi
import ru.zalsarel.dragonvpn.core.network.TelegramLoginCodeResponse
import ru.zalsarel.dragonvpn.core.support.ExternalNavigator

internal suspend fun requestTelegramLink(
    api: DragonApi,
    telegramLink: MutableState<TelegramLoginCodeResponse?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching { api.createTelegramAccountLink() }
        .onSuccess { response ->
            telegramLink.value = response
            // If opening the link fails, telegramLink stays set and error gets only the
            // navigator's message, which may be null.
            response.deepLink?.let { ExternalNavigator.openUrl(it).onFailure { failure -> error.value = failure.message } }
        }
        .onFailure { error.value = it.message ?: "Не удалось создать ссылку Telegram." }
    busy.value = false
}
