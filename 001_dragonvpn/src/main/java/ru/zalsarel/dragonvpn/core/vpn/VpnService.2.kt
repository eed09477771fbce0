package ru.zalsarel.dragonvpn.core.vpn

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import ru.zalsarel.dragonvpn.core.logging.AppLogger

class VpnService(
    private val logger: AppLogger,
    private val manageLegacyProxyRecovery: Boolean = true,
) {
    private val _status = MutableStateFlow<VpnStatus>(VpnStatus.Disconnected)
    private var trafficMonitorJob: Job? = null
    private var agentStatusJob: Job? = null
    private var lastError: String? = null
    private val connectInFlight = AtomicBoolean(false)

    // Set when the tunnel is owned by the background agent rather than this UI process.
    @Volatile
    private var agentOwnedTunnel = false
    private val featureSettingsStorage = VpnFeatureSettingsStorage()
    private val shutdownHook = Thread {
        shutdown()
    }

    companion object

    suspend fun applyUpdatedFeatureSettings(): Result<Boolean> = withContext(Dispatchers.IO) {
        // No live connection means nothing to reconnect; false tells the caller the settings were
        // only reloaded.
        if (!isConnectedState(_status.value)) {
            reloadFeatureSettings()
            return@withContext Result.success(false)
        }

        val pendingSettings = featureSettingsStorage.load()
        // Validate before disconnecting so rejected settings never drop a working connection.
        val validation = validateFeatureSettingsForReconnect(pendingSettings)
        if (validation.isFailure) {
            val message = validation.exceptionOrNull()?.message ?: "Не удалось применить новые настройки VPN."
            lastError = message
            logger.warn("VpnService", "Updated VPN feature settings rejected before reconnect: $message")
            return@withContext Result.failure(Exception(message))
        }
        logger.info("VpnService", "Applying updated VPN feature settings via reconnect")
        disconnect()
        // disconnect() may return before the service confirms the stop, so reconnect only from
        // Disconnected and otherwise report the last error.
        if (_status.value != VpnStatus.Disconnected) {
            val error = lastError ?: "Служба ещё не подтвердила отключение VPN. Повторите применение настроек после остановки."
            return@withContext Result.failure(IllegalStateException(error))
        }
        connect().map { true }
    }

    fun shutdown() {
        try {
            // removeShutdownHook throws IllegalStateException once the JVM is already shutting
            // down, including when this runs from the hook itself.
            runCatching { Runtime.getRuntime().removeShutdownHook(shutdownHook) }
        } finally {
            cancelReconnect()
            agentStatusJob?.cancel()
            agentStatusJob = null
            // An agent-owned tunnel stays up after the UI closes; only local traffic monitoring
            // stops.
            if (!agentOwnedTunnel) {
                notifyGatewayTunnelUnavailable("ui_shutdown")
                disconnectInternal()
                setStatus(VpnStatus.Disconnected)
                resetTrafficState()
            } else {
                trafficMonitorJob?.cancel()
                trafficMonitorJob = null
                logger.info("VpnService", "Desktop UI closed; Agent-owned VPN remains active")
            }
            if (manageLegacyProxyRecovery) {
                SystemProxyController.restoreDeadLoopbackProxyIfNeeded()
            }
        }
    }

    suspend fun connect(): Result<Unit> {
        // A concurrent call fails at once instead of waiting; finally clears the flag even on
        // exception or cancellation.
        if (!connectInFlight.compareAndSet(false, true)) {
            return Result.failure(IllegalStateException("VPN уже подключается"))
        }
        try {
            return connectOnce()
        } finally {
            connectInFlight.set(false)
        }
    }
}
