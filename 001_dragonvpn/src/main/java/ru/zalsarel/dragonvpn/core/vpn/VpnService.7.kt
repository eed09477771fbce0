package ru.zalsarel.dragonvpn.core.vpn

import androidx.compose.runtime.internal.StabilityInferred
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.Volatile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.zalsarel.dragonvpn.core.logging.AppLogger

// This file holds one part of VpnService: marking an agent-owned connection, the agent-state
// restore path, the agent status monitor launch, and the mapping from agent status strings
// to VPN status. Members used here but declared in other parts:
//   val status: StateFlow<VpnStatus>
//   fun setStatus(status: VpnStatus)
//   private fun startTrafficMonitor()
//   private fun resetTrafficState()
//   private fun isAttemptActive(attemptId: Long): Boolean
//   fun notifyGatewayTunnelUnavailable(s: String, z: Boolean = false)
@StabilityInferred(parameters = 0)
class VpnService(
    private val logger: AppLogger,
    private val agentClient: AgentTunnelClient?,
) {
    private var reconnectJob: Job? = null
    private var agentStatusJob: Job? = null
    private var lastError: String? = null
    private val disconnectInFlight = AtomicBoolean(false)

    @Volatile private var activeAttemptId: Long = 0L
    @Volatile private var cancelRequested: Boolean = false
    @Volatile private var connectedAtMs: Long = 0L
    @Volatile private var reconnectAttempts: Int = 0
    @Volatile private var agentOwnedTunnel: Boolean = false

    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private class ConnectCancelledException : RuntimeException()

    // Takes over a connection the Windows Agent reports as established for the given attempt.
    private fun markAgentConnected(attemptId: Long, response: AgentWireResponse) {
        // If this attempt is no longer active, it is abandoned before any state is touched.
        if (!isAttemptActive(attemptId)) throw ConnectCancelledException()
        resetTrafficState()
        updateFromAgentStatus(response)
        connectedAtMs = System.currentTimeMillis()
        startTrafficMonitor()
        activeAttemptId = attemptId
        cancelRequested = false
        reconnectAttempts = 0
        reconnectJob?.cancel()
        reconnectJob = null
        startAgentStatusMonitor()
        logger.info("VpnService", "VPN is owned by Windows Agent; generation=${response.generationId}")
    }

    private suspend fun restoreAgentState(): Boolean {
        if (disconnectInFlight.get()) return false
        val status = agentClient?.status()?.getOrNull() ?: return false
        // Checked again because status() suspends, and a disconnect may have begun while it
        // waited.
        if (disconnectInFlight.get() || !isAgentActiveStatus(status.status)) return false
        agentOwnedTunnel = true
        connectedAtMs = System.currentTimeMillis()
        updateFromAgentStatus(status)
        startTrafficMonitor()
        startAgentStatusMonitor(stopPending = status.status == "disconnecting")
        logger.info("VpnService", "Restored Agent-owned VPN state; generation=${status.generationId}")
        return true
    }

    suspend fun restoreAgentStateIfAvailable(): Boolean = restoreAgentState()

    private fun startAgentStatusMonitor(stopPending: Boolean = false, keepStopWarning: Boolean = false) {
        // Only one monitor runs at a time. A call made while it is active is ignored, along with
        // its stopPending and keepStopWarning values.
        if (agentStatusJob?.isActive == true) return
        agentStatusJob = serviceScope.launch {
            var keepWarning = keepStopWarning
            var ticks = 0
            var reconnectTicks = 0
            var healthDownTicks = 0
            // With stopPending the loop keeps polling even when the tunnel is not Agent-owned,
            // until the service reports Disconnected.
            while (isActive && ((agentOwnedTunnel && status.value != VpnStatus.Disconnected) || stopPending)) {
                val status = agentClient?.status()?.getOrNull()
                if (disconnectInFlight.get() || (stopPending && this@VpnService.status.value == VpnStatus.Disconnected)) return@launch
                if (status == null) {
                    notifyGatewayTunnelUnavailable("agent_status_unavailable")
                    restartTunnelLifecycle(TunnelLifecycleReason.StateInvalid)
                    return@launch
                }
                updateFromAgentStatus(status)
                if (stopPending && status.status == "disconnecting") keepWarning = true
                // Once a stop is pending and the Agent reports disconnecting, the existing error
                // text is kept instead of the Agent's message.
                lastError = if (keepWarning) lastError else EngineErrorMapper.humanize(status.message)
                when (status.status) {
                    "degraded" -> {
                        healthDownTicks += 1
                        // Notifies once per degraded streak. A "connected" status resets the
                        // count.
                        if (healthDownTicks == 1) notifyGatewayTunnelUnavailable("agent_health_degraded")
                    }
                    "connected" -> healthDownTicks = 0
                    "reconnecting" -> reconnectTicks += 1
                    else -> {
                        reconnectTicks = 0
                        // Any status other than degraded, connected, reconnecting or connecting
                        // ends Agent ownership. The loop then stops after the next delay.
                        if (status.status != "connecting") agentOwnedTunnel = false
                    }
                }
                // Integer division truncates, so 119_999 ms counts as 1 minute.
                val minutesSinceConnect = (System.currentTimeMillis() - connectedAtMs) / 60_000L
                // A tunnel that keeps reconnecting for a while is treated as stuck and restarted.
                if (reconnectTicks >= 12 && minutesSinceConnect >= 1L) {
                    notifyGatewayTunnelUnavailable("agent_reconnect_stuck")
                    restartTunnelLifecycle(TunnelLifecycleReason.StateInvalid)
                    return@launch
                }
                // Polls every second while reconnecting or during the first 10 ticks, then every 5
                // seconds.
                val intervalMs = when {
                    reconnectTicks > 0 -> 1_000L
                    ticks < 10 -> 1_000L
                    else -> 5_000L
                }
                kotlinx.coroutines.delay(intervalMs)
                ticks += 1
                if (!agentOwnedTunnel) break
            }
            agentOwnedTunnel = false
            endpointHealthJob?.cancel()
            endpointHealthJob = null
            // A pending stop that has already reached Disconnected is not reset a second time.
            if (!stopPending || status.value != VpnStatus.Disconnected) {
                setStatus(VpnStatus.Disconnected)
                resetTrafficState()
            }
        }
    }

    private fun updateFromAgentStatus(status: AgentWireResponse) {
        when (status.status) {
            "preparing", "connecting", "verifying", "switching", "reconnecting" -> setStatus(VpnStatus.Connecting)
            "connected" -> {
                lastError = null
                setStatus(VpnStatus.Connected)
            }
            "disconnecting" -> setStatus(VpnStatus.Disconnecting)
            "idle" -> {
                notifyGatewayTunnelUnavailable("agent_idle")
                agentOwnedTunnel = false
                connectedAtMs = 0L
                resetTrafficState()
                setStatus(VpnStatus.Disconnected)
            }
            "blocked" -> {
                notifyGatewayTunnelUnavailable("agent_blocked")
                lastError = status.message ?: "Windows заблокировал запуск VPN. Выполните безопасный сброс."
                setStatus(VpnStatus.PermissionRequired)
            }
            "degraded" -> {
                notifyGatewayTunnelUnavailable("agent_degraded")
                lastError = EngineErrorMapper.humanize(status.message)
                setStatus(VpnStatus.ConnectedWithWarnings)
            }
            "failed" -> {
                notifyGatewayTunnelUnavailable("agent_failed")
                lastError = EngineErrorMapper.humanize(status.message)
                setStatus(VpnStatus.Error)
            }
        }
    }

    /**
     * A null status, "idle", "blocked" and "failed" all count as inactive, so restoring state
     * gives up on them.
     */
    private fun isAgentActiveStatus(statusName: String?): Boolean =
        statusName in setOf("preparing", "connecting", "verifying", "connected", "degraded", "switching", "reconnecting", "disconnecting")
}
