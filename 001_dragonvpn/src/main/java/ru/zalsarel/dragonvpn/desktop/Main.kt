/*
 * Runs the desktop window only when this process acquires the single-instance guard.
 */
package ru.zalsarel.dragonvpn.desktop

import androidx.compose.ui.window.application

fun main() {
    val guard = SingleInstanceGuard.acquireOrNull() ?: return
    guard.use { application { ComposableSingletonsMain.applicationContent(this) } }
}
