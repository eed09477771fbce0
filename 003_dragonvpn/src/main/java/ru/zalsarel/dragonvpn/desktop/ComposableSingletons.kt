/*
 * Builds the desktop main window and two small pieces of composable content. The first lambda owns
 * the window state and a visibility flag. A close request hides the window when a system tray is
 * supported, and quits otherwise. Theme changes go through one setter that updates the in-memory
 * mode and persists it. The other two lambdas render a muted exit icon with a label, and a small
 * green "Smart" tag.
 */
package ru.zalsarel.dragonvpn.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ExitToApp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import java.awt.Dimension
import java.awt.SystemTray
import ru.zalsarel.dragonvpn.core.storage.AppThemeMode
import ru.zalsarel.dragonvpn.core.storage.UiSettings
import ru.zalsarel.dragonvpn.core.storage.UiSettingsStorage
import ru.zalsarel.dragonvpn.designsystem.DragonVpnTheme
import ru.zalsarel.dragonvpn.designsystem.dragonGreen
import ru.zalsarel.dragonvpn.designsystem.dragonMuted
import ru.zalsarel.dragonvpn.designsystem.resourceBitmapPainter

internal val `lambda-1`: @Composable ApplicationScope.() -> Unit = {
    val windowState = remember {
        WindowState(
            position = WindowPosition.Aligned(Alignment.Center),
            size = DpSize(1100.dp, 720.dp),
        )
    }
    var windowVisible by remember { mutableStateOf(true) }

    val painter = resourceBitmapPainter("icon_off.png")

    Window(
        // Hide to the tray when one is available, otherwise quit
        onCloseRequest = {
            if (SystemTray.isSupported()) {
                // Only the window hides and the application keeps running, so showTray can bring
                // it back later.
                windowVisible = false
            } else {
                exitApplication()
            }
        },
        state = windowState,
        visible = windowVisible,
        title = "Dracon VPN 1.0.6 · desktop-sidebar · build 2026-06-07 03:33",
        icon = painter,
        undecorated = false,
        transparent = false,
        resizable = true,
        enabled = true,
        focusable = true,
        alwaysOnTop = false,
    ) {
        // Keyed on Unit, this runs once when the content first composes; the 960 by 620 AWT
        // minimum is smaller than the initial size.
        LaunchedEffect(Unit) {
            window.minimumSize = Dimension(960, 620)
        }
        val uiSettingsStorage = remember { UiSettingsStorage() }
        // The stored mode is read only on first composition; later changes come only through
        // applyThemeMode.
        var themeMode by remember {
            mutableStateOf(uiSettingsStorage.load().themeMode)
        }

        // Brings the window back from the tray
        val showTray = {
            windowVisible = true
            window.isVisible = true
            window.toFront()
            window.requestFocus()
        }

        // State is set first so the theme recomposes, then a UiSettings built from the mode alone
        // is saved.
        val applyThemeMode = { mode: AppThemeMode ->
            themeMode = mode
            uiSettingsStorage.save(UiSettings(themeMode = mode))
        }

        DragonVpnTheme(themeMode = themeMode) {
            // The arguments are positional: restore-from-tray callback, exit callback, current
            // mode, then the mode setter.
            DragonVpnApp(
                showTray,
                { exitApplication() },
                themeMode,
                applyThemeMode,
            )
        }

    }
}

/**
 * A null contentDescription is used because the text beside the icon already labels the action.
 */
internal val `lambda-2`: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Outlined.ExitToApp, contentDescription = null, modifier = Modifier.size(14.dp), tint = dragonMuted)
    Spacer(modifier = Modifier.width(6.dp))
    Text("Выйти", color = dragonMuted, fontSize = 11.sp)
}

/**
 * The padding gives the semibold 10 sp text a pill-like footprint inside whatever container hosts
 * it.
 */
internal val `lambda-3`: @Composable () -> Unit = {
    Text(
        "Smart",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
        color = dragonGreen,
        fontSize = 10.sp, fontWeight = FontWeight.SemiBold
    )
}
