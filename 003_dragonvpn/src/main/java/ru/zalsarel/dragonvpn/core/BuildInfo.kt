/*
 * Holds compile-time constants for the build's timestamp and layout label.
 */
package ru.zalsarel.dragonvpn.core

object BuildInfo {
    const val TIMESTAMP = "2026-06-07 03:33"
    const val LAYOUT = "desktop-sidebar"
}
