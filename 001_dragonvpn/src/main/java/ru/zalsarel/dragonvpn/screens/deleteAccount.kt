/*
 * Deletes the account using the typed confirmation text. On success it clears the dialog and then
 * calls onDeleted; on failure it stores the failure message in error.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState
import ru.zalsarel.dragonvpn.core.auth.AccountServicesController

internal suspend fun deleteAccount(
    controller: AccountServicesController,
    confirmation: MutableState<String>,
    onDeleted: () -> Unit,
    dialog: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    controller.delete(confirmation.value).onSuccess {
        dialog.value = null
        onDeleted()
    }.onFailure { error.value = it.message }
    // This runs after both success and failure, so busy is reset either way.
    busy.value = false
}
