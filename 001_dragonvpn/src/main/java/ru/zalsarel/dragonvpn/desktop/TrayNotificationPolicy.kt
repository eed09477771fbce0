/*
 * Filters VPN status updates into tray notifications, announcing a connection once per session and
 * an error once until the state resets. Both flags persist between onStatus calls.
 */
package ru.zalsarel.dragonvpn.desktop

import ru.zalsarel.dragonvpn.core.vpn.VpnStatus

internal class TrayNotificationPolicy {
    private var connectedSession = false
    private var errorNotified = false

    /**
     * The sequence Connected, Connected, Error, Error, Disconnected, Connected yields notify,
     * null, notify, null, null, notify.
     */
    fun onStatus(status: VpnStatus): TrayNotification? = when (status) {
        VpnStatus.Connected -> {
            val shouldNotify = !connectedSession
            connectedSession = true
            // Clearing this lets an error after reconnecting be announced again.
            errorNotified = false
            if (shouldNotify) {
                TrayNotification(message = "Подключение установлено")
            } else {
                null
            }
        }

        VpnStatus.ConnectedWithWarnings -> null

        VpnStatus.PermissionRequired -> null

        VpnStatus.Error -> {
            if (!errorNotified) {
                errorNotified = true
                TrayNotification(message = "Ошибка подключения")
            } else {
                null
            }
        }

        VpnStatus.Disconnected -> {
            connectedSession = false
            errorNotified = false
            null
        }

        VpnStatus.MissingDependency,
        VpnStatus.Connecting,
        VpnStatus.Disconnecting -> null
    }
}
