/*
 * Defines the app's screens as a sealed set of singleton objects. Each object pairs a user-visible
 * title with a Material outlined icon. Because the class is sealed, a `when` over Screen is
 * exhaustive, so adding a screen forces every such `when` to handle it.
 */
package ru.zalsarel.dragonvpn.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.MilitaryTech
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.ui.graphics.vector.ImageVector

/** Все экраны приложения. */
sealed class Screen(val title: String, val icon: ImageVector) {
    /**
     * Splash has only an ellipsis title and reuses the Home icon, so neither title nor icon
     * identifies a screen on its own; compare the objects themselves.
     */
    data object Splash    : Screen("…",          Icons.Outlined.Home)
    data object Auth      : Screen("Вход",        Icons.Outlined.Lock)
    data object Home      : Screen("Главная",     Icons.Outlined.Home)
    data object Support   : Screen("Поддержка",   Icons.Outlined.SupportAgent)
    data object Servers   : Screen("Серверы",     Icons.Outlined.Public)
    data object Profile   : Screen("Профиль",     Icons.Outlined.Person)
    data object Club      : Screen("Клуб",        Icons.Outlined.MilitaryTech)
    data object Plans     : Screen("Тарифы",      Icons.Outlined.Star)
    data object Settings  : Screen("Настройки",   Icons.Outlined.Settings)
}
