package ru.zalsarel.dragonvpn.core.vpn

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import ru.zalsarel.dragonvpn.core.logging.AppLogger

class VpnService(
    private val proxyController: ProxyController,
    private val privilegeChecker: PrivilegeChecker,
    private val outboundReachabilityVerifier: OutboundReachabilityVerifier,
    private val logger: AppLogger,
    private val agentClient: AgentTunnelClient?,
    private val gatewayController: GatewayController?
) {

    private val _status: MutableStateFlow<VpnStatus> = MutableStateFlow(VpnStatus.Disconnected)
    private var reconnectJob: Job? = null
    private var lastError: String? = null
    @Volatile private var activeAttemptId: Long = 0L
    @Volatile private var cancelRequested: Boolean = false
    @Volatile private var proxyApplied: Boolean = false
    @Volatile private var reconnectAttempts: Int = 0
    @Volatile private var agentOwnedTunnel: Boolean = false
    private val serviceScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private class ConnectCancelledException : RuntimeException()

    private suspend fun preferReachableStartupOutbound(runtimeConfig: String): String {
        val candidates = SingboxConfigBuilder.extractOutboundCandidates(runtimeConfig)
        // With fewer than two outbounds there is nothing to switch to, so the config is returned
        // untouched.
        if (candidates.size < 2) {
            return runtimeConfig
        }
        val selectedTag = SingboxConfigBuilder.extractSelectedOutboundTag(runtimeConfig)
        // If probing every candidate takes more than 2.5 s in total, the set is empty and the
        // selector gets no reachable tags.
        val reachable = withTimeoutOrNull(2_500) {
            candidates
                .filter { isOutboundReachable(it) }
                .map { it.tag }
                .toSet()
        }.orEmpty()
        val preferredTag = StartupOutboundSelector.choose(
            candidates.map { it.tag },
            selectedTag,
            reachable
        ) ?: return runtimeConfig
        // When the selected outbound is already the preferred one, the config is not rewritten and
        // no warning is logged.
        if (preferredTag == selectedTag) {
            return runtimeConfig
        }
        logger.warn("VpnService", "Selected outbound is not reachable; starting with reachable outbound $preferredTag")
        return SingboxConfigBuilder.applyStartupPreferredOutbound(runtimeConfig, preferredTag)
    }

    private fun isOutboundReachable(candidate: SingboxConfigBuilder.OutboundCandidate): Boolean {
        return outboundReachabilityVerifier.verifyAny(
            listOf(FirewallTarget(candidate.server, candidate.port)),
            1_500
        )
    }

    private fun configRequiresTun(remoteConfig: String): Boolean {
        // Matches "type": "tun" anywhere in the text, ignoring case and whitespace around the
        // colon.
        return Regex("\"type\"\\s*:\\s*\"tun\"", RegexOption.IGNORE_CASE)
            .containsMatchIn(remoteConfig)
    }

    private fun prepareRuntimeLogFiles(vararg logPaths: Path) {
        logPaths.forEach { logPath ->
            runCatching {
                logPath.parent?.let { Files.createDirectories(it) }
                // Creates the file or empties an existing one. A failure is logged and the
                // remaining paths are still processed.
                Files.writeString(
                    logPath,
                    "",
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING
                )
            }.onFailure { error ->
                logger.warn("VpnService", "Failed to reset runtime log file $logPath: ${error.message}")
            }
        }
    }

    // Last maxLines lines of the log, or null when the file is missing, blank or unreadable.
    private fun readRecentLogTail(logPath: Path, maxLines: Int = 12): String? {
        return runCatching {
            if (!Files.exists(logPath)) return@runCatching null
            Files
                .newBufferedReader(logPath)
                .useLines { lines ->
                    val tail = ArrayDeque<String>(maxLines)
                    lines.forEach { line ->
                        if (tail.size == maxLines) {
                            tail.removeFirst()
                        }
                        tail.addLast(line)
                    }
                    tail.joinToString("\n").takeIf { it.isNotBlank() }
                }
        }.getOrNull()
    }

    private fun hasRecentSuccessfulTunnelActivity(logPath: Path?): Boolean {
        if (logPath == null) return false
        return runCatching {
            if (!Files.exists(logPath)) return@runCatching false
            val updatedAgeMs = System.currentTimeMillis() - Files.getLastModifiedTime(logPath).toMillis()
            // Counts only when the log changed within the last 20 s and its last 24 lines show a
            // successful outbound. Any I/O error counts as false.
            updatedAgeMs <= 20_000 &&
                TunnelHealthSignals.hasSuccessfulOutbound(
                    readRecentLogTail(logPath, 24)
                )
        }.getOrDefault(false)
    }

    /**
     * An attempt stays active only while it is the latest attempt and no cancel has been
     * requested.
     */
    private fun isAttemptActive(attemptId: Long): Boolean = activeAttemptId == attemptId && !cancelRequested

    private fun ensureAttemptActive(attemptId: Long) {
        if (!isAttemptActive(attemptId)) {
            throw ConnectCancelledException()
        }
    }

    private fun restoreProxyAfterCancelledConnect() {
        runCatching {
            proxyController.restore()
        }.onSuccess {
            logger.info("VpnService", "Windows system proxy restored after cancelled connect")
        }.onFailure { error ->
            logger.warn("VpnService", "Failed to restore Windows system proxy after cancelled connect: ${error.message}")
        }
        // Cleared even when restore failed, so the restore is not retried for this attempt.
        proxyApplied = false
    }

    private fun scheduleReconnect(reason: DesktopDisconnectReason) {
        // No reconnect is scheduled after a cancel request or while a disconnect is in progress.
        if (cancelRequested || _status.value == VpnStatus.Disconnecting) {
            return
        }
        // Any pending reconnect is cancelled, so at most one reconnect job is scheduled at a time.
        reconnectJob?.cancel()
        // After five attempts the status becomes Error. Only cancelReconnect resets the counter.
        if (reconnectAttempts >= 5) {
            logger.warn("VpnService", "Reconnect attempts exhausted after ${reason.name}")
            setStatus(VpnStatus.Error)
            return
        }
        reconnectAttempts += 1
        // Linear backoff, capped at 12 seconds.
        val delayMs = (1_500L * reconnectAttempts).coerceAtMost(12_000)
        lastError = "Соединение прервалось. Acme Shield пробует восстановить его автоматически."
        setStatus(VpnStatus.Connecting)
        logger.warn("VpnService", "Scheduling reconnect attempt $reconnectAttempts/5 in ${delayMs}ms after ${reason.name}")
        reconnectJob = serviceScope.launch {
            delay(delayMs)
            // A disconnect or cancel during the delay makes this attempt a no-op.
            if (cancelRequested || _status.value == VpnStatus.Disconnected) {
                return@launch
            }
            // A failed attempt schedules the next one, which raises the counter. Success does not
            // reset it here.
            connectOnce().onFailure {
                scheduleReconnect(reason)
            }
        }
    }

    /**
     * The default reads agentOwnedTunnel at the moment of the call.
     */
    private fun notifyGatewayTunnelUnavailable(reason: String, agentOwnsCleanup: Boolean = agentOwnedTunnel) {
        val controller = gatewayController ?: return
        logger.info("VpnService", "Home Gateway tunnel unavailable; reason=$reason")
        runCatching {
            controller.onTunnelUnavailable(agentOwnsCleanup)
        }.onFailure {
            logger.warn("VpnService", "Home Gateway unavailable callback failed: ${it.message}")
        }
    }

    private fun cancelReconnect() {
        reconnectJob?.cancel()
        reconnectJob = null
        // Resetting the counter makes the next reconnect series start again at 1500 ms.
        reconnectAttempts = 0
    }

    private fun limitedVerificationMessage(): String {
        return "Подключение активно, но проверка сети временно ограничена. Если сайты не открываются, нажмите «Переподключить»."
    }

    private fun logFeatureSettings(prefix: String, settings: VpnFeatureSettings) {
        val mode = if (settings.splitTunnelEnabled) "split_tunnel" else "full_tunnel"
        logger.info(
            "VpnService",
            "$prefix; routingMode=$mode; killSwitch=${settings.killSwitchEnabled}; splitTunnel=${settings.splitTunnelEnabled}; directApps=${settings.directProcessPaths.size}"
        )
    }

    private fun validateFeatureSettingsForReconnect(settings: VpnFeatureSettings): Result<Unit> {
        // Kill switch needs either an agent client or an elevated process.
        if (settings.killSwitchEnabled && agentClient == null && !privilegeChecker.isElevated()) {
            return Result.failure(
                Exception("Для Kill Switch нужны права администратора Windows. Запустите Acme Shield от имени администратора.")
            )
        }
        return Result.success(Unit)
    }

    companion object
}
