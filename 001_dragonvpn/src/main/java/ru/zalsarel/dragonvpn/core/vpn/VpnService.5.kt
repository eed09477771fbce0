package ru.zalsarel.dragonvpn.core.vpn

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import ru.zalsarel.dragonvpn.core.logging.AppLogger

class VpnService(
    private val logger: AppLogger,
    private val agentClient: AgentTunnelClient?
) {
    companion object

    private val connectAttemptSeq = AtomicLong(0)
    private val disconnectInFlight = AtomicBoolean(false)

    @Volatile
    private var cancelRequested = false

    @Volatile
    private var agentOwnedTunnel = false

    @Volatile
    private var activeAttemptId: Long = 0L

    private val _status = MutableStateFlow<VpnStatus>(VpnStatus.Disconnected)
    

    private class ConnectCancelledException : RuntimeException()

    suspend fun switchServer(): Result<Unit> = withContext(Dispatchers.IO) {
        // A switch that arrives while a disconnect is running, or while not connected, does
        // nothing and still reports success.
        if (disconnectInFlight.get()) return@withContext Result.success(Unit)
        if (!isConnectedState(_status.value)) return@withContext Result.success(Unit)

        notifyGatewayTunnelUnavailable("server_switch")
        val attemptId = connectAttemptSeq.incrementAndGet()
        activeAttemptId = attemptId
        cancelRequested = false
        lastError = null

        setStatus(VpnStatus.Connecting)
        val agent = agentClient
        if (agent != null && agentOwnedTunnel) {
            return@withContext try {
                connectWithAgent(
                    attemptId,
                    switching = true
                ).onFailure { e ->
                    if (isAttemptActive(attemptId)) {
                        // A failed gateway cleanup is reported as a warning, not an Error, and
                        // comes with a message asking the user to stop Dracon Home and retry.
                        if (e is AgentCommandException && e.code == "gateway_cleanup_failed") {
                            lastError =
                                "Сервер не сменился. Остановите Dracon Home и повторите переключение."
                            setStatus(VpnStatus.ConnectedWithWarnings)
                        } else {
                            lastError = EngineErrorMapper.humanize(e.message)
                            setStatus(VpnStatus.Error)
                        }
                    }
                }
            } catch (_: ConnectCancelledException) {
                Result.failure(IllegalStateException("Переключение отменено"))
            }
        }

        // When the agent does not own the tunnel, the switch falls back to a full disconnect
        // followed by a new connect.
        disconnect()
        connect()
    }

    internal var lastError: String? = null

    internal fun setStatus(status: VpnStatus) {
        // Only a real change is logged, but the value is always written and mirrored to
        // VpnRuntimeState.
        if (_status.value != status) {
            logger.info("VpnService", "VPN status -> ${status.name}")
        }
        _status.value = status
        VpnRuntimeState.setStatus(status)
    }
}
