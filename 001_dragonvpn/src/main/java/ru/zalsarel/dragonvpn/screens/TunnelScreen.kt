package ru.zalsarel.dragonvpn.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.zalsarel.dragonvpn.core.vpn.TunnelModePresentation
import ru.zalsarel.dragonvpn.core.vpn.VpnFeatureSettings
import ru.zalsarel.dragonvpn.core.vpn.VpnFeatureSettingsCodec
import ru.zalsarel.dragonvpn.core.vpn.VpnFeatureSettingsStorage
import ru.zalsarel.dragonvpn.designsystem.DragonDesktopTokens
import ru.zalsarel.dragonvpn.designsystem.DragonPage
import ru.zalsarel.dragonvpn.designsystem.PrimaryActionButton
import ru.zalsarel.dragonvpn.designsystem.dragonGreen
import ru.zalsarel.dragonvpn.designsystem.dragonMuted
import ru.zalsarel.dragonvpn.designsystem.dragonRose

// Tunnel — kill switch and split tunnelling (bypass list or only the listed programs)
@Composable
fun TunnelScreen(
    featureSettingsStorage: VpnFeatureSettingsStorage,
    onSettingsSaved: suspend (VpnFeatureSettings) -> Result<Boolean>,
) {
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    val saving = remember { mutableStateOf(false) }
    val saveMessage = remember { mutableStateOf<String?>(null) }
    val saveError = remember { mutableStateOf<String?>(null) }
    val savedSettings = remember { mutableStateOf(VpnFeatureSettings()) }
    val killSwitchEnabled = remember { mutableStateOf(false) }
    val splitTunnelEnabled = remember { mutableStateOf(false) }
    val processPathsText = remember { mutableStateOf("") }
    val includeOnly = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        val loaded = loadVpnFeatureSettings(featureSettingsStorage)
        savedSettings.value = loaded
        killSwitchEnabled.value = loaded.killSwitchEnabled
        splitTunnelEnabled.value = loaded.splitTunnelEnabled
        processPathsText.value = VpnFeatureSettingsCodec.formatDirectProcessPaths(loaded.directProcessPaths)
        includeOnly.value = loaded.splitTunnelIncludeOnly
        loading.value = false
    }

    DragonPage(maxWidth = DragonDesktopTokens.ReadingMaxWidth, verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("Туннелирование", style = MaterialTheme.typography.headlineMedium)
        if (loading.value) {
            CircularProgressIndicator()
            return@DragonPage
        }
        val summary = TunnelModePresentation.fromSettings(
            VpnFeatureSettings(
                splitTunnelEnabled = splitTunnelEnabled.value,
                directProcessPaths = VpnFeatureSettingsCodec.parseDirectProcessPaths(processPathsText.value),
                splitTunnelIncludeOnly = includeOnly.value,
            ),
        )
        Text(summary.title, style = MaterialTheme.typography.titleMedium)
        Text(summary.status, color = dragonMuted)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Kill Switch", style = MaterialTheme.typography.titleSmall)
                Text("Если защищённое соединение пропадёт, интернет будет заблокирован до переподключения.", color = dragonMuted)
            }
            Switch(checked = killSwitchEnabled.value, onCheckedChange = { killSwitchEnabled.value = it })
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Раздельное туннелирование", style = MaterialTheme.typography.titleSmall)
                Text("Выбранные программы идут мимо VPN или, наоборот, только они идут через VPN.", color = dragonMuted)
            }
            Switch(checked = splitTunnelEnabled.value, onCheckedChange = { splitTunnelEnabled.value = it })
        }
        if (splitTunnelEnabled.value) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(selected = !includeOnly.value, onClick = { includeOnly.value = false }, label = { Text("Выбранные напрямую") })
                FilterChip(selected = includeOnly.value, onClick = { includeOnly.value = true }, label = { Text("Только выбранные через VPN") })
            }
            OutlinedTextField(
                value = processPathsText.value,
                onValueChange = { processPathsText.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Пути к .exe, по одному в строке") },
                placeholder = { Text("C:\\Games\\Game\\game.exe") },
                minLines = 4,
            )
        }
        saveError.value?.let { Text(it, color = dragonRose) }
        saveMessage.value?.let { Text(it, color = dragonGreen) }
        PrimaryActionButton(if (saving.value) "Сохраняем…" else "Сохранить", Icons.Outlined.Save) {
            if (!saving.value) {
                scope.launch {
                    saveTunnelSettings(
                        saving, saveMessage, saveError, savedSettings, killSwitchEnabled, splitTunnelEnabled,
                        processPathsText, includeOnly, featureSettingsStorage, onSettingsSaved,
                    )
                }
            }
        }
    }
}
