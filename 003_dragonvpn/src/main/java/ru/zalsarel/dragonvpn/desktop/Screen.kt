/*
 * Defines the fixed set of app screens as singleton objects of a sealed class, each holding a
 * Russian display title and an outlined Material icon, so a `when` over Screen can be exhaustive.
 */
package ru.zalsarel.dragonvpn.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Star
import androidx.compose.ui.graphics.vector.ImageVector

sealed class Screen(val title: String, val icon: ImageVector) {
    data object Auth : Screen("Вход", Icons.Outlined.Lock)
    data object Home : Screen("Главная", Icons.Outlined.Home)
    data object Servers : Screen("Серверы", Icons.Outlined.Public)
    data object Plans : Screen("Тарифы", Icons.Outlined.Star)
    data object Profile : Screen("Профиль", Icons.Outlined.Person)
    data object Settings : Screen("Настройки", Icons.Outlined.Settings)
    /**
     * Splash reuses the Home icon and shows only an ellipsis as its title.
     */
    data object Splash : Screen("…", Icons.Outlined.Home)
}
