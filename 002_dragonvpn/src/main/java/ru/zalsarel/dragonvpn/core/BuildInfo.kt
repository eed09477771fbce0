/*
 * Exposes compile-time constants for the build timestamp and the UI layout.
 */
package ru.zalsarel.dragonvpn.core

object BuildInfo {
    const val TIMESTAMP = "2026-07-28 20:11"
    const val LAYOUT = "desktop-sidebar"
}
