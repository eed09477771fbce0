package ru.zalsarel.dragonvpn.core.vpn

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import ru.zalsarel.dragonvpn.core.logging.AppLogger

class VpnService(
    private val privilegeChecker: PrivilegeChecker,
    private val logger: AppLogger,
    private val appDir: Path,
    private val agentClient: AgentTunnelClient? = null
) {
    private val _status: MutableStateFlow<VpnStatus> = MutableStateFlow(VpnStatus.Disconnected)
    private var engineProcess: Process? = null
    private var lastError: String? = null
    private val connectAttemptSeq = AtomicLong()
    private val disconnectInFlight = AtomicBoolean()
    @Volatile
    private var activeAttemptId = 0L
    @Volatile
    private var cancelRequested = false
    @Volatile
    private var killSwitchApplied = false
    @Volatile
    private var agentOwnedTunnel = false

    companion object

    private class ConnectCancelledException : RuntimeException()

    // Connect entry point: runs on the IO dispatcher, tries the agent and then the
    // sing-box runtime, and maps the outcome to a result.
    private suspend fun connectOnce(): Result<Unit> = withContext(Dispatchers.IO) {
        logger.info("VpnService", "VPN connect requested")
        /**
         * Connecting while a disconnect is still running is refused rather than queued.
         */
        if (disconnectInFlight.get() || _status.value == VpnStatus.Disconnecting) {
            return@withContext Result.failure(IllegalStateException("VPN ещё отключается"))
        }
        if (agentOwnedTunnel && isConnectedState(_status.value)) {
            return@withContext Result.success(Unit)
        }
        if (agentOwnedTunnel && _status.value == VpnStatus.Connecting) {
            logger.warn("VpnService", "Connect request ignored because connection is already in progress")
            return@withContext Result.failure(Exception("VPN уже подключается"))
        }
        engineProcess?.let { existing ->
            if (existing.isAlive) {
                logger.warn("VpnService", "Connect request ignored because engine process is already alive")
                // An alive engine counts as success only when the status already reports
                // connected.
                return@withContext if (isConnectedState(_status.value)) {
                    Result.success(Unit)
                } else {
                    Result.failure(Exception("VPN-движок уже запущен"))
                }
            }
        }
        /**
         * Each attempt gets a fresh id, and status writes below are guarded by isAttemptActive, so
         * an attempt superseded by a newer connect or a cancel never overwrites the newer status.
         */
        val attemptId = connectAttemptSeq.incrementAndGet()
        activeAttemptId = attemptId
        cancelRequested = false
        setStatus(VpnStatus.Connecting)
        lastError = null

        try {
            Files.createDirectories(appDir)
            // Leftovers from an earlier session are torn down first. If the kill switch is still
            // applied afterwards, the check throws and the generic handler reports Error.
            disconnectInternal()
            check(!killSwitchApplied) {
                "Не удалось восстановить защитную блокировку Windows. Повторите отключение VPN."
            }
            ensureAttemptActive(attemptId)

            // A reachable agent's answer is final: on failure the sing-box runtime is never tried.
            // Only an unreachable agent in an elevated session falls through to sing-box.
            agentClient?.let { client ->
                val agentProbe = client.status()
                ensureAttemptActive(attemptId)
                agentProbe.onSuccess {
                    val agentAttempt = connectWithAgent(attemptId, switching = false)
                    ensureAttemptActive(attemptId)
                    return@withContext agentAttempt.onFailure { error ->
                        val readableError = EngineErrorMapper.humanize(error.message)
                        lastError = readableError
                        if (isAttemptActive(attemptId)) setStatus(VpnStatus.Error)
                        val code = (error as? AgentCommandException)?.code ?: "unknown"
                        logger.warn("VpnService", "Reachable Agent rejected connect; code=$code; legacy runtime is blocked: $readableError")
                        return@withContext Result.failure(Exception(readableError))
                    }
                }.onFailure { error ->
                    if (!privilegeChecker.isElevated()) {
                        val message = "Служба Dracon VPN недоступна. Запустите установщик Dracon VPN и выберите восстановление. Права администратора нужны только для установки службы."
                        lastError = message
                        if (isAttemptActive(attemptId)) setStatus(VpnStatus.MissingDependency)
                        logger.warn("VpnService", "Windows Agent is unavailable in a standard-user session; service repair is required")
                        return@withContext Result.failure(IllegalStateException(message))
                    }
                    logger.warn("VpnService", "Windows Agent is unavailable; using elevated compatibility runtime: ${error.message}")
                }
            }

            val singboxAttempt = connectWithSingbox(attemptId)
            if (singboxAttempt.isSuccess) {
                return@withContext singboxAttempt
            }

            logger.warn("VpnService", "Sing-box connect attempt failed: ${singboxAttempt.exceptionOrNull()?.message}")

            val finalError = singboxAttempt.exceptionOrNull()?.message
                ?: "Не удалось запустить VPN-движок"
            val readableError = EngineErrorMapper.humanize(finalError)
            lastError = readableError
            if (_status.value == VpnStatus.Connecting && isAttemptActive(attemptId)) {
                // The status is chosen by substring matching: the raw engine message for a missing
                // executable, the humanized text for permission problems. Rewording either message
                // changes which status the user sees.
                setStatus(
                    when {
                        finalError.contains("не найден xray.exe", ignoreCase = true) ||
                            finalError.contains("sing-box.exe is missing", ignoreCase = true) ->
                            VpnStatus.MissingDependency
                        readableError.contains("запретил запуск", ignoreCase = true) ||
                            readableError.contains("права администратора", ignoreCase = true) ||
                            readableError.contains("access is denied", ignoreCase = true) ||
                            readableError.contains("kill switch", ignoreCase = true) ->
                            VpnStatus.PermissionRequired
                        else -> VpnStatus.Error
                    }
                )
            }
            logger.warn("VpnService", "VPN connect failed: $readableError")
            Result.failure(Exception(readableError))
        } catch (e: ConnectCancelledException) {
            logger.info("VpnService", "VPN connect attempt cancelled")
            // A tunnel the agent owns is left running on cancel. Status is set here only when no
            // disconnect is in flight.
            if (!agentOwnedTunnel) {
                disconnectInternal()
                if (!disconnectInFlight.get()) {
                    if (killSwitchApplied) {
                        lastError = "Не удалось восстановить защитную блокировку Windows. Повторите отключение VPN."
                        setStatus(VpnStatus.Error)
                    } else {
                        setStatus(VpnStatus.Disconnected)
                    }
                }
            }
            Result.failure(Exception("Подключение отменено"))
        } catch (e: Exception) {
            // Keeps a more specific message already stored by the agent or sing-box path.
            if (lastError == null) lastError = e.message ?: "Unknown VPN error"
            logger.error("VpnService", "Unexpected VPN connect error", e)
            if (_status.value == VpnStatus.Connecting && isAttemptActive(attemptId)) {
                setStatus(VpnStatus.Error)
            }
            Result.failure(Exception(lastError))
        } finally {
            // A failed or cancelled attempt clears the active id so later checks match nothing. A
            // connected attempt keeps its id.
            if (isAttemptActive(attemptId) && !isConnectedState(_status.value)) {
                activeAttemptId = 0
            }
        }
    }

}
