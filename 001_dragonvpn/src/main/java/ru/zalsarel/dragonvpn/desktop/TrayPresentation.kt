/*
 * Maps every VPN status to the tray's icon, texts, menu enablement and tint, so the tray can be
 * redrawn from a status alone. All states share one icon resource and differ only in tint, wording
 * and which of connect or disconnect is enabled. The when has no else branch, so adding a
 * VpnStatus value fails compilation until it is mapped here.
 */
package ru.zalsarel.dragonvpn.desktop

import ru.zalsarel.dragonvpn.core.vpn.VpnStatus

internal object TrayPresentation {
    /**
     * A single SVG resource serves every state; color comes from iconTint rather than from
     * separate icons.
     */
    private const val trayIconResource = "tray_icon.svg"

    /**
     * Exactly one of connectEnabled and disconnectEnabled is true in each branch: states with an
     * active or pending tunnel enable disconnect, and the rest enable connect.
     */
    fun forStatus(status: VpnStatus): TrayVisualState = when (status) {
        VpnStatus.Connected -> TrayVisualState(
            iconResource = trayIconResource,
            description = "Защищенное соединение активно",
            tooltip = "Dracon VPN - подключен",
            connectEnabled = false,
            disconnectEnabled = true,
            iconTint = TrayPalette.green,
        )

        VpnStatus.ConnectedWithWarnings -> TrayVisualState(
            iconResource = trayIconResource,
            description = "Подключено, проверка сети ограничена",
            tooltip = "Dracon VPN - подключен с предупреждением",
            connectEnabled = false,
            disconnectEnabled = true,
            iconTint = TrayPalette.warning,
        )

        // Permission, missing-dependency and error states all share the rose tint and allow a new
        // connect attempt.
        VpnStatus.PermissionRequired -> TrayVisualState(
            iconResource = trayIconResource,
            description = "Нужны права администратора",
            tooltip = "Dracon VPN - нужны права администратора",
            connectEnabled = true,
            disconnectEnabled = false,
            iconTint = TrayPalette.rose,
        )

        VpnStatus.MissingDependency -> TrayVisualState(
            iconResource = trayIconResource,
            description = "Не найден runtime",
            tooltip = "Dracon VPN - не найден runtime",
            connectEnabled = true,
            disconnectEnabled = false,
            iconTint = TrayPalette.rose,
        )

        VpnStatus.Error -> TrayVisualState(
            iconResource = trayIconResource,
            description = "Ошибка подключения",
            tooltip = "Dracon VPN - ошибка подключения",
            connectEnabled = true,
            disconnectEnabled = false,
            iconTint = TrayPalette.rose,
        )

        // Transitional states reuse the action tint, the same as Disconnected, and differ only by
        // text.
        VpnStatus.Connecting -> TrayVisualState(
            iconResource = trayIconResource,
            description = "Подключаемся",
            tooltip = "Dracon VPN - подключение",
            connectEnabled = false,
            disconnectEnabled = true,
            iconTint = TrayPalette.action,
        )

        VpnStatus.Disconnecting -> TrayVisualState(
            iconResource = trayIconResource,
            description = "Отключаемся",
            tooltip = "Dracon VPN - отключение",
            connectEnabled = false,
            disconnectEnabled = true,
            iconTint = TrayPalette.action,
        )

        VpnStatus.Disconnected -> TrayVisualState(
            iconResource = trayIconResource,
            description = "Готов к подключению",
            tooltip = "Dracon VPN - отключен",
            connectEnabled = true,
            disconnectEnabled = false,
            iconTint = TrayPalette.action,
        )
    }
}
