/*
 * Holds user interface preferences, defaulting the theme mode to AppThemeMode.System.
 */
package ru.zalsarel.dragonvpn.core.storage

data class UiSettings(
    val themeMode: AppThemeMode = AppThemeMode.System
)
