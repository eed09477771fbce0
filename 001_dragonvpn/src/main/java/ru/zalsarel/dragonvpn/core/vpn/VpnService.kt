/*
 * Drives the desktop VPN connection lifecycle and publishes its status, traffic and feature
 * settings as state flows. A connect first probes the optional agent client. When the agent
 * answers, the tunnel is handed to it and tracked by a polling status monitor. When it does not
 * and the process is elevated, a local sing-box process is launched, checked for stability and
 * connectivity, optionally fenced by a kill switch, and then watched by a process watchdog.
 * Connects, server switches and disconnects take fresh ids from a shared attempt counter, and long
 * steps call ensureAttemptActive, so a superseded attempt throws ConnectCancelledException and is
 * unwound. disconnectInternal is the single teardown for the local engine, kill switch, proxy and
 * config files.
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
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.zalsarel.dragonvpn.core.logging.AppLogger
import ru.zalsarel.dragonvpn.core.logging.SafeAppLogger

/**
 * Every constructor dependency except the config provider has a Windows default, so another
 * implementation can be passed in. A null agentClient means every connect uses the local sing-box
 * runtime. A null gatewayController turns the gateway notifications into no-ops.
 * manageLegacyProxyRecovery decides whether init, shutdown and the exit hook try to restore a dead
 * loopback system proxy. appDirOverride replaces the per-user directory that holds configs, logs
 * and settings.
 */
