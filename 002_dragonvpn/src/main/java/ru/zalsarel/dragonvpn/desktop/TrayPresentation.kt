/*
 * Maps each VPN connection status to what the tray shows: a status line, a tooltip, which of the
 * connect and disconnect actions are enabled, and an accent color from TrayPalette. The when has
 * no else branch, so as an expression it must list every VpnStatus value, and a new status needs
 * its own branch here. All branches use the same icon resource, so only text, color and action
 * flags differ between statuses.
 */
package ru.zalsarel.dragonvpn.desktop

import ru.zalsarel.dragonvpn.core.vpn.VpnStatus

internal object TrayPresentation {
    /**
     * One icon is shared by every state, so status is shown through text, accent color and enabled
     * actions rather than by swapping icons.
     */
    private const val trayIconResource = "tray_icon.svg"

    /**
     * This is a pure lookup with no side effects. In every branch exactly one of connect and
     * disconnect is enabled, never both and never neither.
     */
    fun forStatus(status: VpnStatus): TrayVisualState = when (status) {
        // Only this branch uses the green accent, and only disconnect is offered.
        VpnStatus.Connected -> TrayVisualState(
            iconResource = trayIconResource,
            statusText = "Защищенное соединение активно",
            toolTip = "Dracon VPN - подключен",
            connectEnabled = false,
            disconnectEnabled = true,
            accentColor = TrayPalette.green
        )

        // Action flags match Connected, but the gold accent marks the limited network check.
        VpnStatus.ConnectedWithWarnings -> TrayVisualState(
            iconResource = trayIconResource,
            statusText = "Подключено, проверка сети ограничена",
            toolTip = "Dracon VPN - подключен с предупреждением",
            connectEnabled = false,
            disconnectEnabled = true,
            accentColor = TrayPalette.gold
        )

        // Connecting and Disconnecting keep the same flags as the connected states: disconnect on,
        // connect off.
        VpnStatus.Connecting -> TrayVisualState(
            iconResource = trayIconResource,
            statusText = "Подключаемся",
            toolTip = "Dracon VPN - подключение",
            connectEnabled = false,
            disconnectEnabled = true,
            accentColor = TrayPalette.gold
        )

        VpnStatus.Disconnecting -> TrayVisualState(
            iconResource = trayIconResource,
            statusText = "Отключаемся",
            toolTip = "Dracon VPN - отключение",
            connectEnabled = false,
            disconnectEnabled = true,
            accentColor = TrayPalette.gold
        )

        // PermissionRequired, MissingDependency and Error share the rose accent and turn connect
        // back on.
        VpnStatus.PermissionRequired -> TrayVisualState(
            iconResource = trayIconResource,
            statusText = "Нужны права администратора",
            toolTip = "Dracon VPN - нужны права администратора",
            connectEnabled = true,
            disconnectEnabled = false,
            accentColor = TrayPalette.rose
        )

        VpnStatus.MissingDependency -> TrayVisualState(
            iconResource = trayIconResource,
            statusText = "Не найден runtime",
            toolTip = "Dracon VPN - не найден runtime",
            connectEnabled = true,
            disconnectEnabled = false,
            accentColor = TrayPalette.rose
        )

        VpnStatus.Error -> TrayVisualState(
            iconResource = trayIconResource,
            statusText = "Ошибка подключения",
            toolTip = "Dracon VPN - ошибка подключения",
            connectEnabled = true,
            disconnectEnabled = false,
            accentColor = TrayPalette.rose
        )

        // Idle uses gold rather than rose, which keeps it distinct from the failure states that
        // also enable connect.
        VpnStatus.Disconnected -> TrayVisualState(
            iconResource = trayIconResource,
            statusText = "Готов к подключению",
            toolTip = "Dracon VPN - отключен",
            connectEnabled = true,
            disconnectEnabled = false,
            accentColor = TrayPalette.gold
        )
    }
}
