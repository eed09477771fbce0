/*
 * Enumerates the desktop client's screens as a closed set of singletons, each carrying a Russian
 * title and an icon. It also turns a screen into its display label for a language tag: English
 * gets a fixed translation per screen, and every other language gets the stored title.
 */
package ru.zalsarel.dragonvpn.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Pets
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Router
import androidx.compose.material.icons.outlined.VpnKey
import androidx.compose.ui.graphics.vector.ImageVector
import ru.zalsarel.dragonvpn.core.localization.DesktopLanguage
import ru.zalsarel.dragonvpn.designsystem.DragonLucideIcons

/** Все экраны десктопного клиента. */
sealed class Screen(val title: String, val icon: ImageVector) {
    /**
     * The when is exhaustive over the sealed hierarchy, so adding a screen without an English
     * branch here stops compilation.
     */
    fun label(languageTag: String): String {
        // Any tag that DesktopLanguage.fromTag resolves to something other than English
        // short-circuits to the Russian title; for example, Settings yields "Настройки".
        if (DesktopLanguage.fromTag(languageTag) != DesktopLanguage.English) return title
        return when (this) {
            Home -> "Home"
            Servers -> "Servers"
            VpnAccess -> "VPN access"
            Plans -> "Plans"
            PaymentHistory -> "Payments"
            // Club and HomeGateway already have Latin-script titles, so their English labels match
            // the title.
            Club -> "Dracon Club"
            LiveOps -> "Club events"
            Support -> "Support"
            Profile -> "Profile"
            Tunnel -> "Tunneling"
            HomeGateway -> "Dracon Home"
            Settings -> "Settings"
            Appearance -> "Design"
            DragonPet -> "Dragon"
            // Splash and Auth keep their title in English too, so Splash shows "…" in every
            // language.
            Splash -> title
            Auth -> title
        }
    }

    /**
     * Splash shares the home icon and has only an ellipsis as its title.
     */
    data object Splash : Screen("…", DragonLucideIcons.home)

    data object Auth : Screen("Вход", Icons.Outlined.Lock)

    data object Home : Screen("Главная", DragonLucideIcons.home)

    data object Servers : Screen("Серверы", Icons.Outlined.Public)

    data object VpnAccess : Screen("VPN-доступ", Icons.Outlined.VpnKey)

    data object Plans : Screen("Тарифы", DragonLucideIcons.creditCard)

    data object PaymentHistory : Screen("Платежи", Icons.AutoMirrored.Outlined.ReceiptLong)

    data object Club : Screen("Dracon Club", DragonLucideIcons.trophy)

    data object LiveOps : Screen("События клуба", Icons.Outlined.Notifications)

    data object Support : Screen("Поддержка", DragonLucideIcons.headset)

    data object Profile : Screen("Профиль", DragonLucideIcons.user)

    data object Tunnel : Screen("Туннелирование", DragonLucideIcons.tunnel)

    data object HomeGateway : Screen("Dracon Home", Icons.Outlined.Router)

    data object Settings : Screen("Настройки", DragonLucideIcons.settings)

    data object Appearance : Screen("Дизайн", Icons.Outlined.Palette)

    data object DragonPet : Screen("Дракон", Icons.Outlined.Pets)
}
