package ru.zalsarel.dragonvpn.core.vpn

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.zalsarel.dragonvpn.core.logging.AppLogger

class VpnService(
    internal val logger: AppLogger,
    private val agentClient: AgentTunnelClient?,
) {
    private val _status = MutableStateFlow(VpnStatus.Disconnected)
    val status: StateFlow<VpnStatus> = _status.asStateFlow()
    private var engineProcess: Process? = null
    private var agentStatusJob: Job? = null
    private var lastError: String? = null
    private val connectAttemptSeq = AtomicLong()
    private val disconnectInFlight = AtomicBoolean(false)
    private val agentTunnelCommand = Mutex()

    @Volatile
    private var activeAttemptId: Long = 0

    @Volatile
    private var cancelRequested: Boolean = false

    @Volatile
    private var killSwitchApplied: Boolean = false

    @Volatile
    private var agentOwnedTunnel: Boolean = false

    suspend fun disconnect() {
        // A second disconnect while one is running returns at once; it does not wait for the first
        // to finish.
        if (!disconnectInFlight.compareAndSet(false, true)) {
            return
        }
        try {
            disconnectOnce()
        } finally {
            disconnectInFlight.set(false)
        }
    }

    private suspend fun disconnectOnce() = withContext(Dispatchers.IO) {
        cancelRequested = true
        // Moving activeAttemptId to a fresh sequence value means an attempt that holds an earlier
        // id no longer matches.
        activeAttemptId = connectAttemptSeq.incrementAndGet()
        cancelReconnect()
        agentStatusJob?.cancel()
        agentStatusJob = null
        // Read before Disconnecting is set, because that status would hide whether the VPN was
        // already down.
        val wasDisconnected = _status.value == VpnStatus.Disconnected
        if (!wasDisconnected) {
            setStatus(VpnStatus.Disconnecting)
        }
        // Serialises the teardown with other agent tunnel commands that take this mutex.
        agentTunnelCommand.withLock {
            finishDisconnect(wasDisconnected)
        }
    }

    // Hands the teardown to the agent when it owns a live tunnel; otherwise stops the
    // local engine and reports whether the kill switch could be removed.
    private suspend fun finishDisconnect(wasDisconnected: Boolean) {
        val client = agentClient
        // A failed or missing agent status counts as not owning the tunnel, unless
        // agentOwnedTunnel is already set.
        val ownsLiveAgentTunnel = agentOwnedTunnel ||
            client?.status()?.getOrNull()?.status?.let { isAgentActiveStatus(it) } == true
        notifyGatewayTunnelUnavailable("explicit_disconnect", ownsLiveAgentTunnel)
        // Returns early only when nothing remains to tear down: no status, no live engine, no
        // agent tunnel and no kill switch.
        if (wasDisconnected &&
            engineProcess?.isAlive != true &&
            !ownsLiveAgentTunnel &&
            !killSwitchApplied
        ) {
            logger.info("VpnService", "Disconnect requested while VPN already disconnected")
            lastError = null
            resetTrafficState()
            return
        }
        logger.info("VpnService", "VPN disconnect requested")
        setStatus(VpnStatus.Disconnecting)

        var controlledByAgent = false
        if (client != null && ownsLiveAgentTunnel) {
            val disconnect = client.disconnect()
            disconnect.fold(
                onSuccess = { response ->
                    if (response.status != "idle") {
                        controlledByAgent = true
                        agentOwnedTunnel = true
                        startAgentStatusMonitor(true)
                    }
                },
                onFailure = { error ->
                    logger.warn("VpnService", "Agent disconnect failed: ${error.message}")
                    val cleanupConfirmed = client.status().getOrNull()?.status == "idle"
                    if (!cleanupConfirmed) {
                        controlledByAgent = true
                        agentOwnedTunnel = true
                        lastError = if (error is AgentCommandException && error.code == "gateway_cleanup_failed") {
                            "Не удалось остановить Dracon Home. Повторите отключение VPN."
                        } else {
                            "Не удалось подтвердить отключение VPN. Повторите отключение."
                        }
                        setStatus(VpnStatus.ConnectedWithWarnings)
                        startAgentStatusMonitor(false, true)
                    }
                }
            )
        }

        if (controlledByAgent) {
            return
        }
        agentOwnedTunnel = false

        disconnectInternal()
        // The flag is still set after disconnectInternal when the kill switch was not removed, so
        // Error is reported instead of Disconnected.
        if (killSwitchApplied) {
            lastError = "VPN остановлен, но защитную блокировку Windows не удалось восстановить. Повторите отключение VPN."
            setStatus(VpnStatus.Error)
            return
        }
        lastError = null
        setStatus(VpnStatus.Disconnected)
        resetTrafficState()
    }

}
