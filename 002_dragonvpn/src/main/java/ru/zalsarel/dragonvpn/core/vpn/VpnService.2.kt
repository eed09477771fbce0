/*
 * Connects a Windows desktop VPN in one of three ways: hand a sing-box config to an Agent client,
 * run a local sing-box process, or run a local Xray process behind the system proxy. Status,
 * traffic and feature settings are published as state flows. connect() uses the Agent when its
 * status probe answers, otherwise tries sing-box and then Xray. Each path checks its attempt id
 * between slow steps and ends in markConnected or markAgentConnected, which start traffic sampling
 * and a process watchdog or Agent poller. disconnect() bumps the attempt counter and sets a cancel
 * flag, so an in-flight attempt aborts with ConnectCancelledException, while disconnectInternal
 * undoes the firewall, proxy, process and config files.
 */
package ru.zalsarel.dragonvpn.core.vpn

import androidx.compose.runtime.internal.StabilityInferred
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.util.ArrayDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.zalsarel.dragonvpn.core.logging.AppLogger
import ru.zalsarel.dragonvpn.core.logging.SafeAppLogger

/**
 * Collaborators are injected so each OS-facing step can be replaced; the defaults are the Windows
 * implementations. appDirOverride replaces the per-user AppData directory for config, logs and the
 * fallback engine binaries. manageLegacyProxyRecovery gates the loopback-proxy restore that runs
 * at init, shutdown and in the shutdown hook. A null agentClient means only the local sing-box and
 * Xray engines are ever used.
 */
