/*
 * Builds the desktop app's main window and a few small composable slots for buttons and a badge.
 * The window's starting and minimum sizes are worked out from the screen. Closing the window only
 * hides it when a system tray exists. Theme, language, onboarding and appearance settings are
 * loaded once from two storages and kept in Compose state. `DragonVpnApp` gets callbacks that
 * update that state and save it back, so choices survive restarts.
 */
package ru.zalsarel.dragonvpn.desktop

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ExitToApp
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.SystemTray
import kotlin.math.min
import ru.zalsarel.dragonvpn.core.storage.AppearanceStorage
import ru.zalsarel.dragonvpn.core.storage.UiSettingsStorage
import ru.zalsarel.dragonvpn.designsystem.DragonLucideIcons
import ru.zalsarel.dragonvpn.designsystem.DragonVpnTheme
import ru.zalsarel.dragonvpn.designsystem.dragonMuted
import ru.zalsarel.dragonvpn.designsystem.LocalDragonMotionEnabled as localDragonMotionEnabled
import ru.zalsarel.dragonvpn.designsystem.LocalDragonWindowVisible as localDragonWindowVisible
import ru.zalsarel.dragonvpn.designsystem.LocalMandalaSettings as localMandalaSettings
import ru.zalsarel.dragonvpn.designsystem.resourceBitmapPainter

object ComposableSingletonsMain {
    internal val applicationContent: @Composable ApplicationScope.() -> Unit = {
        val windowState = remember {
            // Default size fits the primary screen, but never below 640x420
            val screen = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .defaultScreenDevice.defaultConfiguration.bounds
            // Example with a 1366x768 screen: width min(1100, 1318) = 1100 dp, height min(720,
            // 688) = 688 dp. With a 600 px wide screen, min(1100, 552) = 552 is raised to 640.
            WindowState(
                position = WindowPosition.Aligned(Alignment.Center),
                size = DpSize(
                    min(1100, screen.width - 48).coerceAtLeast(640).dp,
                    min(720, screen.height - 80).coerceAtLeast(420).dp,
                ),
            )
        }
        var windowVisible by remember { mutableStateOf(true) }
        val icon = resourceBitmapPainter("react_logo_off.png")

        Window(
            onCloseRequest = {
                if (SystemTray.isSupported()) {
                    // Hiding keeps the process and its state alive, and `onShowWindow` can bring
                    // the window back.
                    windowVisible = false
                } else {
                    // With no tray there would be no way to reopen a hidden window, so closing
                    // quits the whole application.
                    exitApplication()
                }
            },
            state = windowState,
            visible = windowVisible,
            title = "Dracon VPN",
            icon = icon,
            resizable = true,
        ) {
            // The `Unit` key runs this once per window composition. It reads the bounds of the
            // screen the window is on, which can differ from the default screen used above.
            LaunchedEffect(Unit) {
                // Minimum size fits the current screen, but never below 640x420
                val screen = window.graphicsConfiguration.bounds
                // Example for 1366x768: min(820, 1318) = 820 and min(560, 688) = 560, giving a
                // minimum of 820x560.
                window.minimumSize = Dimension(
                    min(820, screen.width - 48).coerceAtLeast(640),
                    min(560, screen.height - 80).coerceAtLeast(420),
                )
            }

            // Wrapped in `remember`, so recompositions reuse one storage instance and `load()`
            // runs only once.
            val storage = remember { UiSettingsStorage() }
            var settings by remember { mutableStateOf(storage.load()) }
            // Theme mode and language tag live in their own state, separate from `settings`. Each
            // change callback must therefore update both the separate state and `settings`.
            var themeMode by remember { mutableStateOf(settings.themeMode) }
            var languageTag by remember { mutableStateOf(settings.languageTag) }

            val appearanceStorage = remember { AppearanceStorage() }
            // Appearance is a separate stored object from `settings`, with its own load and save.
            var appearance by remember { mutableStateOf(appearanceStorage.load()) }

            // The window-visible value is false when the window is hidden to the tray or
            // minimized. Content can read it to tell whether the window is on screen.
            CompositionLocalProvider(
                localMandalaSettings provides appearance.mandala,
                localDragonMotionEnabled provides appearance.motionEnabled,
                localDragonWindowVisible provides (windowVisible && !windowState.isMinimized),
            ) {
                // The theme takes the current mode and the colors from the appearance object, so a
                // change to either re-themes the whole tree.
                DragonVpnTheme(themeMode, appearance.colors) {
                    // `onShowWindow` sets the Compose state and the AWT window directly, then
                    // brings the window to front and gives it focus. Each settings callback writes
                    // a changed copy to `settings` and saves that same copy. `showOnboarding` is
                    // computed from `settings`, so dismissing it through the callback hides it
                    // right away and on later launches.
                    DragonVpnApp(
                        onShowWindow = {
                            windowVisible = true
                            window.isVisible = true
                            window.toFront()
                            window.requestFocus()
                        },
                        onQuit = ::exitApplication,
                        themeMode = themeMode,
                        currentLanguageTag = languageTag,
                        onThemeModeChange = { mode ->
                            themeMode = mode
                            settings = settings.copy(themeMode = mode)
                            storage.save(settings)
                        },
                        onLanguageChange = { language ->
                            languageTag = language.tag
                            settings = settings.copy(languageTag = language.tag)
                            storage.save(settings)
                        },
                        appearance = appearance,
                        onAppearanceChange = { updated ->
                            appearanceStorage.save(updated)
                            appearance = updated
                        },
                        showOnboarding = !settings.hasSeenOnboarding,
                        onOnboardingDismiss = {
                            settings = settings.copy(hasSeenOnboarding = true)
                            storage.save(settings)
                        },
                        mainWindow = window,
                    )
                }
            }
        }
    }

    /**
     * Row slot for a retry button, labelled "Повторить".
     */
    internal val retryButtonContent: @Composable RowScope.() -> Unit = {
        Text("Повторить")
    }

    /**
     * Bell icon with content description "Уведомления", sized 20 dp and tinted with the muted
     * color.
     */
    internal val notificationsBadgeContent: @Composable BoxScope.() -> Unit = {
        Icon(
            imageVector = DragonLucideIcons.bell,
            contentDescription = "Уведомления",
            modifier = Modifier.size(20.dp),
            tint = dragonMuted,
        )
    }

    /**
     * The icon's description is null because the text label next to it names the button. The
     * spacer keeps 4 dp between icon and label.
     */
    internal val profileButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Person,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = dragonMuted,
        )
        Spacer(Modifier.width(4.dp))
        Text("Профиль", color = dragonMuted, fontSize = 12.sp, maxLines = 1)
    }

    /**
     * Built like the profile button, but with the auto-mirrored exit icon so it flips in
     * right-to-left layouts.
     */
    internal val exitButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ExitToApp,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = dragonMuted,
        )
        Spacer(Modifier.width(4.dp))
        Text("Выйти", color = dragonMuted, fontSize = 12.sp, maxLines = 1)
    }
}
