/*
 * Waits delayMs, then reconnects unless cancelled or disconnecting. A failed attempt that leaves
 * the service unconnected schedules another reconnect with the same reason.
 */
package ru.zalsarel.dragonvpn.core.vpn

import kotlinx.coroutines.delay

internal suspend fun VpnService.reconnectAfterDelay(delayMs: Long, reason: DesktopDisconnectReason) {
    delay(delayMs)
    if (cancelRequested || _status.value == VpnStatus.Disconnecting) return
    reconnectJob = null
    val result = connect()
    if (result.isFailure && !cancelRequested && !_status.value.isConnectedState()) {
        scheduleReconnect(reason)
    }
}
