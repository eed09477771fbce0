/*
 * Pushes every VPN status to the tray icon. It shows a notification only when the policy returns
 * one for that status. For Error, the service's last error text replaces the policy message when
 * present.
 */
package ru.zalsarel.dragonvpn.desktop

import androidx.compose.runtime.State
import ru.zalsarel.dragonvpn.core.vpn.VpnService
import ru.zalsarel.dragonvpn.core.vpn.VpnStatus

internal fun updateTrayStatus(
    trayManager: TrayManager,
    trayNotificationPolicy: TrayNotificationPolicy,
    vpnStatus: State<VpnStatus>,
    vpnService: VpnService,
) {
    trayManager.updateStatus(vpnStatus.value)
    val notification = trayNotificationPolicy.onStatus(vpnStatus.value) ?: return
    trayManager.showNotification(
        title = notification.title,
        message = when (vpnStatus.value) {
            VpnStatus.Error -> vpnService.lastError ?: notification.message
            else -> notification.message
        },
    )
}
