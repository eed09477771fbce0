/*
 * Waits delayMs, then reconnects unless cancelled or disconnecting. A failed attempt that leaves
 * the service unconnected schedules another round for the same reason.
 */
package ru.zalsarel.dragonvpn.core.vpn

import kotlinx.coroutines.delay

internal suspend fun scheduleReconnectAfterDelay(service: VpnService, delayMs: Long, reason: DesktopDisconnectReason) {
    delay(delayMs)
    if (service.cancelRequested || service._status.value == VpnStatus.Disconnecting) {
        return
    }
    val result = service.connect()
    if (result.isFailure && !service.cancelRequested && !service._status.value.isConnectedState()) {
        service.scheduleReconnect(reason)
    }
}
