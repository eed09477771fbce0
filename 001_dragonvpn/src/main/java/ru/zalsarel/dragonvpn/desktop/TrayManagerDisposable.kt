/*
 * Compose DisposableEffect result that disposes the given tray manager when the effect is
 * disposed.
 */
package ru.zalsarel.dragonvpn.desktop

import androidx.compose.runtime.DisposableEffectResult

class TrayManagerDisposable(
    private val trayManager: TrayManager
) : DisposableEffectResult {
    override fun dispose() {
        trayManager.dispose()
    }
}
