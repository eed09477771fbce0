package ru.zalsarel.dragonvpn.core

/**
 * Const values are inlined at compile time, so dependents need rebuilding.
 */
object BuildInfo {
    /** Время сборки. */
    const val TIMESTAMP = "2026-09-27 22:01"

    /** Версия раскладки окна. */
    const val LAYOUT = "desktop-sidebar"
}
