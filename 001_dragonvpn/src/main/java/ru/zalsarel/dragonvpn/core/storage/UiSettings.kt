/*
 * Holds interface preferences. The defaults are the system theme, the Russian language tag and
 * onboarding not yet seen.
 */
package ru.zalsarel.dragonvpn.core.storage

import ru.zalsarel.dragonvpn.core.localization.DesktopLanguage

data class UiSettings(
    val themeMode: AppThemeMode = AppThemeMode.System,
    val languageTag: String = DesktopLanguage.Russian.tag,
    val hasSeenOnboarding: Boolean = false,
)
