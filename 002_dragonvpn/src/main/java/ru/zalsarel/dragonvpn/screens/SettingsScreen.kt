/*
 * Builds the desktop settings screen in Compose: theme and language pickers, shortcut buttons to
 * other screens, and a form for the kill switch, the split-tunnel process list and custom DNS
 * servers. On first composition a LaunchedEffect reads the stored feature settings and the
 * elevation flag on the IO dispatcher, copies them into local state, and only then clears the
 * loading flag that hides the form. Edits change only that local state and clear any earlier save
 * message or error. The Save button launches saveSettingsFromScreen on the screen's coroutine
 * scope and hands it the state holders themselves, so it reads the edits and writes the saving
 * flag, message and error that the screen then shows. The private composables below are stateless
 * cards: they draw the values they are given and report clicks back through callbacks.
 */
package ru.zalsarel.dragonvpn.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.zalsarel.dragonvpn.core.localization.DesktopLanguage
import ru.zalsarel.dragonvpn.core.storage.AppThemeMode
import ru.zalsarel.dragonvpn.core.vpn.VpnFeatureSettings
import ru.zalsarel.dragonvpn.core.vpn.VpnFeatureSettingsCodec
import ru.zalsarel.dragonvpn.core.vpn.VpnFeatureSettingsStorage
import ru.zalsarel.dragonvpn.desktop.Screen
import ru.zalsarel.dragonvpn.designsystem.SecondaryActionButton
import ru.zalsarel.dragonvpn.designsystem.dragonAmber
import ru.zalsarel.dragonvpn.designsystem.dragonBackground
import ru.zalsarel.dragonvpn.designsystem.dragonGold
import ru.zalsarel.dragonvpn.designsystem.dragonGreen
import ru.zalsarel.dragonvpn.designsystem.dragonMuted
import ru.zalsarel.dragonvpn.designsystem.dragonRose
import ru.zalsarel.dragonvpn.designsystem.dragonSubtle
import ru.zalsarel.dragonvpn.designsystem.dragonSurface
import ru.zalsarel.dragonvpn.designsystem.dragonSurfaceSoft
import ru.zalsarel.dragonvpn.designsystem.dragonText

