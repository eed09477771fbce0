/*
 * Asks the controller to protect the account with the entered login, email and password. Any
 * failure held in the returned Result is rethrown to the caller.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState
import ru.zalsarel.dragonvpn.core.auth.AccountServicesController
import ru.zalsarel.dragonvpn.core.network.KeyPasswordProtectionRequest

internal suspend fun protectAccountWithPassword(
    controller: AccountServicesController,
    login: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    confirmPassword: MutableState<String>,
) {
    // Login and email are trimmed, but both password fields are passed exactly as typed, so
    // leading or trailing spaces count.
    controller.protectWithPassword(
        KeyPasswordProtectionRequest(
            login = login.value.trim(),
            email = email.value.trim(),
            password = password.value,
            passwordConfirm = confirmPassword.value,
        ),
    ).getOrThrow()
}
