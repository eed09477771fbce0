/*
 * Turns each VPN status into a TrayVisualState for the tray, always with the same icon resource
 * and varying two Russian text lines, two boolean flags and a TrayPalette colour. The when has no
 * else branch, so a new VpnStatus value needs its own case here before this compiles.
 */
package ru.zalsarel.dragonvpn.desktop

import ru.zalsarel.dragonvpn.core.vpn.VpnStatus

object TrayPresentation {
    private const val trayIconResource = "tray_icon.svg"

    fun forStatus(status: VpnStatus): TrayVisualState = when (status) {
        // Connected, Connecting and Disconnecting pass the flags as false then true; every other
        // status passes true then false.
        VpnStatus.Connected -> TrayVisualState(
            trayIconResource,
            "Защищенное соединение активно",
            "Dracon VPN - подключен",
            false,
            true,
            TrayPalette.green,
        )
        VpnStatus.Connecting -> TrayVisualState(
            trayIconResource,
            "Подключаемся",
            "Dracon VPN - подключение",
            false,
            true,
            TrayPalette.gold,
        )
        VpnStatus.Disconnecting -> TrayVisualState(
            trayIconResource,
            "Отключаемся",
            "Dracon VPN - отключение",
            false,
            true,
            TrayPalette.gold,
        )
        // All three failure states use rose, and only Connected uses green.
        VpnStatus.PermissionRequired -> TrayVisualState(
            trayIconResource,
            "Нужны права администратора",
            "Dracon VPN - нужны права администратора",
            true,
            false,
            TrayPalette.rose,
        )
        VpnStatus.MissingDependency -> TrayVisualState(
            trayIconResource,
            "Не найден runtime",
            "Dracon VPN - не найден runtime",
            true,
            false,
            TrayPalette.rose,
        )
        VpnStatus.Error -> TrayVisualState(
            trayIconResource,
            "Ошибка подключения",
            "Dracon VPN - ошибка подключения",
            true,
            false,
            TrayPalette.rose,
        )
        // Disconnected shares gold with the transitional states rather than a failure colour.
        VpnStatus.Disconnected -> TrayVisualState(
            trayIconResource,
            "Готов к подключению",
            "Dracon VPN - отключен",
            true,
            false,
            TrayPalette.gold,
        )
    }
}
