/*
 * Maps the result of applying settings to the feedback text shown to the user.
 */
package ru.zalsarel.dragonvpn.screens

object SettingsSaveFeedbackFactory {
    /**
     * On success, the wording depends on whether the connection was reconnected. On failure, it
     * uses the exception's message, or a fixed fallback when that message is null.
     */
    fun fromApplyResult(result: Result<Boolean>): SettingsSaveFeedback =
        result.fold(
            onSuccess = { reconnected ->
                SettingsSaveFeedback(
                    successMessage = if (reconnected) {
                        "Настройки сохранены. Защищённое соединение обновлено."
                    } else {
                        "Настройки сохранены."
                    }
                )
            },
            onFailure = {
                SettingsSaveFeedback(
                    errorMessage = it.message ?: "Не удалось применить новые настройки VPN."
                )
            }
        )
}
