package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState
import ru.zalsarel.dragonvpn.core.support.ExternalNavigator

/**
 * Opens url in the browser through ExternalNavigator and reports the outcome in notice or error;
 * the other one is cleared.
 */
internal fun openLink(notice: MutableState<String>, error: MutableState<String>, url: String, successMessage: String) {
    ExternalNavigator.openUrl(url)
        .onSuccess {
            notice.value = successMessage
            error.value = ""
        }
        .onFailure {
            notice.value = ""
            error.value = it.message ?: "Не удалось открыть ссылку."
        }
}
