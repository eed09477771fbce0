/*
 * Builds a VPN feature settings object from the screen's edited values, saves it on the IO
 * dispatcher, then passes it to a caller callback to apply it. Progress and outcome flow back
 * through Compose mutable states: a busy flag, a success message and an error message. The
 * saved-settings state is replaced only after the storage write succeeds, so it keeps matching
 * what was last persisted.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.zalsarel.dragonvpn.core.vpn.VpnFeatureSettings
import ru.zalsarel.dragonvpn.core.vpn.VpnFeatureSettingsCodec
import ru.zalsarel.dragonvpn.core.vpn.VpnFeatureSettingsStorage

internal suspend fun saveSettingsFromScreen(
    saving: MutableState<Boolean>,
    saveMessage: MutableState<String?>,
    saveError: MutableState<String?>,
    savedSettings: MutableState<VpnFeatureSettings>,
    killSwitchEnabled: MutableState<Boolean>,
    splitTunnelEnabled: MutableState<Boolean>,
    processPathsText: MutableState<String>,
    customDns: MutableState<String>,
    featureSettingsStorage: VpnFeatureSettingsStorage,
    onSettingsSaved: suspend (VpnFeatureSettings) -> Result<Boolean>
) {
    // Clear both messages so feedback from an earlier save does not sit beside the new attempt.
    saving.value = true
    saveMessage.value = null
    saveError.value = null

    runCatching {
        val normalized = savedSettings.value.copy(
            killSwitchEnabled = killSwitchEnabled.value,
            splitTunnelEnabled = splitTunnelEnabled.value,
            directProcessPaths = VpnFeatureSettingsCodec.parseDirectProcessPaths(
                processPathsText.value
            ),
            customDnsServers = VpnFeatureSettingsCodec.parseCustomDnsServers(customDns.value)
        )
        // Only the storage write runs on the IO dispatcher; the text parsing above stays on the
        // caller's context.
        withContext(Dispatchers.IO) {
            saveVpnFeatureSettings(featureSettingsStorage, normalized)
        }
        normalized
    }.onSuccess { normalized ->
        savedSettings.value = normalized
        val feedback = SettingsSaveFeedbackFactory.fromApplyResult(onSettingsSaved(normalized))
        saveMessage.value = feedback.successMessage
        saveError.value = feedback.errorMessage
    }.onFailure { error ->
        saveError.value = error.message ?: "Неизвестная ошибка сохранения."
    }

    saving.value = false
}
