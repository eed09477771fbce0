/*
 * Saves the settings form held in Compose state: builds settings from the toggles and process-path
 * text, writes them on the IO dispatcher, then hands them to the apply callback and maps its
 * result to message or error text. The saving flag brackets the whole run.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.zalsarel.dragonvpn.core.vpn.VpnFeatureSettings
import ru.zalsarel.dragonvpn.core.vpn.VpnFeatureSettingsCodec
import ru.zalsarel.dragonvpn.core.vpn.VpnFeatureSettingsStorage

internal suspend fun saveSettingsFromForm(
    savingState: MutableState<Boolean>,
    saveMessageState: MutableState<String?>,
    saveErrorState: MutableState<String?>,
    killSwitchState: MutableState<Boolean>,
    splitTunnelState: MutableState<Boolean>,
    processPathsState: MutableState<String>,
    featureSettingsStorage: VpnFeatureSettingsStorage,
    onSettingsSaved: suspend (VpnFeatureSettings) -> Result<Boolean>
) {
    savingState.value = true
    // Clearing both messages first keeps text from an earlier attempt from showing beside the new
    // result.
    saveMessageState.value = null
    saveErrorState.value = null

    val settings = VpnFeatureSettings(
        killSwitchState.value,
        splitTunnelState.value,
        VpnFeatureSettingsCodec.parseDirectProcessPaths(processPathsState.value)
    )

    // Persist on the IO dispatcher, then apply the saved settings and report the outcome.
    runCatching {
        withContext(Dispatchers.IO) {
            saveFeatureSettings(featureSettingsStorage, settings)
        }
    }.onSuccess {
        // Runs only after the write succeeded, so the callback never applies settings that were
        // not stored.
        val feedback = SettingsSaveFeedbackFactory.fromApplyResult(
            onSettingsSaved(settings)
        )
        saveMessageState.value = feedback.successMessage
        saveErrorState.value = feedback.errorMessage
    }.onFailure { throwable ->
        saveErrorState.value = throwable.message ?: "Неизвестная ошибка сохранения."
    }

    savingState.value = false
}
