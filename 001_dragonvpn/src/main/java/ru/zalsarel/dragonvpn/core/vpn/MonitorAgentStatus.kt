/*
 * Polls the agent every 3 seconds while it owns the tunnel and feeds each reply into the service
 * status. While a stop is pending or its warning is kept, an idle reply clears lastError and
 * updates the status. A failed reply, or 45 seconds without idle, turns the pending stop into a
 * kept warning. Otherwise failed polls go to AgentStatusPollPolicy, which decides when to warn
 * that the link was lost.
 */
package ru.zalsarel.dragonvpn.core.vpn

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun VpnService.monitorAgentStatus(
    scope: CoroutineScope,
    stopPending: Boolean,
    keepStopWarning: Boolean,
) {
    val pollPolicy = AgentStatusPollPolicy()
    var pending = stopPending
    var keepWarning = keepStopWarning
    // The deadline is fixed on entry, so the 45 seconds count from when monitoring starts, not
    // from each poll.
    val stopDeadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(45)
    while (scope.isActive && agentOwnedTunnel) {
        delay(3000)
        val response = agentClient?.status()?.getOrNull()
        if (!scope.isActive) break
        if (pending || keepWarning) {
            if (response?.status == "idle") {
                lastError = null
                updateFromAgentStatus(response)
            } else if (
                // the agent has not confirmed the stop in time (or reported failure)
                pending && (response?.status == "failed" || System.nanoTime() >= stopDeadline)
            ) {
                pending = false
                keepWarning = true
                val message = response?.message
                    ?: "Служба не подтвердила отключение VPN. Повторите отключение."
                lastError = message
                setStatus(VpnStatus.ConnectedWithWarnings)
            }
            continue
        }
        if (response == null) {
            if (pollPolicy.recordFailure() && _status.value.isConnectedState()) {
                lastError = "Связь со службой потеряна. Последнее подтверждённое состояние: VPN подключён."
                setStatus(VpnStatus.ConnectedWithWarnings)
            }
            continue
        }
        val warningRecovered = pollPolicy.recordSuccess()
        // A connected reply while the poll warning is active is skipped unless recordSuccess
        // returned true, so the warning status stays in place.
        if (response.status == "connected" && pollPolicy.warningActive && !warningRecovered) continue
        updateFromAgentStatus(response)
    }
}
