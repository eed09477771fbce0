/*
 * Builds the desktop main window and two small reusable pieces of UI content. AppScope keeps the
 * window's size and position and its visibility flag in remembered state, so the close handler and
 * the show callback both act on the same flag. The theme mode is read from UiSettingsStorage once
 * and written back on each change. DragonVpnTheme wraps DragonVpnApp so the chosen mode styles the
 * whole app.
 */
package ru.zalsarel.dragonvpn.desktop

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ExitToApp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.Window
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.SystemTray
import ru.zalsarel.dragonvpn.core.storage.UiSettings
import ru.zalsarel.dragonvpn.core.storage.UiSettingsStorage
import ru.zalsarel.dragonvpn.designsystem.DragonVpnTheme
import ru.zalsarel.dragonvpn.designsystem.dragonGreen
import ru.zalsarel.dragonvpn.designsystem.dragonMuted
import ru.zalsarel.dragonvpn.designsystem.resourceBitmapPainter

object ComposableSingletons {
    @Composable
    fun AppScope(application: ApplicationScope) {
        // remember keeps one WindowState across recompositions, so 1100x720 centred applies only
        // at first composition and user resizing is kept.
        val windowState = remember {
            WindowState(
                size = DpSize(1100.dp, 720.dp),
                position = WindowPosition.Aligned(Alignment.Center),
            )
        }
        // Shared by the close handler, which sets it false, and onShowWindow, which sets it true,
        // so a hidden window stays composed and keeps its state.
        var windowVisible by remember { mutableStateOf(true) }
        Window(
            // Closing hides the window to the tray when one is available.
            onCloseRequest = {
                if (SystemTray.isSupported()) {
                    windowVisible = false
                } else {
                    // Without a tray, closing ends the whole application rather than just hiding
                    // the window.
                    application.exitApplication()
                }
            },
            state = windowState,
            visible = windowVisible,
            title = "Dracon VPN 1.0.9 · desktop-sidebar · build 2026-07-28 20:11",
            icon = resourceBitmapPainter("icon_off.png"),
        ) {
            // Runs once after the window enters composition and sets the AWT floor at 960x620,
            // below the initial 1100x720.
            LaunchedEffect(Unit) {
                this@Window.window.minimumSize = java.awt.Dimension(960, 620)
            }
            val storage = remember { UiSettingsStorage() }
            // storage.load() runs only in this initializer, so settings are read once and later
            // changes arrive through onThemeModeChange.
            var themeMode by remember { mutableStateOf(storage.load().themeMode) }
            DragonVpnTheme(
                themeMode = themeMode,
            ) {
                // onShowWindow also sets the AWT window visible directly before raising and
                // focusing it; onThemeModeChange updates state first to recompose, then saves.
                DragonVpnApp(
                    onShowWindow = {
                        windowVisible = true
                        window.isVisible = true
                        window.toFront()
                        window.requestFocus()
                    },
                    onExitApplication = application::exitApplication,
                    themeMode = themeMode,
                    onThemeModeChange = { mode ->
                        themeMode = mode
                        storage.save(UiSettings(themeMode = mode))
                    },
                )
            }
        }
    }

    @Composable
    fun ExitButtonContent(scope: androidx.compose.foundation.layout.RowScope) {
            // A null contentDescription marks the icon as decorative, and the label beside it
            // carries the meaning.
            androidx.compose.material3.Icon(
                imageVector = Icons.AutoMirrored.Outlined.ExitToApp,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = dragonMuted,
            )
            androidx.compose.foundation.layout.Spacer(Modifier.width(6.dp))
            androidx.compose.material3.Text(
                text = "Выйти",
                color = dragonMuted,
                fontSize = 11.sp,
            )
        }

    @Composable
    fun SmartLabel() {
        // Green semibold 10sp text, padded 8dp sideways and 5dp vertically.
        androidx.compose.material3.Text(
                text = "Smart",
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
                color = dragonGreen,
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
}