// Settings — edit VPN feature settings (kill-switch, split-tunnel)
@Composable
fun SettingsScreen(
    featureSettingsStorage: VpnFeatureSettingsStorage,
    themeMode: AppThemeMode,
    onThemeModeChange: (AppThemeMode) -> Unit,
    currentLanguageTag: String,
    onLanguageChange: (DesktopLanguage) -> Unit,
    onOpen: (Screen) -> Unit,
    onSettingsSaved: (suspend (VpnFeatureSettings) -> Result<Boolean>)? = { Result.success(false) },
    onBack: () -> Unit
) {
    // Coroutines launched from this scope are tied to the composition and are cancelled when the
    // screen leaves it, including a save still in progress.
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    // Several values are kept as MutableState holders with a delegated var beside them, because
    // the holders themselves are passed to saveSettingsFromScreen, while the UI reads and writes
    // the same holders through the vars.
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    // Stays null until the first load finishes; the UI tests it with == true, so null is treated
    // the same as false.
    var isElevated by remember { mutableStateOf<Boolean?>(null) }
    val killSwitchState = remember { mutableStateOf(false) }
    var killSwitchEnabled by killSwitchState
    val splitTunnelState = remember { mutableStateOf(false) }
    var splitTunnelEnabled by splitTunnelState
    val processPathsState = remember { mutableStateOf("") }
    var processPathsText by processPathsState
    val saveMessageState = remember { mutableStateOf<String?>(null) }
    var saveMessage by saveMessageState
    val saveErrorState = remember { mutableStateOf<String?>(null) }
    var saveError by saveErrorState
    // Snapshot of the settings as they were loaded; it is handed to saveSettingsFromScreen
    // alongside the edited fields.
    val savedSettings = remember { mutableStateOf(VpnFeatureSettings()) }
    // Holds the DNS servers as the raw text of the field, not as a list; the text is passed
    // unparsed to saveSettingsFromScreen.
    val customDns = remember { mutableStateOf("") }

    // The Unit key makes this run once each time the screen enters composition; recompositions and
    // a change of featureSettingsStorage do not restart it.
    LaunchedEffect(Unit) {
        // The two IO calls run one after the other; the state writes below happen only after both
        // have returned, back on the effect's own context.
        val loaded = withContext(Dispatchers.IO) { loadVpnFeatureSettings(featureSettingsStorage) }
        val elevated = withContext(Dispatchers.IO) { isElevatedOrFalse() }
        killSwitchEnabled = loaded.killSwitchEnabled
        splitTunnelEnabled = loaded.splitTunnelEnabled
        processPathsText = VpnFeatureSettingsCodec.formatDirectProcessPaths(loaded.directProcessPaths)
        customDns.value = loaded.customDnsServers.joinToString(", ")
        savedSettings.value = loaded
        isElevated = elevated
        // Cleared last, so the form first appears with every field already filled from the loaded
        // settings.
        loading = false
    }

    // verticalScroll comes before padding, so the padding belongs to the scrolled content and
    // moves with it rather than staying fixed around the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(dragonBackground)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 32.dp, vertical = 28.dp)
    ) {
        Text(
            "Настройки",
            color = dragonText,
            fontSize = 24.sp,
            fontWeight = FontWeight.Black
        )
        Text(
            "Управление защитой соединения и поведением приложений",
            color = dragonMuted,
            fontSize = 13.sp
        )

        Spacer(Modifier.height(20.dp))
        ThemeModeCard(
            selectedMode = themeMode,
            onModeSelected = onThemeModeChange
        )
        Spacer(Modifier.height(16.dp))
        // The tag is mapped to a DesktopLanguage on every recomposition, so a new
        // currentLanguageTag from the caller moves the selected chip.
        LanguageCard(
            selectedLanguage = DesktopLanguage.fromTag(currentLanguageTag),
            onLanguageSelected = onLanguageChange
        )
        Spacer(Modifier.height(16.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Four fixed destinations; FlowRow wraps the buttons onto further rows when the window
            // is too narrow, spaced 10 dp both ways.
            listOf(Screen.Profile, Screen.VpnAccess, Screen.Tunnel, Screen.Support).forEach { screen ->
                SecondaryActionButton(screen.label(currentLanguageTag), screen.icon) { onOpen(screen) }
            }
        }
        Spacer(Modifier.height(16.dp))

        // While loading, only a spinner is shown and none of the editable controls exist, so
        // nothing the user types can be overwritten when the load writes into the same state.
        if (loading) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = dragonSurface,
                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.06f))
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.padding(20.dp),
                    color = dragonGold,
                    strokeWidth = 2.dp
                )
            }
        } else {
            // All three values branch on isElevated == true, so a failed or false elevation check
            // shows the administrator warning with the amber accent.
            StatusNote(
                title = if (isElevated == true) "Расширенная защита доступна" else "Для полной защиты нужны права администратора",
                text = if (isElevated == true) {
                    "Можно включать блокировку интернета при обрыве защищённого соединения."
                } else {
                    "Если включите жёсткую защиту, запустите Dracon VPN от имени администратора перед подключением."
                },
                accent = if (isElevated == true) dragonGreen else dragonAmber
            )

            Spacer(Modifier.height(16.dp))

            // Each toggle and text field clears both saveMessage and saveError on change, so a
            // "done" or failure note from an earlier save never stays on screen next to unsaved
            // edits.
            SettingsToggleCard(
                title = "Жёсткая защита",
                description = "Если защищённое соединение пропадёт, интернет будет заблокирован до переподключения.",
                accent = dragonGold,
                checked = killSwitchEnabled,
                onCheckedChange = {
                    killSwitchEnabled = it
                    saveMessage = null
                    saveError = null
                },
                badge = if (killSwitchEnabled) "Включено" else "Выключено"
            )

            Spacer(Modifier.height(14.dp))

            // The badge only reflects the switch; it does not check whether the process list below
            // is empty.
            SettingsToggleCard(
                title = "Приложения без VPN",
                description = "Выбранные игры и программы будут выходить в интернет напрямую, без защищённого канала.",
                accent = dragonGold,
                checked = splitTunnelEnabled,
                onCheckedChange = {
                    splitTunnelEnabled = it
                    saveMessage = null
                    saveError = null
                },
                badge = if (splitTunnelEnabled) "Настроить список" else "Выключено"
            )

            // The path editor is composed only while split tunnelling is on, but processPathsText
            // keeps its value, so turning the switch off and back on brings back the same text.
            if (splitTunnelEnabled) {
                Spacer(Modifier.height(14.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = dragonSurface,
                    border = BorderStroke(1.dp, Color.White.copy(alpha = 0.06f))
                ) {
                    Column(modifier = Modifier.padding(18.dp)) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Icon(Icons.Outlined.Settings, contentDescription = null, tint = dragonGold)
                            Text(
                                "Список приложений",
                                color = dragonText,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                        Spacer(Modifier.height(10.dp))
                        Text(
                            "Укажите путь к каждому .exe с новой строки. Эти приложения будут работать мимо VPN.",
                            color = dragonMuted,
                            fontSize = 12.sp
                        )
                        Spacer(Modifier.height(12.dp))
                        // The field grows from 6 to 8 visible lines and keeps the text raw, one
                        // path per line as the hint asks; converting it back to paths happens in
                        // the save step, not here.
                        OutlinedTextField(
                            value = processPathsText,
                            onValueChange = {
                                processPathsText = it
                                saveMessage = null
                                saveError = null
                            },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = { Text("C:\\Games\\Game\\game.exe") },
                            singleLine = false,
                            maxLines = 8,
                            minLines = 6,
                            shape = RoundedCornerShape(12.dp)
                        )
                    }
                }
            }

            Spacer(Modifier.height(14.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = dragonSurface,
                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.06f))
            ) {
                Column(modifier = Modifier.padding(18.dp)) {
                    Text(
                        "Свои DNS-серверы",
                        color = dragonText,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "IPv4 или IPv6 через запятую. Пустое поле — DNS по умолчанию.",
                        color = dragonMuted,
                        fontSize = 12.sp
                    )
                    Spacer(Modifier.height(12.dp))
                    // Single-line field; whatever is typed, including spaces or a trailing comma,
                    // is kept as is until save.
                    OutlinedTextField(
                        value = customDns.value,
                        onValueChange = {
                            customDns.value = it
                            saveMessage = null
                            saveError = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("1.1.1.1, 2606:4700:4700::1111") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp)
                    )
                }
            }

            Spacer(Modifier.height(14.dp))

            // Shown whenever the form is visible, whatever the current toggle values are.
            StatusNote(
                title = "Когда применятся изменения",
                text = "Новые параметры вступят в силу сразу. Если VPN уже включён, мы переподключим его автоматически.",
                accent = dragonGold
            )

            // The delegated var is copied into a local val so the null check smart-casts it to
            // String; a delegated property cannot be smart-cast directly.
            val currentError = saveError
            if (currentError != null) {
                Spacer(Modifier.height(14.dp))
                StatusNote(
                    title = "Не удалось сохранить",
                    text = currentError,
                    accent = dragonRose
                )
            }

            // Same local copy as above; if both an error and a message are set, the error note is
            // drawn first.
            val currentMessage = saveMessage
            if (currentMessage != null) {
                Spacer(Modifier.height(14.dp))
                StatusNote(
                    title = "Готово",
                    text = currentMessage,
                    accent = dragonGreen
                )
            }

            Spacer(Modifier.height(20.dp))

            // Each click starts a separate coroutine; nothing in this composable writes
            // savingState, so the button is disabled only while saveSettingsFromScreen holds that
            // flag true.
            Button(
                onClick = {
                    scope.launch {
                        saveSettingsFromScreen(
                            savingState, saveMessageState, saveErrorState, savedSettings, killSwitchState,
                            splitTunnelState, processPathsState, customDns, featureSettingsStorage,
                            onSettingsSaved ?: { Result.success(false) }
                        )
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled = !saving,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = dragonGold,
                    contentColor = Color.Black
                )
            ) {
                Icon(Icons.Outlined.Save, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text(
                    if (saving) "Сохраняем…" else "Сохранить настройки",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            Spacer(Modifier.height(10.dp))
            Text(
                "Настройки сохраняются только на этом устройстве.",
                color = dragonSubtle,
                fontSize = 11.sp
            )
        }
    }
}

/**
 * Card with three theme chips; the chosen mode is passed up through onModeSelected, and a chip
 * appears selected only after the caller passes the new mode back in as selectedMode.
 */
@Composable
private fun ThemeModeCard(
    selectedMode: AppThemeMode,
    onModeSelected: (AppThemeMode) -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = dragonSurface,
        border = BorderStroke(1.dp, dragonGold.copy(alpha = 0.18f))
    ) {
        Column(modifier = Modifier.padding(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(Icons.Outlined.Settings, contentDescription = null, tint = dragonGold)
                Text(
                    "Тема приложения",
                    color = dragonText,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Spacer(Modifier.height(6.dp))
            Text(
                "Выберите оформление вручную или оставьте системный режим Windows.",
                color = dragonMuted,
                fontSize = 12.sp
            )
            Spacer(Modifier.height(12.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                ThemeModeChip(
                    label = "Системная",
                    mode = AppThemeMode.System,
                    selectedMode = selectedMode,
                    onModeSelected = onModeSelected
                )
                ThemeModeChip(
                    label = "Тёмная",
                    mode = AppThemeMode.Dark,
                    selectedMode = selectedMode,
                    onModeSelected = onModeSelected
                )
                ThemeModeChip(
                    label = "Светлая",
                    mode = AppThemeMode.Light,
                    selectedMode = selectedMode,
                    onModeSelected = onModeSelected
                )
            }
        }
    }
}

/**
 * One chip of the theme group; it is selected when its own mode equals selectedMode, so for any
 * selectedMode exactly one of the three chips in ThemeModeCard is highlighted, with a bold label,
 * gold colours and a stronger border.
 */
@Composable
private fun ThemeModeChip(
    label: String,
    mode: AppThemeMode,
    selectedMode: AppThemeMode,
    onModeSelected: (AppThemeMode) -> Unit
) {
    val selected = selectedMode == mode
    FilterChip(
        selected = selected,
        onClick = { onModeSelected(mode) },
        label = {
            Text(
                label,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
            )
        },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = dragonSurfaceSoft,
            labelColor = dragonMuted,
            selectedContainerColor = dragonGold.copy(alpha = 0.18f),
            selectedLabelColor = dragonGold
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = selected,
            borderColor = dragonGold.copy(alpha = 0.28f),
            selectedBorderColor = dragonGold.copy(alpha = 0.55f)
        )
    )
}

/**
 * Language picker that draws one chip per DesktopLanguage entry in declaration order; unlike the
 * theme chips it sets no custom border, so the chips use the default FilterChip border.
 */
@Composable
private fun LanguageCard(
    selectedLanguage: DesktopLanguage,
    onLanguageSelected: (DesktopLanguage) -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = dragonSurface,
        border = BorderStroke(1.dp, dragonGold.copy(alpha = 0.18f))
    ) {
        Column(modifier = Modifier.padding(18.dp)) {
            Text(
                "Язык интерфейса",
                color = dragonText,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Selection is decided by equality with selectedLanguage, so adding an enum entry
                // adds a chip without further changes here.
                DesktopLanguage.entries.forEach { language ->
                    val selected = selectedLanguage == language
                    FilterChip(
                        selected = selected,
                        onClick = { onLanguageSelected(language) },
                        label = { Text(language.label, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium) },
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = dragonSurfaceSoft,
                            labelColor = dragonMuted,
                            selectedContainerColor = dragonGold.copy(alpha = 0.18f),
                            selectedLabelColor = dragonGold
                        )
                    )
                }
            }
        }
    }
}

/**
 * Stateless card with a title, description, switch and badge; the switch shows only the checked
 * value it is given, so the caller must update its own state in onCheckedChange for a tap to have
 * a visible effect.
 */
@Composable
private fun SettingsToggleCard(
    title: String,
    description: String,
    accent: Color,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    badge: String
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = dragonSurface,
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.06f))
    ) {
        Column(modifier = Modifier.padding(18.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // weight(1f) gives the text column all the width the switch does not need, keeping
                // the switch at its natural size on the right edge however long the description
                // is.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        title,
                        color = dragonText,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        description,
                        color = dragonMuted,
                        fontSize = 12.sp
                    )
                }
                Switch(
                    checked = checked,
                    onCheckedChange = onCheckedChange
                )
            }
            Spacer(Modifier.height(12.dp))
            // A 999 dp corner radius exceeds half the badge's height, so the corners clamp into
            // fully rounded pill ends.
            Surface(
                shape = RoundedCornerShape(999.dp),
                color = accent.copy(alpha = 0.12f)
            ) {
                Text(
                    badge,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    color = accent,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

/**
 * Information banner used for the elevation notice, the apply-timing note and the save result; a
 * single accent colour sets the tinted background at 10 percent alpha, the border at 22 percent,
 * the icon and the title, while the body text keeps the normal text colour.
 */
@Composable
private fun StatusNote(
    title: String,
    text: String,
    accent: Color
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = accent.copy(alpha = 0.10f),
        border = BorderStroke(1.dp, accent.copy(alpha = 0.22f))
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            Icon(
                Icons.Outlined.Info,
                contentDescription = null,
                tint = accent
            )
            Column {
                Text(
                    title,
                    color = accent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text,
                    color = dragonText,
                    fontSize = 12.sp
                )
            }
        }
    }
}