@StabilityInferred(parameters = 0)
class VpnService(
    private val configProvider: VpnConfigProvider,
    internal val proxyController: ProxyController = SystemProxyController(),
    private val processStarter: ProcessStarter = DefaultProcessStarter,
    internal val connectivityVerifier: ConnectivityVerifier = PowerShellConnectivityVerifier,
    private val trafficSampler: TrafficSampler = WindowsTrafficSampler,
    private val privilegeChecker: PrivilegeChecker = WindowsPrivilegeChecker,
    private val killSwitchManager: KillSwitchManager = WindowsFirewallKillSwitchManager(),
    private val outboundReachabilityVerifier: OutboundReachabilityVerifier = DefaultOutboundReachabilityVerifier,
    internal val logger: AppLogger = SafeAppLogger,
    appDirOverride: Path? = null,
    private val manageLegacyProxyRecovery: Boolean = true,
    internal val agentClient: AgentTunnelClient? = null,
    private val gatewayController: GatewayController? = null
)  {
    companion object {
        private const val TAG = "VpnService"
        /**
         * The launched engine has to stay alive for this whole window before connectivity checks
         * begin; waitForProcessStability polls every 120 ms, so about eight checks.
         */
        private const val SINGBOX_PROCESS_STABILITY_TIMEOUT_MS = 900L
        /**
         * Upper bound for the startup connectivity wait; running out of time keeps the tunnel up
         * with a warning rather than failing the connect.
         */
        private const val SINGBOX_STARTUP_CONNECTIVITY_TIMEOUT_MS = 12_000L
        /**
         * With one required success, the first passing probe ends the startup check.
         */
        private const val SINGBOX_STARTUP_REQUIRED_SUCCESSES = 1
        private const val XRAY_STARTUP_PROXY_CONNECTIVITY_TIMEOUT_MS = 6_000L
        private const val TUNNEL_HEALTH_WARMUP_WINDOW_MS = 30_000L
        private const val TUNNEL_HEALTH_WARMUP_INTERVAL_MS = 5_000L
        private const val TUNNEL_HEALTH_STEADY_INTERVAL_MS = 15_000L
        /**
         * Number of trailing engine log lines that hasRecentSuccessfulTunnelActivity inspects for
         * an outbound success.
         */
        private const val TUNNEL_ACTIVITY_LOG_MAX_LINES = 24
        /**
         * The engine log must have been modified within this many milliseconds for its contents to
         * count as live tunnel activity.
         */
        private const val TUNNEL_ACTIVITY_FRESHNESS_MS = 20_000L

        /**
         * The reconnect delay grows by RECONNECT_BASE_DELAY_MS per attempt: attempts 1 to 5 wait
         * 1.5, 3, 4.5, 6 and 7.5 seconds, so the 12-second cap is not reached within five
         * attempts.
         */
        private const val RECONNECT_MAX_ATTEMPTS = 5
        private const val RECONNECT_BASE_DELAY_MS = 1_500L
        private const val RECONNECT_MAX_DELAY_MS = 12_000L
        private const val AGENT_STATUS_INTERVAL_MS = 3_000L
        private const val AGENT_LOG_PATH = "C:/ProgramData/DraconVPN/Agent/sing-box.log"
    }

    /**
     * setStatus writes here and also mirrors each value into VpnRuntimeState; a direct assignment
     * to this flow skips that mirror.
     */
    internal val _status = MutableStateFlow<VpnStatus>(VpnStatus.Disconnected)
    val status: StateFlow<VpnStatus> = _status.asStateFlow()

    /**
     * Replaced on every published sample and reset to an empty VpnTraffic whenever traffic state
     * is cleared, so collectors see zeros after a teardown.
     */
    private val _traffic = MutableStateFlow<VpnTraffic>(VpnTraffic())
    val traffic: StateFlow<VpnTraffic> = _traffic.asStateFlow()

    /**
     * Seeded from storage in init and refreshed by reloadFeatureSettings before each connect, so
     * it reflects the values the latest tunnel was built with.
     */
    private val _featureSettings = MutableStateFlow(VpnFeatureSettings())
    val featureSettings: StateFlow<VpnFeatureSettings> = _featureSettings.asStateFlow()

    /**
     * The local engine process of the compatibility runtime; null while nothing runs locally, and
     * cleared by disconnectInternal after it is destroyed.
     */
    internal var engineProcess: Process? = null
    internal var stdoutJob: Job? = null
    private var processWatchJob: Job? = null
    private var trafficMonitorJob: Job? = null
    internal var reconnectJob: Job? = null
    private var agentStatusJob: Job? = null
    private var endpointHealthJob: Job? = null
    /**
     * Human-readable message paired with the current status; cleared on a verified connect, on a
     * clean disconnect and when the agent reports connected.
     */
    var lastError: String? = null
        internal set
    private var socksPort: Int = 0
    private var httpPort: Int = 0
    internal var activeConfigPath: Path? = null
    internal var activeLogPath: Path? = null
    private var processOutputLogPath: Path? = null
    /**
     * Guards trafficPrevious and the two session totals, so the monitor coroutine and
     * refreshTrafficSnapshot cannot interleave reading the previous sample with the update that
     * replaces it.
     */
    private val trafficLock = Any()
    /**
     * Only ever incremented, so each connect, switch or disconnect gets an id that no earlier
     * attempt holds.
     */
    private val connectAttemptSeq = AtomicLong(0)
    /**
     * These two flags make connect and disconnect non-reentrant. A second concurrent connect fails
     * at once, while a second concurrent disconnect returns without waiting for the first.
     */
    private val connectInFlight = AtomicBoolean(false)
    private val disconnectInFlight = AtomicBoolean(false)
    /**
     * Held while an agent connect or switch is sent and while a disconnect is finished. Teardown
     * therefore cannot run between the agent accepting a tunnel and this service recording
     * ownership.
     */
    private val agentTunnelCommand = Mutex()
    /**
     * Id of the attempt allowed to keep going, with 0 meaning none. isAttemptActive compares a
     * caller's id against it together with cancelRequested.
     */
    @Volatile private var activeAttemptId: Long = 0L
    /**
     * Set by disconnect and cleared when a new attempt starts or completes, so any step of an
     * older attempt that calls ensureAttemptActive aborts.
     */
    @Volatile internal var cancelRequested: Boolean = false
    @Volatile internal var proxyApplied: Boolean = false
    /**
     * True from a successful kill switch enable until a successful disable. If a disable fails it
     * stays true, which blocks the next connect and turns a disconnect into an Error status.
     */
    @Volatile private var killSwitchApplied: Boolean = false
    /**
     * Wall-clock start of the current session, or 0 when there is none; the agent monitor also
     * uses it to measure how long a tunnel has been up.
     */
    @Volatile internal var connectedAtMs: Long = 0L
    @Volatile private var trafficPrevious: TrafficSample? = null
    @Volatile private var trafficSessionRxTotal: Long = 0L
    @Volatile private var trafficSessionTxTotal: Long = 0L
    /**
     * Counts reconnect attempts scheduled since the last successful connect; markConnected,
     * markAgentConnected and cancelReconnect reset it to 0.
     */
    @Volatile private var reconnectAttempts: Int = 0
    /**
     * While true, the tunnel runs inside the agent process. UI shutdown and the exit hook skip
     * local teardown, connect treats an active state as already done, and disconnect is routed
     * through the agent.
     */
    @Volatile internal var agentOwnedTunnel: Boolean = false
    /**
     * The SupervisorJob keeps one failed background job from cancelling the rest. The IO
     * dispatcher suits these loops because they block on sampling, process waits and agent calls.
     */
    private val serviceScope = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO
    )
    /**
     * Without an override, configs, logs and feature settings live in a per-user local application
     * data folder under the user home.
     */
    private val appDir: Path = appDirOverride ?: Paths.get(
        System.getProperty("user.home"),
        "AppData", "Local", "DraconVPN"
    )

    internal val featureSettingsStorage = VpnFeatureSettingsStorage(appDir.toFile())
    // Best-effort cleanup when the JVM exits.
    private val shutdownHook = Thread {
        // Local teardown is skipped while the agent owns the tunnel. The agent stop request
        // further down is still sent whenever an agent client is configured.
        if (!agentOwnedTunnel) {
            runCatching { disconnectInternal() }
        }
        // System proxy recovery only applies to the compatibility runtime.
        if (manageLegacyProxyRecovery) {
            runCatching { SystemProxyController.restoreDeadLoopbackProxyIfNeeded() }
        }
        if (agentClient != null) {
            // The stop request blocks this hook thread so it is sent before the JVM halts.
            runBlocking {
                runCatching { agentClient.disconnect() }
            }
        }
    }
    private val xrayConfigPath: Path
        get() = appDir.resolve("xray-client.json")
    /**
     * These paths are computed from appDir on each access. The sing-box config is written before
     * an engine start, disconnectInternal deletes both config files, and the sing-box logs are
     * truncated at each start.
     */
    internal val singboxConfigPath: Path
        get() = appDir.resolve("sing-box-client.json")
    internal val xrayLogPath: Path
        get() = appDir.resolve("xray.log")
    private val singboxLogPath: Path
        get() = appDir.resolve("sing-box.log")
    private val xrayProcessLogPath: Path
        get() = appDir.resolve("xray-process.log")
    private val singboxProcessLogPath: Path
        get() = appDir.resolve("sing-box-process.log")
    private val appDataXrayPath: Path
        get() = appDir.resolve("xray.exe")
    private val appDataSingboxPath: Path
        get() = appDir.resolve("sing-box.exe")

    init {
        // Settings are loaded before anything else, so the log line below and any later connect
        // see the stored values.
        _featureSettings.value = featureSettingsStorage.load()
        logger.info(TAG, "VPN service initialized; appDir=$appDir")
        logFeatureSettings("Loaded VPN feature settings", _featureSettings.value)
        // addShutdownHook throws if the JVM is already shutting down or the hook is already
        // registered; runCatching lets construction continue without the hook in that case.
        runCatching { Runtime.getRuntime().addShutdownHook(shutdownHook) }
        // Firewall rules left behind by an earlier process would still be active, so they are
        // removed before any connect runs.
        cleanupStaleCompatibilityKillSwitch()
        if (manageLegacyProxyRecovery) {
            runCatching { SystemProxyController.restoreDeadLoopbackProxyIfNeeded() }
        }
    }

    private fun cleanupStaleCompatibilityKillSwitch() {
        // Cleanup runs only without an agent client and only for the Windows Firewall
        // implementation. getOrThrow turns a failed Result into an exception, so a failed disable
        // is logged as a warning.
        if (agentClient != null) return
        if (killSwitchManager !is WindowsFirewallKillSwitchManager) return
        runCatching { killSwitchManager.disable().getOrThrow() }
            .onSuccess {
                logger.info(TAG, "Cleaned stale compatibility Kill Switch rules at startup")
            }
            .onFailure {
                logger.warn(TAG, "Failed to clean stale compatibility Kill Switch rules: ${it.message}")
            }
    }

    fun connectedSinceMs(): Long = connectedAtMs

    fun refreshTrafficSnapshot() {
        // Outside connected states nothing is sampled, so a baseline is only recorded while a
        // tunnel is up.
        if (!_status.value.isConnectedState()) return
        val current = trafficSampler.sample() ?: return
        synchronized(trafficLock) {
            val previous = trafficPrevious
            // A rate needs two samples, so the first call after a reset only stores the baseline
            // and publishes nothing.
            if (previous == null) {
                trafficPrevious = current
                return
            }
            publishTrafficSnapshot(previous, current)
        }
    }

    fun reloadFeatureSettings(): VpnFeatureSettings {
        // Reads the stored settings, publishes them and returns them, so the connect paths build
        // configs from the same values that were logged.
        val loaded = featureSettingsStorage.load()
        _featureSettings.value = loaded
        logFeatureSettings("Reloaded VPN feature settings", loaded)
        return loaded
    }

    /**
     * Thrown by ensureAttemptActive and the mark-connected helpers when a newer attempt or a
     * disconnect has taken over; connectOnce and switchServer catch it and unwind.
     */
    private class ConnectCancelledException : RuntimeException()

    private enum class TunnelLifecycleReason { StateInvalid }

    /**
     * Result.success(false) means no tunnel was up, so only the stored settings were reloaded.
     * Result.success(true) means the tunnel was rebuilt with the new settings through a disconnect
     * and a connect.
     */
    suspend fun applyUpdatedFeatureSettings(): Result<Boolean> = withContext(Dispatchers.IO) {
        if (!_status.value.isConnectedState()) {
            reloadFeatureSettings()
            return@withContext Result.success(false)
        }

        val pendingSettings = featureSettingsStorage.load()
        // Validation runs before the disconnect, so a rejected change leaves the current tunnel
        // untouched.
        val validation = validateFeatureSettingsForReconnect(pendingSettings)
        if (validation.isFailure) {
            val message = validation.exceptionOrNull()?.message ?: "Не удалось применить новые настройки VPN."
            lastError = message
            logger.warn("VpnService", "Updated VPN feature settings rejected before reconnect: $message")
            return@withContext Result.failure(Exception(message))
        }
        logger.info("VpnService", "Applying updated VPN feature settings via reconnect")
        disconnect()
        // When the agent could not confirm the stop, disconnect leaves a non-Disconnected status
        // such as ConnectedWithWarnings, and the call then fails instead of starting a connect.
        if (_status.value != VpnStatus.Disconnected) {
            val error = lastError ?: "Служба ещё не подтвердила отключение VPN. Повторите применение настроек после остановки."
            return@withContext Result.failure(IllegalStateException(error))
        }
        // connect reloads settings from storage itself, so the validated settings are the ones the
        // new tunnel uses.
        connect().map { true }
    }

    fun shutdown() {
        try {
            // The hook is removed first, so it does not run a second teardown at JVM exit after
            // this explicit one.
            runCatching { Runtime.getRuntime().removeShutdownHook(shutdownHook) }
        } finally {
            cancelReconnect()
            agentStatusJob?.cancel()
            agentStatusJob = null
            // An agent-owned tunnel outlives the UI. Only the local traffic monitor stops here;
            // the status monitor was already cancelled above.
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
        // compareAndSet lets exactly one connect run; the finally block clears the flag even when
        // connectOnce throws.
        if (!connectInFlight.compareAndSet(false, true)) {
            return Result.failure(IllegalStateException("VPN уже подключается"))
        }
        try {
            return connectOnce()
        } finally {
            connectInFlight.set(false)
        }
    }

    // Connect entry point: runs on the IO dispatcher, tries the agent and then the
    // sing-box runtime, and maps the outcome to a result.
    private suspend fun connectOnce(): Result<Unit> = withContext(Dispatchers.IO) {
        logger.info("VpnService", "VPN connect requested")
        // A connect during teardown is refused rather than queued, since disconnect invalidates
        // attempt ids and would cancel it anyway.
        if (disconnectInFlight.get() || _status.value == VpnStatus.Disconnecting) {
            return@withContext Result.failure(IllegalStateException("VPN ещё отключается"))
        }
        // When an agent tunnel is already up, the request is a no-op success; an agent tunnel that
        // is still starting is refused just below.
        if (agentOwnedTunnel && _status.value.isConnectedState()) {
            return@withContext Result.success(Unit)
        }
        if (agentOwnedTunnel && _status.value == VpnStatus.Connecting) {
            logger.warn("VpnService", "Connect request ignored because connection is already in progress")
            return@withContext Result.failure(Exception("VPN уже подключается"))
        }
        // A live local engine means an earlier connect already started it. The result reports
        // success only if that connect reached a connected state.
        engineProcess?.let { existing ->
            if (existing.isAlive) {
                logger.warn("VpnService", "Connect request ignored because engine process is already alive")
                return@withContext if (_status.value.isConnectedState()) {
                    Result.success(Unit)
                } else {
                    Result.failure(Exception("VPN-движок уже запущен"))
                }
            }
        }
        // Taking a fresh id makes every earlier attempt fail its next ensureAttemptActive check.
        val attemptId = connectAttemptSeq.incrementAndGet()
        activeAttemptId = attemptId
        cancelRequested = false
        setStatus(VpnStatus.Connecting)
        lastError = null

        try {
            Files.createDirectories(appDir)
            // Leftover local state is torn down before a new start. If the kill switch could not
            // be removed, check throws IllegalStateException, and the generic catch turns its
            // message into lastError with an Error status.
            disconnectInternal()
            check(!killSwitchApplied) {
                "Не удалось восстановить защитную блокировку Windows. Повторите отключение VPN."
            }
            ensureAttemptActive(attemptId)

            // A successful status probe commits this attempt to the agent. Its connect result is
            // returned as is, and the local runtime is not tried even when the agent connect
            // fails.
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
            // The status is only rewritten while this attempt is still the current Connecting one,
            // so a disconnect that started meanwhile keeps its own status. For example, a
            // "sing-box.exe is missing" failure maps to MissingDependency, and a humanized message
            // mentioning kill switch maps to PermissionRequired.
            if (_status.value == VpnStatus.Connecting && isAttemptActive(attemptId)) {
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
            // An agent-owned tunnel is left to the disconnect path, which routes teardown through
            // the agent; a local one is stopped here.
            if (!agentOwnedTunnel) {
                disconnectInternal()
                // When a disconnect is in flight it sets the final status itself, so nothing is
                // written here.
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
            // A lastError set earlier in this attempt is kept; otherwise the exception message is
            // used, or a generic text when it has none.
            if (lastError == null) lastError = e.message ?: "Unknown VPN error"
            logger.error("VpnService", "Unexpected VPN connect error", e)
            if (_status.value == VpnStatus.Connecting && isAttemptActive(attemptId)) {
                setStatus(VpnStatus.Error)
            }
            Result.failure(Exception(lastError))
        } finally {
            // A failed attempt that is still current clears activeAttemptId, so later
            // isAttemptActive calls with its id return false; a connected attempt keeps its id.
            if (isAttemptActive(attemptId) && !_status.value.isConnectedState()) {
                activeAttemptId = 0
            }
        }
    }


    suspend fun disconnect() {
        // A concurrent second disconnect returns immediately, without waiting for the first to
        // finish.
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
        // Setting cancelRequested and taking a new attempt id together cancel any connect or
        // switch in progress at its next check.
        cancelRequested = true
        activeAttemptId = connectAttemptSeq.incrementAndGet()
        cancelReconnect()
        agentStatusJob?.cancel()
        agentStatusJob = null
        // Captured before the status changes, so finishDisconnect can tell a redundant request
        // from a real one.
        val wasDisconnected = _status.value == VpnStatus.Disconnected
        if (!wasDisconnected) {
            setStatus(VpnStatus.Disconnecting)
        }
        // Waiting on the mutex lets an agent connect or switch in progress finish its command
        // first; the Disconnecting status set above is already visible while waiting.
        agentTunnelCommand.withLock {
            finishDisconnect(wasDisconnected)
        }
    }

    // Hands the teardown to the agent when it owns a live tunnel; otherwise stops the
    // local engine and reports whether the kill switch could be removed.
    private suspend fun finishDisconnect(wasDisconnected: Boolean) {
        val client = agentClient
        // Ownership is assumed either from the flag or from the agent reporting an active state.
        // The second case also covers an agent tunnel that this instance has not recorded.
        val ownsLiveAgentTunnel = agentOwnedTunnel ||
            client?.status()?.getOrNull()?.status?.let { isAgentActiveStatus(it) } == true
        notifyGatewayTunnelUnavailable("explicit_disconnect", ownsLiveAgentTunnel)
        // Nothing runs and no kill switch is active, so the request only clears the error and the
        // traffic figures.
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
        // A reply other than "idle" means the agent is still stopping, so ownership stays and the
        // monitor runs with stopPending until the stop settles. After a failed reply, a follow-up
        // status of "idle" counts as confirmed cleanup. Otherwise the tunnel is kept as
        // ConnectedWithWarnings, with a retry message that the monitor preserves.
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

        // The agent still owns the tunnel, so the local teardown below is skipped.
        if (controlledByAgent) {
            return
        }
        agentOwnedTunnel = false

        // A kill switch flag still set after teardown means the firewall disable failed, so the
        // state becomes Error rather than Disconnected.
        disconnectInternal()
        if (killSwitchApplied) {
            lastError = "VPN остановлен, но защитную блокировку Windows не удалось восстановить. Повторите отключение VPN."
            setStatus(VpnStatus.Error)
            return
        }
        lastError = null
        setStatus(VpnStatus.Disconnected)
        resetTrafficState()
    }


    suspend fun switchServer(): Result<Unit> = withContext(Dispatchers.IO) {
        // A switch during teardown, or with no tunnel up, is a silent success rather than an
        // error.
        if (disconnectInFlight.get()) return@withContext Result.success(Unit)
        if (!_status.value.isConnectedState()) return@withContext Result.success(Unit)

        notifyGatewayTunnelUnavailable("server_switch")
        val attemptId = connectAttemptSeq.incrementAndGet()
        activeAttemptId = attemptId
        cancelRequested = false
        lastError = null

        setStatus(VpnStatus.Connecting)
        val agent = agentClient
        // An agent-owned tunnel is switched in place through the agent. gateway_cleanup_failed
        // reports that the server did not change, so the status becomes ConnectedWithWarnings
        // instead of Error.
        if (agent != null && agentOwnedTunnel) {
            return@withContext try {
                connectWithAgent(
                    attemptId,
                    switching = true
                ).onFailure { e ->
                    if (isAttemptActive(attemptId)) {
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

        // The local runtime has no in-place switch, so it restarts through a full disconnect
        // followed by a connect.
        disconnect()
        connect()
    }

    internal fun setStatus(status: VpnStatus) {
        // Only a change is logged, but the value is written to both places every time.
        if (_status.value != status) {
            logger.info("VpnService", "VPN status -> ${status.name}")
        }
        _status.value = status
        VpnRuntimeState.setStatus(status)
    }

    private suspend fun connectWithAgent(
        attemptId: Long,
        switching: Boolean
    ): Result<Unit> {
        // The runtime config is built before the mutex is taken, so slow config fetches and
        // reachability probes do not hold up a disconnect.
        val client = agentClient ?: return Result.failure(IllegalStateException("agent_unavailable"))
        val config = configProvider.getSingboxConfig()
        ensureAttemptActive(attemptId)
        val remoteConfig = config.getOrElse { error ->
            return Result.failure(Exception(error.message ?: "Не удалось получить конфигурацию VPN."))
        }
        if (remoteConfig.isNullOrBlank()) return Result.failure(Exception("Сервер не выдал конфигурацию VPN. Проверьте подписку и выбранный сервер."))
        // Settings are re-read, so the kill switch flag sent to the agent matches what is stored
        // now.
        val settings = reloadFeatureSettings()
        val runtimeConfig = try {
            preferReachableStartupOutbound(
                SingboxConfigBuilder.buildDesktopRuntimeConfig(
                    remoteConfig,
                    "C:/ProgramData/DraconVPN/Agent/sing-box.log",
                    settings
                )
            )
        } catch (error: Exception) {
            return Result.failure(Exception("Не удалось подготовить конфигурацию VPN: ${error.message}"))
        }
        // The attempt is checked again after acquiring the mutex, because a disconnect may have
        // started while this call was waiting for it.
        return agentTunnelCommand.withLock {
            ensureAttemptActive(attemptId)
            val result = if (switching) client.switchServer(
                runtimeConfig,
                killSwitchEnabled = settings.killSwitchEnabled
            )
            else client.connect(runtimeConfig, killSwitchEnabled = settings.killSwitchEnabled)
            // The agent may already run the tunnel even though this attempt was abandoned.
            if (!isAttemptActive(attemptId)) {
                // Recording ownership before throwing makes the disconnect that cancelled this
                // attempt, which is waiting on the mutex, tear the agent tunnel down.
                agentOwnedTunnel = true
                throw ConnectCancelledException()
            }
            // Only a lost reply is recovered. The agent's status must be ok, carry the same
            // generationId, and be connected or degraded. For example, a lost reply for generation
            // 7 with a status reporting generation 7 connected counts as success, while a status
            // reporting generation 6 returns the original error.
            val response = result.getOrElse { error ->
                if (error !is AgentConnectReplyUnavailable) return@withLock Result.failure(error)
                // The connect reply was lost; ask the agent whether the same generation came up.
                val confirmed = client.status().getOrNull()
                if (!isAttemptActive(attemptId)) {
                    agentOwnedTunnel = true
                    throw ConnectCancelledException()
                }
                if (confirmed == null || !confirmed.ok || confirmed.generationId != error.generationId) {
                    return@withLock Result.failure(error)
                }
                if (confirmed.status != "connected" && confirmed.status != "degraded") {
                    return@withLock Result.failure(
                        AgentCommandException(
                            confirmed.errorCode ?: "agent_connect_unconfirmed",
                            confirmed.message ?: error.message
                        )
                    )
                }
                logger.info("VpnService", "Recovered missing Agent connect reply; generation=${confirmed.generationId}")
                confirmed
            }
            agentOwnedTunnel = true
            // markAgentConnected throws ConnectCancelledException if the attempt went stale in
            // between.
            markAgentConnected(attemptId, response)
            Result.success(Unit)
        }
    }


    // Takes over a connection the Windows Agent reports as established for the given attempt.
    private fun markAgentConnected(attemptId: Long, response: AgentWireResponse) {
        // Checked first, so a stale attempt never publishes a connected state.
        if (!isAttemptActive(attemptId)) throw ConnectCancelledException()
        // Traffic is reset before the monitor starts, so session totals begin at zero for this
        // tunnel.
        resetTrafficState()
        updateFromAgentStatus(response)
        connectedAtMs = System.currentTimeMillis()
        startTrafficMonitor()
        activeAttemptId = attemptId
        cancelRequested = false
        reconnectAttempts = 0
        reconnectJob?.cancel()
        reconnectJob = null
        // The monitor keeps the status in step with the agent and drops ownership when the agent
        // goes idle or fails.
        startAgentStatusMonitor()
        logger.info("VpnService", "VPN is owned by Windows Agent; generation=${response.generationId}")
    }

    private suspend fun restoreAgentState(): Boolean {
        // The disconnect flag is checked before and after the suspending status call, because a
        // disconnect may start while that call is waiting.
        if (disconnectInFlight.get()) return false
        val status = agentClient?.status()?.getOrNull() ?: return false
        if (disconnectInFlight.get() || !isAgentActiveStatus(status.status)) return false
        agentOwnedTunnel = true
        // Session time counts from the moment of the restore.
        connectedAtMs = System.currentTimeMillis()
        updateFromAgentStatus(status)
        startTrafficMonitor()
        // A tunnel that is already stopping is watched with stopPending, so the monitor keeps
        // polling until the stop completes.
        startAgentStatusMonitor(stopPending = status.status == "disconnecting")
        logger.info("VpnService", "Restored Agent-owned VPN state; generation=${status.generationId}")
        return true
    }

    /**
     * Returns true when an active agent tunnel was found and ownership was taken.
     */
    suspend fun restoreAgentStateIfAvailable(): Boolean = restoreAgentState()

    /**
     * At most one monitor runs, and a call while one is active is ignored even if it passes
     * different flags. The loop polls the agent and maps its status, exiting when ownership ends
     * or the status becomes Disconnected. stopPending keeps it running regardless of ownership.
     */
    private fun startAgentStatusMonitor(stopPending: Boolean = false, keepStopWarning: Boolean = false) {
        if (agentStatusJob?.isActive == true) return
        agentStatusJob = serviceScope.launch {
            var keepWarning = keepStopWarning
            var ticks = 0
            var reconnectTicks = 0
            var healthDownTicks = 0
            while (isActive && ((agentOwnedTunnel && status.value != VpnStatus.Disconnected) || stopPending)) {
                // Inside the loop this local status shadows the status flow, which is why the
                // class property is referenced with a qualified this.
                val status = agentClient?.status()?.getOrNull()
                // A user disconnect takes over, and a pending stop that already reached
                // Disconnected needs no more polling; both cases exit without the cleanup below.
                if (disconnectInFlight.get() || (stopPending && this@VpnService.status.value == VpnStatus.Disconnected)) return@launch
                // A missing status means the agent state can no longer be trusted, so the gateway
                // is told and a fresh connect is launched.
                if (status == null) {
                    notifyGatewayTunnelUnavailable("agent_status_unavailable")
                    restartTunnelLifecycle(TunnelLifecycleReason.StateInvalid)
                    return@launch
                }
                updateFromAgentStatus(status)
                if (stopPending && status.status == "disconnecting") keepWarning = true
                // keepWarning preserves the unconfirmed-stop message instead of replacing it with
                // the agent's own message.
                lastError = if (keepWarning) lastError else EngineErrorMapper.humanize(status.message)
                when (status.status) {
                    "degraded" -> {
                        // Only the first degraded poll in a run notifies the gateway; a connected
                        // poll resets the run.
                        healthDownTicks += 1
                        if (healthDownTicks == 1) notifyGatewayTunnelUnavailable("agent_health_degraded")
                    }
                    "connected" -> healthDownTicks = 0
                    "reconnecting" -> reconnectTicks += 1
                    else -> {
                        reconnectTicks = 0
                        // Any status other than degraded, connected, reconnecting, connecting or
                        // disconnecting ends Agent ownership. The loop then stops after the next delay.
                        if (status.status != "connecting" && status.status != "disconnecting") agentOwnedTunnel = false
                    }
                }
                val minutesSinceConnect = (System.currentTimeMillis() - connectedAtMs) / 60_000L
                // A tunnel that keeps reconnecting for a while is treated as stuck and restarted.
                if (reconnectTicks >= 12 && minutesSinceConnect >= 1L) {
                    notifyGatewayTunnelUnavailable("agent_reconnect_stuck")
                    restartTunnelLifecycle(TunnelLifecycleReason.StateInvalid)
                    return@launch
                }
                // The monitor polls every second for the first ten ticks and while any reconnect
                // has been counted, then every five seconds. For example, tick 10 of a steady
                // connection waits 5 s.
                val intervalMs = when {
                    reconnectTicks > 0 -> 1_000L
                    ticks < 10 -> 1_000L
                    else -> 5_000L
                }
                kotlinx.coroutines.delay(intervalMs)
                ticks += 1
                if (!agentOwnedTunnel) break
            }
            // Leaving the loop ends ownership and stops the endpoint health job.
            agentOwnedTunnel = false
            endpointHealthJob?.cancel()
            endpointHealthJob = null
            // If a pending stop already reached Disconnected, the disconnect path has finished.
            // Otherwise the state is finalized here, keeping Error and PermissionRequired so their
            // messages stay visible.
            if (!stopPending || status.value != VpnStatus.Disconnected) {
                if (status.value != VpnStatus.Error && status.value != VpnStatus.PermissionRequired) {
                    setStatus(VpnStatus.Disconnected)
                }
                resetTrafficState()
            }
        }
    }

    // The agent state can no longer be trusted: drop ownership and run a fresh connect.
    private fun restartTunnelLifecycle(reason: TunnelLifecycleReason) {
        logger.warn(TAG, "Restarting tunnel lifecycle; reason=${reason.name}")
        // Ownership is dropped first, so the launched connect does not short-circuit on the
        // agent-owned checks. If another connect is in flight, connectInFlight makes this one
        // fail.
        agentOwnedTunnel = false
        serviceScope.launch { connect() }
    }

    internal fun updateFromAgentStatus(status: AgentWireResponse) {
        // Unknown status strings leave the current status unchanged. "idle" also drops ownership,
        // session time and traffic figures.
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

    private fun isAgentActiveStatus(statusName: String?): Boolean =
        statusName in setOf("preparing", "connecting", "verifying", "connected", "degraded", "switching", "reconnecting", "disconnecting")

    // Fetches and checks the desktop config, prepares the runtime files, launches sing-box,
    // verifies connectivity and enables the kill switch when requested.
    private suspend fun connectWithSingbox(attemptId: Long): Result<Unit> {
        val singboxConfigResult = configProvider.getSingboxConfig()
        // A provider failure is reported with its own message, kept apart from the case where the
        // provider succeeds with an empty config.
        singboxConfigResult.exceptionOrNull()?.let { error ->
            val message = error.message?.takeIf { it.isNotBlank() } ?: "Не удалось запросить desktop-конфиг sing-box."
            logger.warn("VpnService", "Desktop sing-box config request failed: $message")
            return Result.failure(Exception(message))
        }

        val remoteConfig = singboxConfigResult.getOrNull()
        if (remoteConfig.isNullOrBlank()) {
            logger.warn("VpnService", "Desktop sing-box config is missing")
            return Result.failure(
                Exception(
                    "Сервер не выдал desktop-конфиг sing-box. " +
                        "Подключение остановлено, небезопасный proxy fallback отключён."
                )
            )
        }

        ensureAttemptActive(attemptId)

        val featureSettings = reloadFeatureSettings()

        // The TUN test is a regex over the raw config text, so a "type": "tun" pair anywhere in it
        // requires elevation.
        if (configRequiresTun(remoteConfig) && !privilegeChecker.isElevated()) {
            logger.warn("VpnService", "TUN-based sing-box config requires administrator rights; start blocked")
            return Result.failure(
                Exception(
                    "Для запуска VPN-туннеля нужны права администратора Windows. " +
                        "Запустите Dracon VPN от имени администратора."
                )
            )
        }

        if (featureSettings.killSwitchEnabled && !privilegeChecker.isElevated()) {
            logger.warn("VpnService", "Kill Switch requires administrator rights; sing-box start blocked")
            return Result.failure(
                Exception(
                    "Для Kill Switch нужны права администратора Windows. " +
                        "Запустите Dracon VPN от имени администратора."
                )
            )
        }

        // Bundled locations are searched first, then sing-box.exe in appDir; the exists check also
        // covers the bundled path.
        val singboxBinary = resolveSingboxPath()
        if (singboxBinary == null || !Files.exists(singboxBinary)) {
            logger.warn("VpnService", "sing-box.exe was not found")
            return Result.failure(Exception("sing-box.exe is missing"))
        }

        // Paths are recorded before launch, so disconnectInternal, the failure messages and the
        // log-based connectivity fallback refer to this run's files.
        activeConfigPath = singboxConfigPath
        activeLogPath = singboxLogPath
        processOutputLogPath = singboxProcessLogPath
        // Truncating the logs means tails and freshness checks only see output from this start.
        prepareRuntimeLogFiles(singboxLogPath, singboxProcessLogPath)

        val runtimeConfig = try {
            SingboxConfigBuilder.buildDesktopRuntimeConfig(
                remoteConfig = remoteConfig,
                logFilePath = singboxLogPath.toString().replace('\\', '/'),
                featureSettings = featureSettings,
            )
        } catch (e: Exception) {
            logger.error("VpnService", "Failed to build sing-box runtime config", e)
            return Result.failure(Exception("Не удалось подготовить sing-box конфиг: ${e.message}"))
        }

        // The reachability choice is applied before writing, so the file on disk and the kill
        // switch targets below come from the same text.
        val localConfig = preferReachableStartupOutbound(runtimeConfig = runtimeConfig)
        // CREATE with TRUNCATE_EXISTING replaces any previous config completely.
        Files.writeString(
            singboxConfigPath,
            localConfig,
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING,
        )
        logger.info(
            "VpnService",
            "Prepared sing-box runtime config; killSwitch=${featureSettings.killSwitchEnabled}; directApps=${featureSettings.directProcessPaths.size}",
        )
        ensureAttemptActive(attemptId)

        // A SecurityException and an IOException get separate messages; other exceptions reach the
        // generic catch in connectOnce.
        val process = try {
            processStarter.start(
                command = listOf(
                    singboxBinary.toString(),
                    "run",
                    "-c",
                    singboxConfigPath.toString(),
                ),
                workingDirectory = appDir,
            )
        } catch (e: SecurityException) {
            logger.error("VpnService", "Windows blocked sing-box.exe startup", e)
            return Result.failure(
                Exception("Windows запретил запуск sing-box.exe. Проверьте права и антивирус.")
            )
        } catch (e: IOException) {
            logger.error("VpnService", "Failed to start sing-box.exe", e)
            return Result.failure(Exception("Не удалось запустить sing-box.exe: ${e.message}"))
        }

        engineProcess = process
        logger.info("VpnService", "sing-box process started")
        // Output logging starts right after launch, before the stability wait.
        startStdoutLogger()

        val processReady = waitForProcessStability(timeoutMs = SINGBOX_PROCESS_STABILITY_TIMEOUT_MS)
        ensureAttemptActive(attemptId)
        // An engine that died during the wait gets the exited-right-after-start message with its
        // log tail, and the local state is then torn down.
        if (engineProcess?.isAlive != true) {
            val message = composeEngineFailureMessage(
                prefix = "Sing-box завершился сразу после запуска",
                logPath = singboxLogPath,
            )
            disconnectInternal()
            return Result.failure(Exception(message))
        }

        if (!processReady) {
            val message = composeEngineFailureMessage(
                prefix = "Sing-box не удержал tunnel после запуска",
                logPath = singboxLogPath,
            )
            disconnectInternal()
            return Result.failure(Exception(message))
        }

        ensureAttemptActive(attemptId)
        // Failed probes do not fail the connect: the tunnel is kept and marked with a warning
        // through limitedVerificationMessage.
        val startupVerified = waitForDirectConnectivity(timeoutMs = SINGBOX_STARTUP_CONNECTIVITY_TIMEOUT_MS, requiredConsecutiveSuccesses = SINGBOX_STARTUP_REQUIRED_SUCCESSES)
        if (startupVerified) {
            logger.info("VpnService", "Direct connectivity check passed")
        } else {
            lastError = limitedVerificationMessage()
            logger.warn(
                "VpnService",
                "Tunnel started, but external connectivity probes did not confirm traffic. Keeping VPN up with warning.",
            )
        }

        // The kill switch is enabled only after the tunnel is up, scoped to the engine binary and
        // the firewall targets taken from the written config. A failure tears the engine down and
        // fails the connect.
        if (featureSettings.killSwitchEnabled) {
            val targets = SingboxConfigBuilder.extractFirewallTargets(localConfig)
            val enableResult = killSwitchManager.enable(
                KillSwitchSession(
                    programPath = singboxBinary,
                    targets = targets,
                )
            )
            if (enableResult.isFailure) {
                disconnectInternal()
                val detail = enableResult.exceptionOrNull()?.message?.takeIf { it.isNotBlank() }
                logger.warn("VpnService", "Kill Switch enable failed: ${detail ?: "unknown error"}")
                return Result.failure(
                    Exception(detail ?: "Не удалось включить Kill Switch Windows Firewall.")
                )
            }
            // Set only after a successful enable, so disconnectInternal knows there are rules to
            // remove.
            killSwitchApplied = true
            logger.info("VpnService", "Kill Switch enabled")
        }

        ensureAttemptActive(attemptId)
        // markConnected throws ConnectCancelledException if a disconnect arrived during the kill
        // switch step, and connectOnce then tears everything down.
        markConnected(attemptId, verified = startupVerified)
        return Result.success(Unit)
    }


    /**
     * Publishes the connected state for a local run. An unverified start becomes
     * ConnectedWithWarnings and keeps the limited-verification message in lastError. The attempt
     * id is stored again, and the watchdog starts last, once connectedAtMs and the traffic monitor
     * are in place.
     */
    private fun markConnected(attemptId: Long, verified: Boolean = true) {
        if (!isAttemptActive(attemptId)) {
            throw ConnectCancelledException()
        }

        resetTrafficState()
        setStatus(if (verified) VpnStatus.Connected else VpnStatus.ConnectedWithWarnings)
        if (verified) {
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
     * Tears down the local runtime in order: background jobs first, so the watchdog is gone before
     * the process stops; then the kill switch and proxy; then the process; then config files and
     * session state. Each step checks its own flag or field, so repeated calls are harmless. A
     * failed kill switch disable leaves killSwitchApplied true for callers to check.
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
            runCatching { killSwitchManager.disable().getOrThrow() }
                .onSuccess {
                    killSwitchApplied = false
                    logger.info(TAG, "Kill Switch disabled")
                }
                .onFailure { error ->
                    logger.warn(TAG, "Failed to disable Kill Switch: ${error.message}")
                }
        }

        if (proxyApplied) {
            runCatching { proxyController.restore() }
                .onSuccess {
                    logger.info(TAG, "Windows system proxy restored")
                }
                .onFailure { error ->
                    logger.warn(TAG, "Failed to restore Windows system proxy: ${error.message}")
                }
            // The proxy flag is cleared even when restoring failed, so the restore is not retried
            // on the next teardown.
            proxyApplied = false
        }

        engineProcess?.let { process ->
            try {
                process.destroy()
                // destroy asks the process to exit. After five seconds without an exit it is
                // killed forcibly, and any exception also falls back to a forcible kill.
                if (!process.waitFor(5, TimeUnit.SECONDS)) {
                    process.destroyForcibly()
                }
            } catch (_: Exception) {
                runCatching { process.destroyForcibly() }
            }
        }
        engineProcess = null
        // Both runtime configs are deleted, whichever engine ran.
        runCatching { Files.deleteIfExists(xrayConfigPath) }
        runCatching { Files.deleteIfExists(singboxConfigPath) }
        activeConfigPath = null
        activeLogPath = null
        processOutputLogPath = null
        connectedAtMs = 0L
        resetTrafficState()
    }

    /**
     * Restarting cancels any previous monitor. The first loop retries once a second until a
     * baseline sample exists, and the second publishes a snapshot every second. Both loops stop
     * once the status leaves the connected states.
     */
    private fun startTrafficMonitor() {
        trafficMonitorJob?.cancel()
        trafficMonitorJob = serviceScope.launch {
            var initialSample: TrafficSample? = null
            while (isActive && _status.value.isConnectedState() && initialSample == null) {
                initialSample = trafficSampler.sample()
                if (initialSample == null) {
                    delay(1_000)
                }
            }

            val sampleStart = initialSample ?: return@launch
            synchronized(trafficLock) {
                trafficPrevious = sampleStart
            }

            while (isActive && _status.value.isConnectedState()) {
                delay(1_000)

                val sample = trafficSampler.sample() ?: continue
                synchronized(trafficLock) {
                    // trafficPrevious can be null here after resetTrafficState, in which case the
                    // delta is taken from this monitor's first sample.
                    val previous = trafficPrevious ?: sampleStart
                    publishTrafficSnapshot(previous, sample)
                }
            }
        }
    }

    /**
     * Callers hold trafficLock. For example, previous rx 10_000 at 0 ms and current rx 15_000 at
     * 2_000 ms give an rxDelta of 5_000, and 5_000 × 1_000 / 2_000 = 2_500 bytes per second. Equal
     * timestamps are coerced to a 1 ms interval to avoid dividing by zero.
     */
    private fun publishTrafficSnapshot(previous: TrafficSample, current: TrafficSample) {
        val deltaMs = (current.timestampMs - previous.timestampMs).coerceAtLeast(1L)
        val rxDelta = positiveTrafficDelta(previous.rxBytes, current.rxBytes)
        val txDelta = positiveTrafficDelta(previous.txBytes, current.txBytes)
        val rxPerSecond = ((rxDelta.toDouble() * 1_000.0) / deltaMs.toDouble()).roundToLong()
        val txPerSecond = ((txDelta.toDouble() * 1_000.0) / deltaMs.toDouble()).roundToLong()
        val nextRxTotal = trafficSessionRxTotal + rxDelta
        val nextTxTotal = trafficSessionTxTotal + txDelta

        val snapshot = VpnTraffic(
            rxBytes = current.rxBytes,
            txBytes = current.txBytes,
            rxBytesPerSec = rxPerSecond,
            txBytesPerSec = txPerSecond,
            rxTotalBytes = nextRxTotal,
            txTotalBytes = nextTxTotal,
        )
        // The totals accumulate only positive deltas, so they count bytes seen in this session
        // rather than the counters' absolute values.
        trafficPrevious = current
        trafficSessionRxTotal = nextRxTotal
        trafficSessionTxTotal = nextTxTotal
        _traffic.value = snapshot
        VpnRuntimeState.setTraffic(snapshot)
    }

    /**
     * Clears the baseline and totals under the lock, then publishes an empty snapshot to both the
     * flow and VpnRuntimeState.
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
     * A counter that went backwards, for example 900 followed by 100, counts as 0 instead of a
     * negative amount.
     */
    private fun positiveTrafficDelta(previousValue: Long, currentValue: Long): Long {
        return (currentValue - previousValue).coerceAtLeast(0L)
    }

    private fun startStdoutLogger() {
        // Without a process or a process log path, the logger is not started.
        val process = engineProcess ?: return
        val sessionLogPath = processOutputLogPath ?: return
        stdoutJob = serviceScope.launch {
            logStdout(sessionLogPath, process)
        }
    }

    private fun startProcessWatchdog() {
        // The previous watchdog is cancelled first, so two never watch the engine at once.
        processWatchJob?.cancel()
        val process = engineProcess ?: return
        // The watchdog runs as a child coroutine of serviceScope and is cancelled through
        // processWatchJob.
        processWatchJob = serviceScope.launch {
            VpnServiceProcessWatchdog.run(this, process, this@VpnService)
        }
    }

    /**
     * Returns true when no kill switch was active or the disable succeeded. A false result keeps
     * killSwitchApplied set, so the next connect is refused by its check.
     */
    internal fun disableKillSwitchAfterUnexpectedEngineExit(): Boolean {
        if (!killSwitchApplied) return true
        return runCatching { killSwitchManager.disable().getOrThrow() }
            .fold(
                onSuccess = {
                    killSwitchApplied = false
                    logger.info("VpnService", "Kill Switch disabled after unexpected engine stop")
                    true
                },
                onFailure = { error ->
                    logger.error("VpnService", "Failed to disable Kill Switch after unexpected engine stop", error)
                    false
                },
            )
    }

    private fun resolveXrayPath(): Path? {
        bundledBinaryPath("xray.exe")?.let { return it }
        val fallback = appDataXrayPath
        return if (Files.exists(fallback)) fallback else null
    }

    /**
     * A bundled binary takes precedence and appDir is the fallback; null means neither exists.
     */
    private fun resolveSingboxPath(): Path? {
        bundledBinaryPath("sing-box.exe")?.let { return it }
        val fallback = appDataSingboxPath
        return if (Files.exists(fallback)) fallback else null
    }

    // Candidate locations are checked in order; the first existing regular file wins.
    private fun bundledBinaryPath(name: String): Path? {
        return try {
            // Candidates come in this order: the compose resources directory, then locations
            // relative to the running executable, then an installer folder relative to the working
            // directory or its parent.
            val cwd = Paths.get(System.getProperty("user.dir")).toAbsolutePath()
            val resourcesDir = System.getProperty("compose.application.resources.dir")
                ?.takeIf { it.isNotBlank() }
                ?.let { Paths.get(it) }
            // The executable path comes from the current process command, which may be absent; in
            // that case its candidates are dropped.
            val executableDir = ProcessHandle.current().info().command().orElse(null)
                ?.let { Paths.get(it).parent }
            val candidates = listOfNotNull(
                resourcesDir?.resolve("agent")?.resolve(name),
                resourcesDir?.resolve(name),
                executableDir?.resolve("app")?.resolve("resources")?.resolve("agent")?.resolve(name),
                executableDir?.resolve("agent")?.resolve(name),
                executableDir?.resolve(name),
                cwd.resolve("installer").resolve("bundled").resolve(name),
                cwd.parent?.resolve("installer")?.resolve("bundled")?.resolve(name),
            )
            candidates.firstOrNull { candidate -> Files.isRegularFile(candidate) }
        } catch (e: Exception) {
            null
        }
    }

    private fun findFreePort(): Int = ServerSocket(0).use { it.localPort }

    private fun waitForLocalPort(port: Int, timeoutMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            try {
                Socket("127.0.0.1", port).use { return true }
            } catch (_: Exception) {
                Thread.sleep(120)
            }
        }
        return false
    }

    /**
     * Polls every 120 ms and returns false as soon as the process exits. With 900 ms that is about
     * eight checks, and the final isAlive covers an exit at the end of the window.
     */
    private fun waitForProcessStability(timeoutMs: Long): Boolean {
        val process = engineProcess ?: return false
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (!process.isAlive) return false
            Thread.sleep(120)
        }
        return process.isAlive
    }

    /**
     * Returns true after the required number of consecutive passing probes, or at once when the
     * engine log shows fresh outbound traffic. Returns false when the engine dies or the deadline
     * passes. A thrown probe counts as a failure and resets the streak.
     */
    private fun waitForDirectConnectivity(timeoutMs: Long, requiredConsecutiveSuccesses: Int = 1): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        var consecutiveSuccesses = 0
        while (System.currentTimeMillis() < deadline) {
            if (engineProcess?.isAlive != true) return false
            val directOk = runCatching { connectivityVerifier.verifyDirect() }.getOrDefault(false)
            if (directOk) {
                if (++consecutiveSuccesses >= requiredConsecutiveSuccesses) return true
                // Passing probes are 500 ms apart, and a miss waits 350 ms before the next probe.
                Thread.sleep(500)
                continue
            }
            if (hasRecentSuccessfulTunnelActivity(activeLogPath)) {
                logger.info(
                    "VpnService",
                    "Direct connectivity probes missed their targets, but sing-box reported recent outbound tunnel traffic",
                )
                return true
            }
            consecutiveSuccesses = 0
            Thread.sleep(350)
        }
        return false
    }

    private fun waitForProxyConnectivity(proxyPort: Int, timeoutMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (engineProcess?.isAlive != true) return false
            if (connectivityVerifier.verifyViaProxy(proxyPort)) return true
            Thread.sleep(350)
        }
        return false
    }

    /**
     * Builds the user-facing failure text from the engine log tail, falling back to the process
     * output log when that is a different file. The details path names whichever log had content;
     * for example, an empty engine log with a non-empty process log points to the process log.
     * When both are empty, null is passed to the humanizer.
     */
    internal fun composeEngineFailureMessage(prefix: String, logPath: Path): String {
        val engineLogTail = readRecentLogTail(logPath)
        val processLogPath = processOutputLogPath
        val processLogTail = processLogPath
            ?.takeIf { path -> path != logPath }
            ?.let(::readRecentLogTail)

        val detailsPath = when {
            !engineLogTail.isNullOrBlank() -> logPath
            !processLogTail.isNullOrBlank() -> processLogPath ?: logPath
            else -> logPath
        }
        return EngineErrorMapper.humanize(engineLogTail ?: processLogTail) +
            ". $prefix. Детали: $detailsPath"
    }


    /**
     * Starts from a reachable outbound when the selected one cannot be reached. Fewer than two
     * candidates leave the config untouched. The probes are wrapped in a 2.5 s timeout whose
     * expiry yields an empty reachable set. A null choice from the selector, or the already
     * selected tag, keeps the original text.
     */
    private suspend fun preferReachableStartupOutbound(runtimeConfig: String): String {
        val candidates = SingboxConfigBuilder.extractOutboundCandidates(runtimeConfig)
        if (candidates.size < 2) {
            return runtimeConfig
        }
        val selectedTag = SingboxConfigBuilder.extractSelectedOutboundTag(runtimeConfig)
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
        if (preferredTag == selectedTag) {
            return runtimeConfig
        }
        logger.warn("VpnService", "Selected outbound is not reachable; starting with reachable outbound $preferredTag")
        return SingboxConfigBuilder.applyStartupPreferredOutbound(runtimeConfig, preferredTag)
    }

    internal fun isOutboundReachable(candidate: SingboxConfigBuilder.OutboundCandidate): Boolean {
        // A single server-and-port target is probed with a 1_500 ms limit.
        return outboundReachabilityVerifier.verifyAny(
            listOf(FirewallTarget(candidate.server, candidate.port)),
            1_500
        )
    }

    private fun configRequiresTun(remoteConfig: String): Boolean {
        // Case-insensitive match on a "type" key with the value "tun", allowing any whitespace
        // around the colon, anywhere in the raw text.
        return Regex("\"type\"\\s*:\\s*\"tun\"", RegexOption.IGNORE_CASE)
            .containsMatchIn(remoteConfig)
    }

    /**
     * Each log is truncated to empty, creating its directory if needed. Failures only log a
     * warning, so a file that cannot be reset does not stop the connect.
     */
    private fun prepareRuntimeLogFiles(vararg logPaths: Path) {
        logPaths.forEach { logPath ->
            runCatching {
                logPath.parent?.let { Files.createDirectories(it) }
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
                    // A blank tail becomes null.
                    tail.joinToString("\n").takeIf { it.isNotBlank() }
                }
        }.getOrNull()
    }

    /**
     * Both checks must pass: the file was modified within 20 s, and its last 24 lines show a
     * successful outbound according to TunnelHealthSignals. A log last written 25 s ago returns
     * false whatever it contains, and errors while reading it also return false.
     */
    internal fun hasRecentSuccessfulTunnelActivity(logPath: Path?): Boolean {
        if (logPath == null) return false
        return runCatching {
            if (!Files.exists(logPath)) return@runCatching false
            val updatedAgeMs = System.currentTimeMillis() - Files.getLastModifiedTime(logPath).toMillis()
            updatedAgeMs <= TUNNEL_ACTIVITY_FRESHNESS_MS &&
                TunnelHealthSignals.hasSuccessfulOutbound(
                    readRecentLogTail(logPath, TUNNEL_ACTIVITY_LOG_MAX_LINES)
                )
        }.getOrDefault(false)
    }

    /**
     * An id matches only while no disconnect has requested cancellation; once disconnect takes a
     * new id, the old value never matches again.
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
        proxyApplied = false
    }

    /**
     * Skipped while a stop is requested or in progress. After RECONNECT_MAX_ATTEMPTS scheduled
     * attempts the status becomes Error. Otherwise the next attempt is delayed and run on
     * serviceScope, and a failed connect schedules the following one. For example, the third
     * attempt waits 1_500 × 3 = 4_500 ms.
     */
    internal fun scheduleReconnect(reason: DesktopDisconnectReason) {
        if (cancelRequested || _status.value == VpnStatus.Disconnecting) {
            return
        }
        // A previously scheduled attempt is replaced, not doubled.
        reconnectJob?.cancel()
        if (reconnectAttempts >= RECONNECT_MAX_ATTEMPTS) {
            logger.warn("VpnService", "Reconnect attempts exhausted after ${reason.name}")
            setStatus(VpnStatus.Error)
            return
        }
        reconnectAttempts += 1
        // Linear backoff, capped at 12 seconds.
        val delayMs = (RECONNECT_BASE_DELAY_MS * reconnectAttempts).coerceAtMost(RECONNECT_MAX_DELAY_MS)
        lastError = "Соединение прервалось. Acme Shield пробует восстановить его автоматически."
        setStatus(VpnStatus.Connecting)
        logger.warn("VpnService", "Scheduling reconnect attempt $reconnectAttempts/$RECONNECT_MAX_ATTEMPTS in ${delayMs}ms after ${reason.name}")
        reconnectJob = serviceScope.launch {
            delay(delayMs)
            // Rechecked after the delay, because a disconnect may have happened while waiting.
            if (cancelRequested || _status.value == VpnStatus.Disconnected) {
                return@launch
            }
            connect().onFailure {
                scheduleReconnect(reason)
            }
        }
    }

    /**
     * A no-op without a gateway controller. agentOwnsCleanup defaults to the current ownership
     * flag, while finishDisconnect passes its computed value instead. Callback errors are logged
     * and swallowed, so the calling teardown continues.
     */
    internal fun notifyGatewayTunnelUnavailable(reason: String, agentOwnsCleanup: Boolean = agentOwnedTunnel) {
        val controller = gatewayController ?: return
        logger.info("VpnService", "Home Gateway tunnel unavailable; reason=$reason")
        runCatching {
            controller.onTunnelUnavailable(agentOwnsCleanup)
        }.onFailure {
            logger.warn("VpnService", "Home Gateway unavailable callback failed: ${it.message}")
        }
    }

    /**
     * Cancelling also resets the attempt counter, so the next unexpected drop starts again at the
     * base delay.
     */
    private fun cancelReconnect() {
        reconnectJob?.cancel()
        reconnectJob = null
        reconnectAttempts = 0
    }

    internal fun limitedVerificationMessage(): String {
        // Set as lastError when the startup probes could not confirm traffic while the tunnel
        // stays up.
        return "Подключение активно, но проверка сети временно ограничена. Если сайты не открываются, нажмите «Переподключить»."
    }

    private fun logFeatureSettings(prefix: String, settings: VpnFeatureSettings) {
        // The split tunnel flag alone decides the logged routing mode.
        val mode = if (settings.splitTunnelEnabled) "split_tunnel" else "full_tunnel"
        logger.info(
            "VpnService",
            "$prefix; routingMode=$mode; killSwitch=${settings.killSwitchEnabled}; splitTunnel=${settings.splitTunnelEnabled}; directApps=${settings.directProcessPaths.size}"
        )
    }

    private fun validateFeatureSettingsForReconnect(settings: VpnFeatureSettings): Result<Unit> {
        // Mirrors the kill switch rule in connectWithSingbox: without an agent client, a kill
        // switch needs an elevated process. With an agent client this check is skipped.
        if (settings.killSwitchEnabled && agentClient == null && !privilegeChecker.isElevated()) {
            return Result.failure(
                Exception("Для Kill Switch нужны права администратора Windows. Запустите Acme Shield от имени администратора.")
            )
        }
        return Result.success(Unit)
    }
}
