package ru.zalsarel.dragonvpn.core.vpn

import androidx.compose.runtime.internal.StabilityInferred
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import ru.zalsarel.dragonvpn.core.logging.AppLogger
import ru.zalsarel.dragonvpn.core.logging.SafeAppLogger

@StabilityInferred(parameters = 0)
class VpnService(
    private val configProvider: VpnConfigProvider,
    private val proxyController: ProxyController = SystemProxyController(),
    private val processStarter: ProcessStarter = DefaultProcessStarter,
    private val connectivityVerifier: ConnectivityVerifier = PowerShellConnectivityVerifier,
    private val trafficSampler: TrafficSampler = WindowsTrafficSampler,
    private val privilegeChecker: PrivilegeChecker = WindowsPrivilegeChecker,
    private val killSwitchManager: KillSwitchManager = WindowsFirewallKillSwitchManager(),
    private val outboundReachabilityVerifier: OutboundReachabilityVerifier = DefaultOutboundReachabilityVerifier,
    private val logger: AppLogger = SafeAppLogger,
    appDirOverride: Path? = null,
    private val manageLegacyProxyRecovery: Boolean = true,
    private val agentClient: AgentTunnelClient? = null,
    private val gatewayController: GatewayController? = null
)  {
    companion object {
        private const val TAG = "VpnService"
        private const val SINGBOX_PROCESS_STABILITY_TIMEOUT_MS = 900L
        private const val SINGBOX_STARTUP_CONNECTIVITY_TIMEOUT_MS = 12_000L
        private const val SINGBOX_STARTUP_REQUIRED_SUCCESSES = 1
        private const val XRAY_STARTUP_PROXY_CONNECTIVITY_TIMEOUT_MS = 6_000L
        private const val TUNNEL_HEALTH_WARMUP_WINDOW_MS = 30_000L
        private const val TUNNEL_HEALTH_WARMUP_INTERVAL_MS = 5_000L
        private const val TUNNEL_HEALTH_STEADY_INTERVAL_MS = 15_000L
        private const val TUNNEL_ACTIVITY_LOG_MAX_LINES = 24
        private const val TUNNEL_ACTIVITY_FRESHNESS_MS = 20_000L

        private const val RECONNECT_MAX_ATTEMPTS = 5
        private const val RECONNECT_BASE_DELAY_MS = 1_500L
        private const val RECONNECT_MAX_DELAY_MS = 12_000L
        private const val AGENT_STATUS_INTERVAL_MS = 3_000L
        private const val AGENT_LOG_PATH = "C:/ProgramData/DraconVPN/Agent/sing-box.log"
    }

    private val _status = MutableStateFlow<VpnStatus>(VpnStatus.Disconnected)
    val status: StateFlow<VpnStatus> = _status.asStateFlow()

    private val _traffic = MutableStateFlow<VpnTraffic>(VpnTraffic())
    val traffic: StateFlow<VpnTraffic> = _traffic.asStateFlow()

    private val _featureSettings = MutableStateFlow(VpnFeatureSettings())
    val featureSettings: StateFlow<VpnFeatureSettings> = _featureSettings.asStateFlow()

    private var engineProcess: Process? = null
    private var stdoutJob: Job? = null
    private var processWatchJob: Job? = null
    private var trafficMonitorJob: Job? = null
    private var reconnectJob: Job? = null
    private var agentStatusJob: Job? = null
    var lastError: String? = null
        private set
    private var socksPort: Int = 0
    private var httpPort: Int = 0
    private var activeConfigPath: Path? = null
    private var activeLogPath: Path? = null
    private var processOutputLogPath: Path? = null
    private val trafficLock = Any()
    private val connectAttemptSeq = AtomicLong(0)
    private val connectInFlight = AtomicBoolean(false)
    private val disconnectInFlight = AtomicBoolean(false)
    private val agentTunnelCommand = Mutex()
    /**
     * Volatile because these fields are read from the shutdown hook and coroutine threads without
     * a lock.
     */
    @Volatile private var activeAttemptId: Long = 0L
    @Volatile private var cancelRequested: Boolean = false
    @Volatile private var proxyApplied: Boolean = false
    @Volatile private var killSwitchApplied: Boolean = false
    @Volatile private var connectedAtMs: Long = 0L
    @Volatile private var trafficPrevious: TrafficSample? = null
    @Volatile private var trafficSessionRxTotal: Long = 0L
    @Volatile private var trafficSessionTxTotal: Long = 0L
    @Volatile private var reconnectAttempts: Int = 0
    @Volatile private var agentOwnedTunnel: Boolean = false
    /**
     * SupervisorJob keeps one failing child job from cancelling the others; IO suits the blocking
     * process and file work.
     */
    private val serviceScope = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO
    )
    /**
     * Without an override this resolves to <user.home>/AppData/Local/DraconVPN.
     */
    private val appDir: Path = appDirOverride ?: Paths.get(
        System.getProperty("user.home"),
        "AppData", "Local", "DraconVPN"
    )

    private val featureSettingsStorage = VpnFeatureSettingsStorage(appDir.toFile())
    // Best-effort cleanup when the JVM exits.
    private val shutdownHook = Thread {
        // When the agent owns the tunnel, local teardown is skipped and the tunnel is stopped
        // through the agent client instead.
        if (!agentOwnedTunnel) {
            runCatching { disconnectInternal() }
        }
        // System proxy recovery only applies to the compatibility runtime.
        if (manageLegacyProxyRecovery) {
            runCatching { SystemProxyController.restoreDeadLoopbackProxyIfNeeded() }
        }
        if (agentClient != null) {
            // The stop request runs on the service scope rather than blocking this hook thread.
            serviceScope.launch {
                runCatching { agentClient.stopTunnel() }
            }
        }
    }
    private val xrayConfigPath: Path
        get() = appDir.resolve("xray-client.json")
    private val singboxConfigPath: Path
        get() = appDir.resolve("sing-box-client.json")
    private val xrayLogPath: Path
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
        // Settings load before anything is logged, so the first log line reflects the stored
        // values.
        _featureSettings.value = featureSettingsStorage.load()
        logger.info(TAG, "VPN service initialized; appDir=$appDir")
        logFeatureSettings("Loaded VPN feature settings", _featureSettings.value)
        // addShutdownHook throws if JVM shutdown has already begun; that case is ignored.
        runCatching { Runtime.getRuntime().addShutdownHook(shutdownHook) }
        cleanupStaleCompatibilityKillSwitch()
        if (manageLegacyProxyRecovery) {
            runCatching { SystemProxyController.restoreDeadLoopbackProxyIfNeeded() }
        }
    }

    /**
     * This runs only in compatibility mode with the Windows firewall manager, removing rules a
     * previous run may have left if it exited while they were active.
     */
    private fun cleanupStaleCompatibilityKillSwitch() {
        if (agentClient != null) return
        if (killSwitchManager !is WindowsFirewallKillSwitchManager) return
        // getOrThrow turns a failed Result into an exception, so both outcomes reach the logging
        // handlers below.
        runCatching { killSwitchManager.disable().getOrThrow() }
            .onSuccess {
                logger.info(TAG, "Cleaned stale compatibility Kill Switch rules at startup")
            }
            .onFailure {
                logger.warn(TAG, "Failed to clean stale compatibility Kill Switch rules: ${it.message}")
            }
    }

    /**
     * Returns 0 until connectedAtMs is first set.
     */
    fun connectedSinceMs(): Long = connectedAtMs

    fun refreshTrafficSnapshot() {
        // Sampling is skipped unless connected, and a null sample from the sampler leaves the
        // baseline and published traffic unchanged.
        if (!isConnectedState(_status.value)) return
        val current = trafficSampler.sample() ?: return
        // Holding the lock keeps the read of the previous sample and the publish as one step, so
        // two concurrent refreshes cannot both compute against the same baseline.
        synchronized(trafficLock) {
            val previous = trafficPrevious
            // The first sample after connecting only seeds the baseline; a delta needs two
            // samples, so nothing is published until the next call.
            if (previous == null) {
                trafficPrevious = current
                return
            }
            publishTrafficSnapshot(previous, current)
        }
    }

    fun reloadFeatureSettings(): VpnFeatureSettings {
        val loaded = featureSettingsStorage.load()
        // Collectors of featureSettings receive the reloaded value immediately.
        _featureSettings.value = loaded
        logFeatureSettings("Reloaded VPN feature settings", loaded)
        return loaded
    }

}