@StabilityInferred(parameters = 0)
class VpnService(
    private val configProvider: VpnConfigProvider,
    private val proxyController: ProxyController = SystemProxyController(),
    private val processStarter: ProcessStarter = DefaultProcessStarter,
    private val connectivityVerifier: ConnectivityVerifier = PowerShellConnectivityVerifier,
    private val trafficSampler: TrafficSampler = WindowsTrafficSampler,
    private val privilegeChecker: PrivilegeChecker = WindowsPrivilegeChecker,
    private val killSwitchManager: KillSwitchManager = WindowsFirewallKillSwitchManager(),
    private val outboundReachabilityVerifier: OutboundReachabilityVerifier =
        DefaultOutboundReachabilityVerifier,
    private val logger: AppLogger = SafeAppLogger,
    appDirOverride: Path? = null,
    private val manageLegacyProxyRecovery: Boolean = true,
    private val agentClient: AgentTunnelClient? = null
) {
    /**
     * All durations are in milliseconds and all counts are plain numbers.
     */
    companion object {
        private const val TAG = "VpnService"
        /**
         * A freshly started sing-box process must stay alive this long before startup continues.
         */
        private const val SINGBOX_PROCESS_STABILITY_TIMEOUT_MS = 900L
        /**
         * sing-box startup waits up to 12 s for direct connectivity, and one probe success is
         * enough; if none arrives the tunnel stays up with a warning instead of failing.
         */
        private const val SINGBOX_STARTUP_CONNECTIVITY_TIMEOUT_MS = 12_000L
        private const val SINGBOX_STARTUP_REQUIRED_SUCCESSES = 1
        /**
         * Unlike sing-box, an Xray attempt fails outright if its local proxy cannot carry traffic
         * within 6 s.
         */
        private const val XRAY_STARTUP_PROXY_CONNECTIVITY_TIMEOUT_MS = 6_000L
        private const val TUNNEL_HEALTH_WARMUP_WINDOW_MS = 30_000L
        private const val TUNNEL_HEALTH_WARMUP_INTERVAL_MS = 5_000L
        private const val TUNNEL_HEALTH_STEADY_INTERVAL_MS = 15_000L
        /**
         * Used by hasRecentSuccessfulTunnelActivity: the last 24 log lines are inspected, and only
         * if the log changed within the last 20 s.
         */
        private const val TUNNEL_ACTIVITY_LOG_MAX_LINES = 24
        private const val TUNNEL_ACTIVITY_FRESHNESS_MS = 20_000L
        /**
         * Backoff is linear: attempt n waits 1,500 × n ms, capped at 12,000, so attempts 1 to 5
         * wait 1.5, 3, 4.5, 6 and 7.5 s before a sixth failure ends in Error.
         */
        private const val RECONNECT_MAX_ATTEMPTS = 5
        private const val RECONNECT_BASE_DELAY_MS = 1_500L
        private const val RECONNECT_MAX_DELAY_MS = 12_000L
        /**
         * Poll period of the Agent status loop; three consecutive missed polls raise a warning.
         */
        private const val AGENT_STATUS_INTERVAL_MS = 3_000L
        /**
         * Log path written into the config handed to the Agent, in place of the per-user sing-box
         * log used by the local engine.
         */
        private const val AGENT_LOG_PATH =
            "C:/ProgramData/DraconVPN/Agent/sing-box.log"
    }

    /**
     * Every write goes through setStatus, which also mirrors the value into VpnRuntimeState;
     * writing _status directly would leave that mirror stale.
     */
    private val _status = MutableStateFlow(VpnStatus.Disconnected)
    val status: StateFlow<VpnStatus> = _status.asStateFlow()
    /**
     * Reset to an empty VpnTraffic whenever a session starts or ends, and updated once per second
     * by the traffic monitor while connected.
     */
    private val _traffic = MutableStateFlow(VpnTraffic())
    val traffic: StateFlow<VpnTraffic> = _traffic.asStateFlow()
    /**
     * Loaded from storage at init and again before each connect path builds its config, so edits
     * on disk take effect on the next connect or reconnect.
     */
    private val _featureSettings = MutableStateFlow(VpnFeatureSettings())
    val featureSettings: StateFlow<VpnFeatureSettings> = _featureSettings.asStateFlow()

    /**
     * The single local engine process (sing-box or Xray); the watchdog compares it by identity to
     * tell a replaced process from the one it is waiting on.
     */
    private var engineProcess: Process? = null
    private var stdoutJob: Job? = null
    private var processWatchJob: Job? = null
    private var trafficMonitorJob: Job? = null
    private var reconnectJob: Job? = null
    private var agentStatusJob: Job? = null
    /**
     * Human-readable text of the last failure or warning; it is cleared when a connect verifies
     * traffic, when the Agent reports connected, and on disconnect.
     */
    var lastError: String? = null
        private set
    /**
     * Local SOCKS and HTTP ports picked fresh for each Xray attempt; the HTTP one is also the port
     * given to the system proxy.
     */
    private var socksPort: Int = 0
    private var httpPort: Int = 0
    /**
     * Set by whichever engine path runs and cleared by disconnectInternal; activeLogPath feeds the
     * watchdog's failure text and the log-activity fallback in the connectivity wait.
     */
    private var activeConfigPath: Path? = null
    private var activeLogPath: Path? = null
    private var processOutputLogPath: Path? = null
    /**
     * Source of attempt ids. connect, switchServer and disconnect each take a new value, so an id
     * captured by an older attempt stops matching activeAttemptId.
     */
    private val connectAttemptSeq = AtomicLong(0)
    @Volatile
    private var activeAttemptId: Long = 0
    @Volatile
    private var cancelRequested = false
    @Volatile
    private var proxyApplied = false
    @Volatile
    private var killSwitchApplied = false
    @Volatile
    private var connectedAtMs: Long = 0L
    /**
     * Guards trafficPrevious and both session totals, which the monitor coroutine and
     * refreshTrafficSnapshot callers update from different threads.
     */
    private val trafficLock = Any()
    @Volatile
    private var trafficPrevious: TrafficSample? = null
    @Volatile
    private var trafficSessionRxTotal: Long = 0L
    @Volatile
    private var trafficSessionTxTotal: Long = 0L
    /**
     * Number of reconnects scheduled since the last successful connect; markConnected and
     * cancelReconnect reset it to 0.
     */
    @Volatile
    private var reconnectAttempts: Int = 0
    /**
     * True while the Agent, not this process, holds the tunnel; shutdown and the shutdown hook
     * then leave the tunnel running.
     */
    @Volatile
    private var agentOwnedTunnel: Boolean = false

    /**
     * SupervisorJob keeps one failing child (monitor, watchdog, reconnect, stdout copy) from
     * cancelling the others; the IO dispatcher suits their blocking waits and file I/O.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Defaults to the per-user Local AppData folder under the user.home system property.
     */
    private val appDir: Path = appDirOverride
        ?: Paths.get(System.getProperty("user.home"), "AppData", "Local", "DraconVPN")
    private val featureSettingsStorage = VpnFeatureSettingsStorage(appDir.toFile())
    /**
     * These are getters, so each access resolves again against appDir.
     */
    private val xrayConfigPath: Path get() = appDir.resolve("xray-client.json")
    private val singboxConfigPath: Path get() = appDir.resolve("sing-box-client.json")
    private val xrayLogPath: Path get() = appDir.resolve("xray.log")
    private val singboxLogPath: Path get() = appDir.resolve("sing-box.log")
    private val xrayProcessLogPath: Path get() = appDir.resolve("xray-process.log")
    private val singboxProcessLogPath: Path get() = appDir.resolve("sing-box-process.log")
    private val appDataXrayPath: Path get() = appDir.resolve("xray.exe")
    private val appDataSingboxPath: Path get() = appDir.resolve("sing-box.exe")
    /**
     * Runs at JVM exit. It tears down the local engine and proxy only when the Agent does not own
     * the tunnel, so the Agent-held tunnel outlives the app. The Agent disconnect is launched as a
     * coroutine rather than awaited.
     */
    private val shutdownHook = Thread {
        if (!agentOwnedTunnel) {
            runCatching { disconnectInternal() }
        }
        if (manageLegacyProxyRecovery) {
            runCatching { SystemProxyController.restoreDeadLoopbackProxyIfNeeded() }
        }
        if (agentClient != null && !agentOwnedTunnel) {
            serviceScope.launch { runCatching { agentClient.disconnect() } }
        }
    }

    /**
     * Settings load before anything else so the first log line and any later connect see them.
     * addShutdownHook is wrapped because the JVM rejects new hooks once shutdown has begun.
     */
    init {
        _featureSettings.value = featureSettingsStorage.load()
        logger.info(TAG, "VPN service initialized; appDir=$appDir")
        logFeatureSettings("Loaded VPN feature settings", _featureSettings.value)
        runCatching {
            Runtime.getRuntime().addShutdownHook(shutdownHook)
        }
        if (manageLegacyProxyRecovery) {
            runCatching { SystemProxyController.restoreDeadLoopbackProxyIfNeeded() }
        }
    }

    /**
     * Returns 0 when not connected, because markConnected is the only place that sets a real time
     * and disconnectInternal zeroes it.
     */
    fun connectedSinceMs(): Long = connectedAtMs

    /**
     * Samples on demand outside the one-second monitor. The first sample after a reset only seeds
     * the baseline; later calls publish a rate against the previous sample and advance it. The
     * sampler is called outside the lock, and only the comparison and update run inside it.
     */
    fun refreshTrafficSnapshot() {
        if (!_status.value.isConnectedState) {
            return
        }
        val sample = trafficSampler.sample() ?: return
        synchronized(trafficLock) {
            val previous = trafficPrevious
            if (previous != null) {
                publishTrafficSnapshot(previous, sample)
            } else {
                trafficPrevious = sample
            }
        }
    }

    /**
     * Reads settings from storage, publishes them and returns them; the connect paths call it so
     * each build uses current settings.
     */
    fun reloadFeatureSettings(): VpnFeatureSettings {
        val settings = featureSettingsStorage.load()
        _featureSettings.value = settings
        logFeatureSettings("Reloaded VPN feature settings", settings)
        return settings
    }

    /**
     * Returns success(false) when not connected, which only reloads the stored settings. Returns
     * success(true) after a disconnect plus a successful connect, or a failure from validation or
     * from connect.
     */
    suspend fun applyUpdatedFeatureSettings(): Result<Boolean> =
        withContext(Dispatchers.IO) {
            if (!_status.value.isConnectedState) {
                reloadFeatureSettings()
                return@withContext Result.success(false)
            }

            val updatedSettings = featureSettingsStorage.load()
            // Validation runs before disconnect, so rejected settings leave the current tunnel
            // untouched.
            validateFeatureSettingsForReconnect(updatedSettings).onFailure { throwable ->
                val message = throwable.message
                    ?: "Не удалось применить новые настройки VPN."
                lastError = message
                logger.warn(TAG, "Updated VPN feature settings rejected before reconnect: $message")
                return@withContext Result.failure(Exception(message))
            }
            logger.info(TAG, "Applying updated VPN feature settings via reconnect")
            disconnect()
            connect()
                .map { true }
        }

    /**
     * Removes the hook first because this method already performs the same teardown.
     * removeShutdownHook throws while the JVM is shutting down, hence runCatching. If the Agent
     * owns the tunnel, only the local traffic monitor and the status poller stop.
     */
    fun shutdown() {
        runCatching {
            Runtime.getRuntime().removeShutdownHook(shutdownHook)
        }
        cancelReconnect()
        agentStatusJob?.cancel()
        agentStatusJob = null

        if (!agentOwnedTunnel) {
            disconnectInternal()
            setStatus(VpnStatus.Disconnected)
            resetTrafficState()
        } else {
            trafficMonitorJob?.cancel()
            trafficMonitorJob = null
            logger.info(TAG, "Desktop UI closed; Agent-owned VPN remains active")
        }
        if (manageLegacyProxyRecovery) {
            SystemProxyController.restoreDeadLoopbackProxyIfNeeded()
        }
    }

    /**
     * Early exits: an Agent-owned live tunnel counts as success, a connect already in progress is
     * rejected, and an alive engine gives success only when the status is already connected.
     * Otherwise a fresh attempt id is claimed and the attempt runs Agent, then sing-box, then
     * Xray.
     */
    suspend fun connect(): Result<Unit> =
        withContext(Dispatchers.IO) {
            logger.info(TAG, "VPN connect requested")
            if (agentOwnedTunnel && _status.value.isConnectedState) {
                return@withContext Result.success(Unit)
            }
            if (_status.value == VpnStatus.Connecting) {
                logger.warn(TAG, "Connect request ignored because connection is already in progress")
                return@withContext Result.failure(Exception("VPN уже подключается"))
            }
            val currentProcess = engineProcess
            if (currentProcess != null && currentProcess.isAlive) {
                logger.warn(TAG, "Connect request ignored because engine process is already alive")
                return@withContext if (_status.value.isConnectedState) {
                    Result.success(Unit)
                } else {
                    Result.failure(Exception("VPN-движок уже запущен"))
                }
            }

            // Claiming a new id before setting Connecting makes any older attempt fail its next
            // ensureAttemptActive check.
            val attemptId = connectAttemptSeq.incrementAndGet()
            activeAttemptId = attemptId
            cancelRequested = false
            setStatus(VpnStatus.Connecting)
            lastError = null

            try {
                Files.createDirectories(appDir)
                // Clears leftovers from any earlier engine, kill switch or proxy before a new
                // engine starts.
                disconnectInternal()
                ensureAttemptActive(attemptId)

                // A successful status probe commits the attempt to the Agent. An Agent failure
                // then ends in Error and does not fall back to the local engines; only an
                // unreachable Agent leads to the sing-box path.
                if (agentClient != null) {
                    val probe = agentClient.status()
                    if (probe.isSuccess) {
                        val agentResult = connectWithAgent(attemptId, switching = false)
                        if (agentResult.isSuccess) return@withContext agentResult
                        val agentFailure = EngineErrorMapper.humanize(agentResult.exceptionOrNull()?.message)
                        lastError = agentFailure
                        setStatus(VpnStatus.Error)
                        logger.warn(TAG, "Reachable Agent rejected connect; legacy runtime is blocked: $agentFailure")
                        return@withContext Result.failure(Exception(agentFailure))
                    }
                    logger.warn(
                        TAG,
                        "Windows Agent is unavailable; using compatibility runtime: " +
                            probe.exceptionOrNull()?.message,
                    )
                }

                // The local sing-box engine is the first choice when no Agent is used.
                val singboxResult = connectWithSingbox(attemptId)
                if (singboxResult.isSuccess) {
                    return@withContext singboxResult
                }

                logger.warn(TAG, "Sing-box connect attempt failed: ${singboxResult.exceptionOrNull()?.message}")
                // Xray proxy mode cannot apply the kill switch, so it is not used when one is requested.
                val xrayResult =
                    if (_featureSettings.value.killSwitchEnabled) singboxResult else connectWithXray(attemptId)
                if (xrayResult.isSuccess) {
                    logger.warn(TAG, "Desktop switched to Xray compatibility mode after sing-box failure")
                    return@withContext xrayResult
                }
                logger.warn(TAG, "Xray compatibility attempt failed: ${xrayResult.exceptionOrNull()?.message}")

                // The reported message prefers the sing-box failure even when Xray also failed,
                // with a generic fallback when the exception has no message.
                val failureMessage =
                    singboxResult.exceptionOrNull()?.message ?: "Не удалось запустить VPN-движок"
                lastError = failureMessage
                // The status is changed only if this attempt still owns it, so a disconnect that
                // arrived meanwhile keeps Disconnected. MissingDependency wins when the Xray error
                // contains the xray.exe not-found text. Otherwise PermissionRequired is chosen
                // when the sing-box error mentions a blocked launch, administrator rights, "access
                // is denied" or "kill switch". With the kill switch on, xrayResult is the sing-box
                // result, so the first check also reads the sing-box message.
                if (_status.value == VpnStatus.Connecting && isAttemptActive(attemptId)) {
                    setStatus(
                        when {
                            xrayResult.exceptionOrNull()?.message
                                ?.contains("не найден xray.exe", ignoreCase = true) == true ->
                                VpnStatus.MissingDependency
                            failureMessage.contains("запретил запуск", ignoreCase = true) ||
                                failureMessage.contains("права администратора", ignoreCase = true) ||
                                failureMessage.contains("access is denied", ignoreCase = true) ||
                                failureMessage.contains("kill switch", ignoreCase = true) ->
                                VpnStatus.PermissionRequired
                            else -> VpnStatus.Error
                        }
                    )
                }
                logger.warn(TAG, "VPN connect failed: $failureMessage")
                Result.failure(Exception(failureMessage))
            } catch (error: ConnectCancelledException) {
                logger.info(TAG, "VPN connect attempt cancelled")
                disconnectInternal()
                setStatus(VpnStatus.Disconnected)
                Result.failure(Exception("Подключение отменено"))
            } catch (error: Exception) {
                if (lastError == null) {
                    lastError = error.message ?: "Unknown VPN error"
                }
                logger.error(TAG, "Unexpected VPN connect error", error)
                if (_status.value == VpnStatus.Connecting && isAttemptActive(attemptId)) {
                    setStatus(VpnStatus.Error)
                }
                Result.failure(Exception(lastError))
            } finally {
                // A connected attempt keeps its id; any other outcome of this same attempt
                // releases it, so nothing is left looking active.
                if (isAttemptActive(attemptId) && !_status.value.isConnectedState) {
                    activeAttemptId = 0L
                }
            }
        }

    /**
     * The Agent is asked first because agentOwnedTunnel can be false while the Agent still reports
     * an active status; in that case the Agent is still told to disconnect.
     */
    suspend fun disconnect() = withContext(Dispatchers.IO) {
        val agentStatusBeforeDisconnect = agentClient?.status()?.getOrNull()
        val agentMayStillOwnTunnel = agentOwnedTunnel ||
            agentStatusBeforeDisconnect?.status?.let { status ->
                isAgentActiveStatus(status)
            } == true
        // Nothing to stop: the status is already Disconnected, no engine is alive, and the Agent
        // shows no active tunnel. Only the error and the traffic counters are cleared.
        if (_status.value == VpnStatus.Disconnected &&
            (engineProcess?.isAlive != true) &&
            !agentMayStillOwnTunnel
        ) {
            logger.info(TAG, "Disconnect requested while VPN already disconnected")
            lastError = null
            resetTrafficState()
            return@withContext
        }

        logger.info(TAG, "VPN disconnect requested")
        // Setting the cancel flag and taking a new id invalidates any in-flight connect or
        // reconnect at its next check, and cancelReconnect also zeroes the backoff counter.
        cancelRequested = true
        activeAttemptId = connectAttemptSeq.incrementAndGet()
        cancelReconnect()
        agentStatusJob?.cancel()
        agentStatusJob = null
        setStatus(VpnStatus.Disconnecting)
        // An Agent disconnect failure is only logged; local teardown and the move to Disconnected
        // still happen.
        if (agentMayStillOwnTunnel) {
            agentClient?.let { client ->
                client.disconnect().exceptionOrNull()?.let { error ->
                    logger.warn(TAG, "Agent disconnect failed: ${error.message}")
                }
            }
        }
        agentOwnedTunnel = false
        disconnectInternal()
        lastError = null
        setStatus(VpnStatus.Disconnected)
        resetTrafficState()
    }

    /**
     * Does nothing when not connected. An Agent-owned tunnel is switched in place through the
     * Agent; otherwise the tunnel is fully disconnected and reconnected, which picks up the config
     * currently chosen by configProvider. The Connecting status set here keeps disconnect from
     * taking its early already-disconnected exit.
     */
    suspend fun switchServer(): Result<Unit> = withContext(Dispatchers.IO) {
        if (!_status.value.isConnectedState) {
            return@withContext Result.success(Unit)
        }
        val attemptId = connectAttemptSeq.incrementAndGet()
        activeAttemptId = attemptId
        cancelRequested = false
        lastError = null
        setStatus(VpnStatus.Connecting)
        if (agentClient != null && agentOwnedTunnel) {
            val switchResult = connectWithAgent(attemptId, switching = true)
            switchResult.exceptionOrNull()?.let { error ->
                lastError = EngineErrorMapper.humanize(error.message)
                setStatus(VpnStatus.Error)
            }
            switchResult
        } else {
            disconnect()
            connect()
        }
    }

    /**
     * The log line is written only on a real change, but both the flow and VpnRuntimeState are
     * always written.
     */
    private fun setStatus(status: VpnStatus) {
        if (_status.value != status) {
            logger.info(TAG, "VPN status -> ${status.name}")
        }
        _status.value = status
        VpnRuntimeState.setStatus(status)
    }

    /**
     * Builds the same desktop runtime config as the local sing-box path but with the Agent log
     * path. The lambdas use non-local returns, which exit this method; that works because fold is
     * inline. The attempt is checked before and after config preparation and again after the Agent
     * replies.
     */
    private suspend fun connectWithAgent(
        attemptId: Long,
        switching: Boolean,
    ): Result<Unit> {
        val client = agentClient ?: return Result.failure(IllegalStateException("agent_unavailable"))
        val remoteConfig = configProvider.getSingboxConfig().fold(
            onSuccess = { config ->
                if (config.isNullOrBlank()) {
                    return Result.failure(
                        Exception("Сервер не выдал конфигурацию VPN. Проверьте подписку и выбранный сервер."),
                    )
                }
                config
            },
            onFailure = { error ->
                return Result.failure(Exception(error.message ?: "Не удалось получить конфигурацию VPN."))
            },
        )
        ensureAttemptActive(attemptId)
        val featureSettings = reloadFeatureSettings()
        val runtimeConfig = try {
            preferReachableStartupOutbound(
                SingboxConfigBuilder.buildDesktopRuntimeConfig(
                    remoteConfig = remoteConfig,
                    logPath = AGENT_LOG_PATH,
                    featureSettings = featureSettings,
                )
            )
        } catch (error: Exception) {
            return Result.failure(Exception("Не удалось подготовить конфигурацию VPN: ${error.message}"))
        }
        ensureAttemptActive(attemptId)
        val response = if (switching) {
            client.switchServer(
                singboxConfig = runtimeConfig,
                killSwitchEnabled = featureSettings.killSwitchEnabled,
            )
        } else {
            client.connect(
                singboxConfig = runtimeConfig,
                killSwitchEnabled = featureSettings.killSwitchEnabled,
            )
        }
        // A newer attempt or a disconnect superseded this one while the Agent was working.
        if (!isAttemptActive(attemptId)) {
            // A tunnel the Agent started for a superseded attempt is torn down before the
            // cancellation propagates; the result of that disconnect is ignored.
            client.disconnect()
            throw ConnectCancelledException()
        }
        // An Agent error is returned unchanged here; the callers turn it into user-facing text
        // with EngineErrorMapper.
        val status = response.getOrElse { error -> return Result.failure(error) }
        agentOwnedTunnel = true
        markAgentConnected(attemptId, status)
        return Result.success(Unit)
    }

    /**
     * Counterpart of markConnected for Agent tunnels: the status comes from the Agent's reply
     * through updateFromAgentStatus, so a "degraded" reply yields ConnectedWithWarnings. It starts
     * the Agent status poller instead of a process watchdog.
     */
    private fun markAgentConnected(
        attemptId: Long,
        response: AgentWireResponse,
    ) {
        if (!isAttemptActive(attemptId)) {
            throw ConnectCancelledException()
        }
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
        logger.info(TAG, "VPN is owned by Windows Agent; generation=${response.generationId}")
    }

    /**
     * Adopts a tunnel the Agent already reports as active without sending any connect request,
     * then starts the same traffic monitor and status poller as a fresh Agent connect.
     */
    private suspend fun restoreAgentState() {
        val client = agentClient ?: return
        val response = client.status().getOrNull() ?: return
        if (!isAgentActiveStatus(response.status)) return
        agentOwnedTunnel = true
        connectedAtMs = System.currentTimeMillis()
        updateFromAgentStatus(response)
        startTrafficMonitor()
        startAgentStatusMonitor()
        logger.info(TAG, "Restored Agent-owned VPN state; generation=${response.generationId}")
    }

    /**
     * Only one poller runs at a time. The loop ends once agentOwnedTunnel turns false, for example
     * after an "idle" reply. Three consecutive failed polls, about 9 s at the 3 s interval,
     * downgrade a connected state to ConnectedWithWarnings; any successful poll resets the count
     * and reapplies the Agent's status.
     */
    private fun startAgentStatusMonitor() {
        if (agentStatusJob?.isActive == true) return
        agentStatusJob = serviceScope.launch {
            var consecutiveFailures = 0
            while (isActive && agentOwnedTunnel) {
                delay(AGENT_STATUS_INTERVAL_MS)
                val response = agentClient?.status()?.getOrNull()
                if (response == null) {
                    consecutiveFailures += 1
                    if (consecutiveFailures >= 3 && _status.value.isConnectedState) {
                        lastError = "VPN продолжает работать, но интерфейс временно не получает состояние службы."
                        setStatus(VpnStatus.ConnectedWithWarnings)
                    }
                } else {
                    consecutiveFailures = 0
                    updateFromAgentStatus(response)
                }
            }
        }
    }

    /**
     * Maps Agent status strings onto VpnStatus. Strings outside the branches leave the status
     * unchanged. "idle" also drops Agent ownership, which ends the status poller at its next loop
     * check.
     */
    private fun updateFromAgentStatus(response: AgentWireResponse) {
        when (response.status) {
            "idle" -> {
                agentOwnedTunnel = false
                connectedAtMs = 0L
                resetTrafficState()
                setStatus(VpnStatus.Disconnected)
            }
            "preparing", "connecting", "reconnecting", "switching" -> setStatus(VpnStatus.Connecting)
            "verifying" -> setStatus(VpnStatus.Connecting)
            "connected" -> {
                lastError = null
                setStatus(VpnStatus.Connected)
            }
            "degraded" -> {
                lastError = EngineErrorMapper.humanize(response.message)
                setStatus(VpnStatus.ConnectedWithWarnings)
            }
            "blocked" -> {
                lastError = response.message
                    ?: "Windows заблокировал запуск VPN. Выполните безопасный сброс."
                setStatus(VpnStatus.PermissionRequired)
            }
            "disconnecting" -> setStatus(VpnStatus.Disconnecting)
            "failed" -> {
                lastError = EngineErrorMapper.humanize(response.message)
                setStatus(VpnStatus.Error)
            }
        }
    }

    /**
     * "idle", "blocked", "failed" and any unlisted string are not active, so disconnect skips the
     * Agent call for them unless this service already owns an Agent tunnel.
     */
    private fun isAgentActiveStatus(status: String): Boolean =
        status in setOf(
            "preparing",
            "connecting",
            "verifying",
            "connected",
            "degraded",
            "switching",
            "reconnecting",
            "disconnecting",
        )

    /**
     * Order of steps: fetch the config, check elevation, find the binary, reset the logs, build
     * and write the config, start the process, wait for stability, probe connectivity, enable the
     * kill switch, mark connected. Any failure after the process starts tears the engine down
     * before returning.
     */
    private suspend fun connectWithSingbox(attemptId: Long): Result<Unit> {
        val backendConfigResult = configProvider.getSingboxConfig()
        backendConfigResult.exceptionOrNull()?.let { error ->
            val message = error.message?.takeIf { it.isNotBlank() }
                ?: "Не удалось запросить desktop-конфиг sing-box."
            logger.warn(TAG, "Desktop sing-box config request failed: $message")
            return Result.failure(Exception(message))
        }

        val singboxConfig = backendConfigResult.getOrThrow()
        if (singboxConfig.isNullOrBlank()) {
            logger.warn(TAG, "Desktop sing-box config is missing")
            return Result.failure(
                Exception(
                    "Сервер не выдал desktop-конфиг sing-box. Подключение остановлено, небезопасный proxy fallback отключён."
                )
            )
        }
        ensureAttemptActive(attemptId)
        val settings = reloadFeatureSettings()
        // The TUN check reads the raw backend config, before it is rebuilt for this machine.
        if (configRequiresTun(singboxConfig) && !privilegeChecker.isElevated()) {
            logger.warn(TAG, "TUN-based sing-box config requires administrator rights; start blocked")
            return Result.failure(
                Exception(
                    "Для запуска VPN-туннеля нужны права администратора Windows. Запустите Dracon VPN от имени администратора."
                )
            )
        }
        // The kill switch needs elevation even when the config has no TUN inbound.
        if (settings.killSwitchEnabled && !privilegeChecker.isElevated()) {
            logger.warn(TAG, "Kill Switch requires administrator rights; sing-box start blocked")
            return Result.failure(
                Exception(
                    "Для Kill Switch нужны права администратора Windows. Запустите Dracon VPN от имени администратора."
                )
            )
        }

        val singboxPath = resolveSingboxPath()
        if (singboxPath == null || !Files.exists(singboxPath)) {
            logger.warn(TAG, "sing-box.exe was not found")
            return Result.failure(Exception("sing-box.exe is missing"))
        }

        // These are set before the process starts, so the stdout copier and failure messages use
        // the sing-box files.
        activeConfigPath = singboxConfigPath
        activeLogPath = singboxLogPath
        processOutputLogPath = singboxProcessLogPath
        // Truncation ensures that log tails quoted in failure messages come only from this
        // attempt.
        prepareRuntimeLogFiles(singboxLogPath, singboxProcessLogPath)
        val sanitizedSingboxConfig = try {
            // Windows separators in the log path are turned into forward slashes before the path
            // goes into the runtime config.
            SingboxConfigBuilder.buildDesktopRuntimeConfig(
                remoteConfig = singboxConfig,
                logPath = singboxLogPath.toString().replace('\\', '/'),
                featureSettings = settings,
            )
        } catch (error: Exception) {
            logger.error(TAG, "Failed to build sing-box runtime config", error)
            return Result.failure(Exception("Не удалось подготовить sing-box конфиг: ${error.message}"))
        }
        // The reachability-adjusted config is the one written to disk and the one the kill switch
        // reads its firewall targets from.
        val startupSingboxConfig = preferReachableStartupOutbound(sanitizedSingboxConfig)
        Files.writeString(
            singboxConfigPath,
            startupSingboxConfig,
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING,
        )
        logger.info(
            TAG,
            "Prepared sing-box runtime config; killSwitch=${settings.killSwitchEnabled}; directApps=${settings.directProcessPaths.size}",
        )
        ensureAttemptActive(attemptId)

        // A SecurityException and an IOException produce different messages; any other exception
        // propagates to connect's generic handler.
        val process = try {
            processStarter.start(
                command = listOf(singboxPath.toString(), "run", "-c", singboxConfigPath.toString()),
                userHome = appDir,
            )
        } catch (error: SecurityException) {
            logger.error(TAG, "Windows blocked sing-box.exe startup", error)
            return Result.failure(
                Exception("Windows запретил запуск sing-box.exe. Проверьте права и антивирус.")
            )
        } catch (error: IOException) {
            logger.error(TAG, "Failed to start sing-box.exe", error)
            return Result.failure(Exception("Не удалось запустить sing-box.exe: ${error.message}"))
        }

        engineProcess = process
        logger.info(TAG, "sing-box process started")
        startStdoutLogger()

        // Blocks for up to 0.9 s. The process is checked again afterwards so that an early exit
        // gets its own message.
        val stableProcess = waitForProcessStability(SINGBOX_PROCESS_STABILITY_TIMEOUT_MS)
        ensureAttemptActive(attemptId)
        if (engineProcess?.isAlive != true) {
            val engineError =
                composeEngineFailureMessage(
                    "Sing-box завершился сразу после запуска",
                    singboxLogPath
                )
            disconnectInternal()
            return Result.failure(Exception(engineError))
        }
        if (!stableProcess) {
            val engineError =
                composeEngineFailureMessage(
                    "Sing-box не удержал tunnel после запуска",
                    singboxLogPath
                )
            disconnectInternal()
            return Result.failure(Exception(engineError))
        }
        ensureAttemptActive(attemptId)

        // A failed probe does not abort: the tunnel is kept and lastError carries the
        // limited-verification warning, which markConnected keeps by choosing
        // ConnectedWithWarnings.
        val connectivityOk = waitForDirectConnectivity(
            timeoutMs = SINGBOX_STARTUP_CONNECTIVITY_TIMEOUT_MS,
            requiredConsecutiveSuccesses = SINGBOX_STARTUP_REQUIRED_SUCCESSES,
        )
        if (connectivityOk) {
            logger.info(TAG, "Direct connectivity check passed")
        } else {
            lastError = limitedVerificationMessage()
            logger.warn(
                TAG,
                "Tunnel started, but external connectivity probes did not confirm traffic. " +
                    "Keeping VPN up with warning.",
            )
        }

        // The firewall kill switch is applied only after the tunnel is up, using the startup
        // config's targets. If it cannot be enabled, the whole tunnel is torn down rather than
        // left running without it.
        if (settings.killSwitchEnabled) {
            val killSwitchResult = killSwitchManager.enable(
                KillSwitchSession(
                    singboxPath = singboxPath,
                    firewallTargets = SingboxConfigBuilder.extractFirewallTargets(startupSingboxConfig),
                ),
            )
            if (killSwitchResult.isFailure) {
                disconnectInternal()
                val killSwitchError =
                    killSwitchResult.exceptionOrNull()?.message?.takeIf { it.isNotBlank() }
                logger.warn(TAG, "Kill Switch enable failed: ${killSwitchError ?: "unknown error"}")
                return Result.failure(
                    Exception(killSwitchError ?: "Не удалось включить Kill Switch Windows Firewall.")
                )
            }
            killSwitchApplied = true
            logger.info(TAG, "Kill Switch enabled")
        }
        ensureAttemptActive(attemptId)

        markConnected(attemptId, connectivityOk)
        return Result.success(Unit)
    }

    /**
     * Fallback path: parses a VLESS link into an Xray config and points the Windows system proxy
     * at Xray's local HTTP port. It is never used while the kill switch is enabled.
     */
    private suspend fun connectWithXray(attemptId: Long): Result<Unit> {
        val linkText = configProvider.getVlessLink()
        if (linkText.isNullOrBlank()) {
            logger.warn(TAG, "VLESS link was not returned by backend")
            return Result.failure(
                Exception("VLESS-конфигурация не получена. Проверьте активную подписку и выбранный сервер.")
            )
        }
        ensureAttemptActive(attemptId)
        val link = try {
            VlessLinkParser.parse(linkText)
        } catch (error: Exception) {
            logger.error(TAG, "Failed to parse VLESS link", error)
            return Result.failure(Exception("Сервер вернул некорректную VLESS-конфигурацию."))
        }
        val xrayPath = resolveXrayPath()
        if (xrayPath == null || !Files.exists(xrayPath)) {
            logger.warn(TAG, "xray.exe was not found")
            return Result.failure(Exception("Не найден xray.exe. Автозагрузка runtime отключена из соображений безопасности. Используйте только заранее проверенный bundled runtime."))
        }

        // Each port comes from a listener bound to port 0 and then closed, so the OS picks a free
        // port at that moment.
        socksPort = findFreePort()
        httpPort = findFreePort()

        activeConfigPath = xrayConfigPath
        activeLogPath = xrayLogPath
        processOutputLogPath = xrayProcessLogPath
        prepareRuntimeLogFiles(xrayLogPath, xrayProcessLogPath)

        val configJson = XrayConfigBuilder.build(link, socksPort, httpPort)
        Files.writeString(
            xrayConfigPath,
            configJson,
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING,
        )
        ensureAttemptActive(attemptId)

        val process = try {
            processStarter.start(
                command = listOf(xrayPath.toString(), "run", "-config", xrayConfigPath.toString()),
                userHome = appDir,
            )
        } catch (error: SecurityException) {
            logger.error(TAG, "Windows blocked xray.exe startup", error)
            return Result.failure(Exception("Windows запретил запуск xray.exe. Проверьте права и антивирус."))
        } catch (error: IOException) {
            logger.error(TAG, "Failed to start xray.exe", error)
            return Result.failure(Exception("Не удалось запустить xray.exe: ${error.message}"))
        }

        engineProcess = process
        logger.info(TAG, "xray process started")
        startStdoutLogger()

        // Waits for the local HTTP listener by TCP connect, polling for up to 5 s.
        val localProxyReady = waitForLocalPort(port = httpPort, timeoutMs = 5_000)
        ensureAttemptActive(attemptId)
        if (engineProcess?.isAlive != true) {
            val engineError =
                composeEngineFailureMessage(
                    "Xray завершился сразу после запуска",
                    xrayLogPath
                )
            disconnectInternal()
            return Result.failure(Exception(engineError))
        }
        if (!localProxyReady) {
            val engineError =
                composeEngineFailureMessage(
                    "Xray запущен, но локальный proxy не поднялся за 12 секунд",
                    xrayLogPath
                )
            disconnectInternal()
            return Result.failure(Exception(engineError))
        }
        ensureAttemptActive(attemptId)

        // A local port that accepts connections is not enough; traffic must reach the outside
        // through the proxy, otherwise the attempt fails.
        if (!waitForProxyConnectivity(
                proxyPort = httpPort,
                timeoutMs = XRAY_STARTUP_PROXY_CONNECTIVITY_TIMEOUT_MS,
            )
        ) {
            logger.warn(TAG, "Xray local proxy accepted connections but external connectivity did not pass")
            val engineError =
                composeEngineFailureMessage(
                    "Xray local proxy became ready, but external traffic still does not pass through it",
                    xrayLogPath,
                )
            disconnectInternal()
            return Result.failure(Exception(engineError))
        }
        ensureAttemptActive(attemptId)

        // proxyEnabled records that enable returned. A cancellation caught afterwards then
        // restores the system proxy here, while connect's own cancellation handler stops the
        // engine.
        var proxyEnabled = false
        try {
            proxyController.enable(httpPort)
            proxyApplied = true
            proxyEnabled = true
            logger.info(TAG, "Windows system proxy enabled on port $httpPort")
            ensureAttemptActive(attemptId)
        } catch (error: ConnectCancelledException) {
            if (proxyEnabled) {
                restoreProxyAfterCancelledConnect()
            }
            throw ConnectCancelledException()
        } catch (error: Exception) {
            logger.error(TAG, "Failed to enable Windows system proxy", error)
            disconnectInternal()
            return Result.failure(Exception("Не удалось включить системный proxy Windows: ${error.message}"))
        }
        logger.info(TAG, "Xray compatibility mode is active; local proxy is ready")
        logger.info(TAG, "Xray connected via ${link.safeSummary()}")

        markConnected(attemptId)
        return Result.success(Unit)
    }

    /**
     * Throws when superseded, so a late success cannot overwrite a disconnect. An unverified
     * tunnel gets ConnectedWithWarnings and keeps the warning in lastError. It also clears the
     * backoff, stops any pending reconnect and arms the process watchdog.
     */
    private fun markConnected(attemptId: Long, connectivityVerified: Boolean = true) {
        if (!isAttemptActive(attemptId)) {
            throw ConnectCancelledException()
        }
        resetTrafficState()
        setStatus(
            if (connectivityVerified) {
                VpnStatus.Connected
            } else {
                VpnStatus.ConnectedWithWarnings
            }
        )
        if (connectivityVerified) {
            lastError = null
        }
        connectedAtMs = System.currentTimeMillis()
        startTrafficMonitor()
        logger.info(TAG, "VPN marked as connected")
        activeAttemptId = attemptId
        cancelRequested = false
        reconnectAttempts = 0
        reconnectJob?.cancel()
        reconnectJob = null
        startProcessWatchdog()
    }

    /**
     * Teardown order matters. Jobs are cancelled first so the watchdog does not react to the
     * process exit this causes. Then the firewall and proxy are undone, and the engine gets a
     * graceful destroy with up to 5 s before a forced kill. It can be called repeatedly; the
     * applied flags keep undo steps from repeating.
     */
    private fun disconnectInternal() {
        logger.info(TAG, "Disconnecting VPN internals")
        processWatchJob?.cancel()
        processWatchJob = null
        trafficMonitorJob?.cancel()
        trafficMonitorJob = null
        stdoutJob?.cancel()
        stdoutJob = null

        if (killSwitchApplied) {
            // runCatching plus getOrElse folds a thrown exception and a failed Result into one
            // failure, so neither stops the rest of the teardown.
            val disableResult = runCatching { killSwitchManager.disable() }
                .getOrElse { error -> Result.failure(error) }
            disableResult
                .onSuccess {
                    logger.info(TAG, "Kill Switch disabled")
                }
                .onFailure { error ->
                    logger.warn(TAG, "Failed to disable Kill Switch: ${error.message}")
                }
            killSwitchApplied = false
        }

        if (proxyApplied) {
            runCatching { proxyController.restore() }
                .onSuccess {
                    logger.info(TAG, "Windows system proxy restored")
                }
                .onFailure { error ->
                    logger.warn(TAG, "Failed to restore Windows system proxy: ${error.message}")
                }
            proxyApplied = false
        }

        engineProcess?.let { process ->
            try {
                process.destroy()
                if (!process.waitFor(5, TimeUnit.SECONDS)) {
                    process.destroyForcibly()
                }
            } catch (error: Exception) {
                runCatching { process.destroyForcibly() }
            }
        }
        engineProcess = null
        // Both config files are removed whichever engine ran; missing files and delete errors are
        // ignored.
        runCatching { Files.deleteIfExists(xrayConfigPath) }
        runCatching { Files.deleteIfExists(singboxConfigPath) }
        activeConfigPath = null
        activeLogPath = null
        processOutputLogPath = null
        connectedAtMs = 0L
        resetTrafficState()
    }

    /**
     * Keeps only one monitor running. It polls once a second until the first non-null sample to
     * seed the baseline, then publishes a snapshot every second. It stops by itself when the
     * status leaves the connected states, and samples that come back null are skipped.
     */
    private fun startTrafficMonitor() {
        trafficMonitorJob?.cancel()
        trafficMonitorJob = serviceScope.launch {
            var firstSample: TrafficSample? = null
            while (isActive && _status.value.isConnectedState && firstSample == null) {
                firstSample = trafficSampler.sample()
                if (firstSample == null) {
                    delay(1_000)
                }
            }
            val initialSample = firstSample ?: return@launch
            synchronized(trafficLock) {
                trafficPrevious = initialSample
            }

            while (isActive && _status.value.isConnectedState) {
                delay(1_000)
                val current = trafficSampler.sample() ?: continue
                synchronized(trafficLock) {
                    // Falls back to the initial sample when a reset cleared the baseline in the
                    // meantime.
                    val previous = trafficPrevious ?: initialSample
                    publishTrafficSnapshot(previous, current)
                }
            }
        }
    }

    /**
     * Callers hold trafficLock. Example: a previous sample of 10,000 rx bytes at 1,000 ms and a
     * current one of 13,000 at 2,500 ms give 1,500 ms elapsed, a delta of 3,000 and 2,000 B/s. A
     * counter that drops gives a delta of 0, and identical timestamps count as 1 ms.
     */
    private fun publishTrafficSnapshot(previous: TrafficSample, current: TrafficSample) {
        val elapsedMs = (current.timestampMs - previous.timestampMs).coerceAtLeast(1L)
        val rxDelta = positiveTrafficDelta(previous.rxBytes, current.rxBytes)
        val txDelta = positiveTrafficDelta(previous.txBytes, current.txBytes)
        val rxPerSecond = ((rxDelta * 1_000.0) / elapsedMs).roundToLong()
        val txPerSecond = ((txDelta * 1_000.0) / elapsedMs).roundToLong()
        val updatedTraffic = VpnTraffic(
            rxBytes = current.rxBytes,
            txBytes = current.txBytes,
            rxBytesPerSec = rxPerSecond,
            txBytesPerSec = txPerSecond,
            sessionRxBytes = trafficSessionRxTotal + rxDelta,
            sessionTxBytes = trafficSessionTxTotal + txDelta,
        )
        trafficSessionRxTotal += rxDelta
        trafficSessionTxTotal += txDelta
        trafficPrevious = current
        _traffic.value = updatedTraffic
        VpnRuntimeState.setTraffic(updatedTraffic)
    }

    /**
     * The flow and the runtime mirror are updated outside the lock; only the baseline and the
     * totals need it.
     */
    private fun resetTrafficState() {
        synchronized(trafficLock) {
            trafficPrevious = null
            trafficSessionRxTotal = 0L
            trafficSessionTxTotal = 0L
        }
        _traffic.value = VpnTraffic()
        VpnRuntimeState.setTraffic(_traffic.value)
    }

    /**
     * Clamps to zero so a counter reset or wraparound never produces negative traffic.
     */
    private fun positiveTrafficDelta(previous: Long, current: Long): Long =
        (current - previous).coerceAtLeast(0L)

    /**
     * Copies the engine's stdout line by line into the process log, flushing each line so a
     * failure message can read the tail while the process runs. It ends when the stream closes,
     * and I/O errors are swallowed.
     */
    private fun startStdoutLogger() {
        val process = engineProcess ?: return
        val outputLogPath = processOutputLogPath ?: return
        stdoutJob = serviceScope.launch {
            runCatching {
                Files.newBufferedWriter(
                    outputLogPath,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND,
                ).use { writer ->
                    process.inputStream.bufferedReader().useLines { lines ->
                        lines.forEach { line ->
                            writer.write(line)
                            writer.newLine()
                            writer.flush()
                        }
                    }
                }
            }
        }
    }

    /**
     * Blocks until the engine exits. It does nothing if the process was replaced, a disconnect was
     * requested, or the status is no longer a connected one. Otherwise it records the exit code as
     * 8 hex digits, so 1 becomes 0x00000001 and -1 becomes 0xFFFFFFFF, tears down and schedules a
     * reconnect.
     */
    private fun startProcessWatchdog() {
        processWatchJob?.cancel()
        val process = engineProcess ?: return
        processWatchJob = serviceScope.launch {
            val code = runInterruptible { process.waitFor() }
            if (engineProcess !== process || cancelRequested) {
                return@launch
            }
            if (_status.value !in setOf(VpnStatus.Connected, VpnStatus.ConnectedWithWarnings)) {
                return@launch
            }
            val formatted = String.format(java.util.Locale.ROOT, "0x%08X", code)
            val detail = activeLogPath?.let { logPath ->
                composeEngineFailureMessage(
                    "Подключение прервалось во время работы VPN",
                    logPath,
                )
            } ?: "xray/sing-box завершился неожиданно."
            lastError = "$detail Код завершения: $formatted. Попробуйте переподключиться."
            logger.warn(TAG, "VPN engine process exited unexpectedly with code $formatted")
            disconnectInternal()
            scheduleReconnect(DesktopDisconnectReason.TunnelLinkDown)
        }
    }

    /**
     * Prefers a bundled xray.exe and falls back to the copy in appDir only if that file exists.
     */
    private fun resolveXrayPath(): Path? {
        val bundledPath = bundledBinaryPath("xray.exe")
        if (bundledPath != null) {
            return bundledPath
        }
        return appDataXrayPath.takeIf { Files.exists(it) }
    }

    /**
     * Same lookup order as for xray.exe: bundled first, then appDir.
     */
    private fun resolveSingboxPath(): Path? {
        val bundledPath = bundledBinaryPath("sing-box.exe")
        if (bundledPath != null) {
            return bundledPath
        }
        return appDataSingboxPath.takeIf { Files.exists(it) }
    }

    /**
     * Candidates in order: the directory of the running executable, then installer/bundled under
     * the working directory, then the same path under its parent. The first one that exists wins,
     * and any exception during the lookup yields null.
     */
    private fun bundledBinaryPath(name: String): Path? {
        return try {
            val workingDir = Paths.get(System.getProperty("user.dir")).toAbsolutePath()
            val executableDir = ProcessHandle.current().info().command().orElse(null)
                ?.let { Paths.get(it).parent }

            sequenceOf(
                executableDir?.resolve(name),
                workingDir.resolve("installer").resolve("bundled").resolve(name),
                workingDir.parent?.resolve("installer")?.resolve("bundled")?.resolve(name),
            )
                .firstOrNull { candidate -> candidate != null && Files.exists(candidate) }
        } catch (error: Exception) {
            null
        }
    }

    /**
     * Binding to port 0 lets the OS choose a free port; the socket is closed before the port is
     * returned.
     */
    private fun findFreePort(): Int =
        ServerSocket(0).use { socket -> socket.localPort }

    /**
     * Retries the TCP connection every 120 ms on the calling thread; a successful connection is
     * closed at once by use.
     */
    private fun waitForLocalPort(port: Int, timeoutMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            try {
                Socket("127.0.0.1", port).use { return true }
            } catch (error: Exception) {
                Thread.sleep(120)
            }
        }
        return false
    }

    /**
     * True only if the process stays alive for the whole window, polled every 120 ms. A null
     * engine fails immediately.
     */
    private fun waitForProcessStability(timeoutMs: Long): Boolean {
        val process = engineProcess ?: return false
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (!process.isAlive) {
                return false
            }
            Thread.sleep(120)
        }
        return process.isAlive
    }

    /**
     * A thrown probe counts as a failure. Each success needs the next one after 500 ms until the
     * required count is met, and a failure resets the count. After a failed probe, recent
     * successful outbound lines in the engine log are accepted instead. The loop stops as soon as
     * the engine dies.
     */
    private fun waitForDirectConnectivity(
        timeoutMs: Long,
        requiredConsecutiveSuccesses: Int = SINGBOX_STARTUP_REQUIRED_SUCCESSES,
    ): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        var consecutiveSuccesses = 0
        while (System.currentTimeMillis() < deadline) {
            if (engineProcess?.isAlive != true) {
                return false
            }
            val healthyNow = runCatching {
                connectivityVerifier.verifyDirect()
            }.getOrDefault(false)
            if (healthyNow) {
                consecutiveSuccesses += 1
                if (consecutiveSuccesses >= requiredConsecutiveSuccesses) {
                    return true
                }
                Thread.sleep(500)
                continue
            }
            if (hasRecentSuccessfulTunnelActivity(activeLogPath)) {
                logger.info(
                    TAG,
                    "Direct connectivity probes missed their targets, but sing-box reported recent outbound tunnel traffic",
                )
                return true
            }
            consecutiveSuccesses = 0
            Thread.sleep(350)
        }
        return false
    }

    /**
     * Unlike the direct check, exceptions from verifyViaProxy are not caught here and propagate to
     * the caller.
     */
    private fun waitForProxyConnectivity(proxyPort: Int, timeoutMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (engineProcess?.isAlive != true) {
                return false
            }
            if (connectivityVerifier.verifyViaProxy(proxyPort)) {
                return true
            }
            Thread.sleep(350)
        }
        return false
    }

    /**
     * Uses the engine log tail, or else the process output tail, for EngineErrorMapper. The result
     * reads "human message. prefix. details: path", with the path of the log that actually had
     * content.
     */
    private fun composeEngineFailureMessage(
        prefix: String,
        logPath: Path
    ): String {
        val engineLog = readRecentLogTail(logPath)
        val processLog = processOutputLogPath?.takeIf { it != logPath }?.let(::readRecentLogTail)
        val failureSource = engineLog ?: processLog
        val humanMessage = EngineErrorMapper.humanize(failureSource)
        val resolvedLogPath = when {
            !engineLog.isNullOrBlank() -> logPath
            !processLog.isNullOrBlank() -> processOutputLogPath ?: logPath
            else -> logPath
        }
        return buildString {
            append(humanMessage)
            append(". ")
            append(prefix)
            append(". Детали: ")
            append(resolvedLogPath.toString())
        }
    }

    // Starts with the first reachable outbound when the selected one does not answer.
    private fun preferReachableStartupOutbound(config: String): String {
        // With fewer than two outbounds there is nothing to choose from, so the config is returned
        // unchanged.
        val candidates = SingboxConfigBuilder.extractOutboundCandidates(config)
        if (candidates.size < 2) {
            return config
        }

        val selectedTag = SingboxConfigBuilder.extractSelectedOutboundTag(config)
        // Keeps the config when the selected outbound answers. Otherwise the first reachable
        // candidate in config order is used. The selected one is probed again in that scan, so
        // three unreachable candidates mean four probes of up to 1.5 s each.
        if (candidates.firstOrNull { it.tag == selectedTag }
                ?.takeIf(::isOutboundReachable) != null
        ) {
            return config
        }

        val fallbackTag = candidates.firstOrNull(::isOutboundReachable)?.tag
        if (fallbackTag == null || fallbackTag == selectedTag) {
            return config
        }

        logger.warn(
            TAG,
            "Selected outbound is not reachable; starting with reachable outbound $fallbackTag",
        )
        return SingboxConfigBuilder.applyStartupPreferredOutbound(config, fallbackTag)
    }

    /**
     * Probes a single server and port with a 1.5 s timeout through the outbound reachability
     * verifier.
     */
    private fun isOutboundReachable(candidate: SingboxConfigBuilder.OutboundCandidate): Boolean =
        outboundReachabilityVerifier.verifyAny(
            targets = listOf(FirewallTarget(candidate.server, candidate.port)),
            timeoutMs = 1_500,
        )

    /**
     * A text match rather than a JSON parse: any "type" key with value "tun", in any letter case
     * and with any whitespace around the colon, counts.
     */
    private fun configRequiresTun(config: String): Boolean =
        Regex(
            pattern = """"type"\s*:\s*"tun"""",
            option = RegexOption.IGNORE_CASE,
        ).containsMatchIn(config)

    /**
     * Creates the parent directory and empties each file. Failures are logged per file and do not
     * stop the connect.
     */
    private fun prepareRuntimeLogFiles(vararg paths: Path) {
        paths.forEach { path ->
            runCatching {
                path.parent?.let(Files::createDirectories)
                Files.writeString(
                    path,
                    "",
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                )
            }.onFailure { error ->
                logger.warn(
                    TAG,
                    "Failed to reset runtime log file $path: ${error.message}",
                )
            }
        }
    }

    /**
     * Reads the whole file but keeps only the last maxLines lines in a deque. It returns null when
     * the file is missing, the tail is blank, or reading fails.
     */
    private fun readRecentLogTail(
        path: Path,
        maxLines: Int = 12
    ): String? = runCatching {
        if (!Files.exists(path)) {
            null
        } else {
            Files.newBufferedReader(path).use { reader ->
                val lines = ArrayDeque<String>(maxLines)
                reader.forEachLine { line ->
                    if (lines.size == maxLines) {
                        lines.removeFirst()
                    }
                    lines.addLast(line)
                }
                lines.joinToString("\n").ifBlank { null }
            }
        }
    }.getOrNull()

    /**
     * True only when the log was modified within 20 s and TunnelHealthSignals finds a successful
     * outbound in its last 24 lines; any I/O error gives false.
     */
    private fun hasRecentSuccessfulTunnelActivity(path: Path?): Boolean {
        if (path == null) {
            return false
        }
        return runCatching {
            if (!Files.exists(path)) {
                false
            } else {
                val age = System.currentTimeMillis() - Files.getLastModifiedTime(path).toMillis()
                if (age > TUNNEL_ACTIVITY_FRESHNESS_MS) {
                    false
                } else {
                    val tail = readRecentLogTail(path, TUNNEL_ACTIVITY_LOG_MAX_LINES)
                    TunnelHealthSignals.hasSuccessfulOutbound(tail)
                }
            }
        }.getOrDefault(false)
    }

    /**
     * Both the id match and the cancel flag are required, so a disconnect cancels even the attempt
     * whose id still matches.
     */
    private fun isAttemptActive(attemptId: Long): Boolean =
        activeAttemptId == attemptId && !cancelRequested

    /**
     * Called between slow steps so connect's catch handles a superseded attempt in one place.
     */
    private fun ensureAttemptActive(attemptId: Long) {
        if (!isAttemptActive(attemptId)) {
            throw ConnectCancelledException()
        }
    }

    /**
     * Also clears proxyApplied, so a later disconnectInternal does not restore the proxy a second
     * time.
     */
    private fun restoreProxyAfterCancelledConnect() {
        runCatching { proxyController.restore() }
            .onSuccess {
                logger.info(TAG, "Windows system proxy restored after cancelled connect")
            }
            .onFailure { error ->
                logger.warn(
                    TAG,
                    "Failed to restore Windows system proxy after cancelled connect: ${error.message}",
                )
            }
        proxyApplied = false
    }

    /**
     * Gives up with Error once five reconnects failed since the last success. Otherwise it records
     * a user-facing message, holds Connecting and relaunches connect after the linear backoff.
     * Each failure schedules the next attempt unless a disconnect set the cancel flag.
     */
    private fun scheduleReconnect(reason: DesktopDisconnectReason) {
        if (cancelRequested || _status.value == VpnStatus.Disconnecting) return
        reconnectJob?.cancel()
        if (reconnectAttempts >= RECONNECT_MAX_ATTEMPTS) {
            logger.warn(TAG, "Reconnect attempts exhausted after ${reason.name}")
            setStatus(VpnStatus.Error)
            return
        }
        reconnectAttempts += 1
        val delayMs = (RECONNECT_BASE_DELAY_MS * reconnectAttempts)
            .coerceAtMost(RECONNECT_MAX_DELAY_MS)
        lastError = "Соединение прервалось. Dracon VPN пробует восстановить его автоматически."
        setStatus(VpnStatus.Connecting)
        logger.warn(
            TAG,
            "Scheduling reconnect attempt $reconnectAttempts/$RECONNECT_MAX_ATTEMPTS in ${delayMs}ms after ${reason.name}",
        )
        reconnectJob = serviceScope.launch {
            delay(delayMs)
            // The Connecting status held during the delay is released so connect() accepts the attempt.
            setStatus(VpnStatus.Disconnected)
            // A successful connect resets the counter through markConnected; a failure keeps it,
            // so the next delay grows.
            val response = connect()
            if (response.isFailure && !cancelRequested) {
                scheduleReconnect(reason)
            }
        }
    }

    /**
     * Also zeroes the counter, so an explicit disconnect or shutdown starts the next outage with
     * the shortest delay.
     */
    private fun cancelReconnect() {
        reconnectJob?.cancel()
        reconnectJob = null
        reconnectAttempts = 0
    }

    /**
     * Stored in lastError when sing-box runs but the startup probes could not confirm traffic.
     */
    private fun limitedVerificationMessage(): String =
        "Подключение активно, но проверка сети временно ограничена. " +
            "Если сайты не открываются, нажмите «Переподключить»."

    /**
     * Logs only the flags and the number of direct apps, not the app paths themselves.
     */
    private fun logFeatureSettings(
        reason: String,
        settings: VpnFeatureSettings
    ) {
        logger.info(
            TAG,
            "$reason; killSwitch=${settings.killSwitchEnabled}; splitTunnel=${settings.splitTunnelEnabled}; directApps=${settings.directProcessPaths.size}",
        )
    }

    /**
     * Elevation is required only when no Agent client exists, matching the local sing-box check;
     * with a client present the reconnect goes on without this check.
     */
    private fun validateFeatureSettingsForReconnect(settings: VpnFeatureSettings): Result<Unit> {
        if (settings.killSwitchEnabled && agentClient == null && !privilegeChecker.isElevated()) {
            return Result.failure(
                Exception(
                    "Для Kill Switch нужны права администратора Windows. Запустите Dracon VPN от имени администратора."
                )
            )
        }
        return Result.success(Unit)
    }

    /**
     * Thrown by ensureAttemptActive, the mark methods and the Agent path. connect catches it and
     * turns it into a cancelled result after teardown.
     */
    private class ConnectCancelledException : RuntimeException()
}
