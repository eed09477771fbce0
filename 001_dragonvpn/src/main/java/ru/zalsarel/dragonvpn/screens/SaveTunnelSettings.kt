/*
 * Stores the tunnel settings edited on screen and reports the outcome through Compose state. It
 * builds a new settings value from the last saved one plus the current toggle and text states, and
 * stores it on the IO dispatcher. It then passes that value to the caller's apply callback and
 * turns the callback's result into success or error text.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.zalsarel.dragonvpn.core.vpn.VpnFeatureSettings
import ru.zalsarel.dragonvpn.core.vpn.VpnFeatureSettingsCodec
import ru.zalsarel.dragonvpn.core.vpn.VpnFeatureSettingsStorage

internal suspend fun saveTunnelSettings(
    saving: MutableState<Boolean>,
    saveMessage: MutableState<String?>,
    saveError: MutableState<String?>,
    savedSettings: MutableState<VpnFeatureSettings>,
    killSwitchEnabled: MutableState<Boolean>,
    splitTunnelEnabled: MutableState<Boolean>,
    processPathsText: MutableState<String>,
    includeOnly: MutableState<Boolean>,
    featureSettingsStorage: VpnFeatureSettingsStorage,
    onSettingsSaved: suspend (VpnFeatureSettings) -> Result<Boolean>,
) {
    saving.value = true
    // Both messages are cleared first so that text from an earlier save never stays next to the
    // new result.
    saveMessage.value = null
    saveError.value = null
    val settingsToSave = savedSettings.value.copy(
        killSwitchEnabled = killSwitchEnabled.value,
        splitTunnelEnabled = splitTunnelEnabled.value,
        directProcessPaths = VpnFeatureSettingsCodec.parseDirectProcessPaths(processPathsText.value),
        splitTunnelIncludeOnly = includeOnly.value,
    )
    // runCatching turns a storage exception into a failed Result instead of letting it escape.
    val saveOutcome = runCatching {
        withContext(Dispatchers.IO) {
            featureSettingsStorage.save(settingsToSave)
        }
    }

    // Settings are applied only after they were stored successfully.
    if (saveOutcome.isSuccess) {
        val saveFeedback = SettingsSaveFeedbackFactory.fromApplyResult(onSettingsSaved(settingsToSave))
        saveMessage.value = saveFeedback.successMessage
        saveError.value = saveFeedback.errorMessage
    }

    saveOutcome.onFailure { error ->
        saveError.value = error.message ?: "Неизвестная ошибка сохранения."
    }
    saving.value = false
}
