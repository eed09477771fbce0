/*
 * Runs a desktop VPN session by starting an external engine process: first sing-box from a config
 * fetched through the config provider, and if that fails, Xray with a local proxy that is then set
 * as the Windows system proxy. connect() drives each attempt. Each engine path writes a runtime
 * config into the app directory, launches the binary, waits on process and connectivity checks,
 * then calls markConnected, which starts the traffic monitor and process watchdog coroutines.
 * Blocking steps are guarded by an attempt id, so disconnect() can invalidate an attempt in
 * flight; the attempt then throws ConnectCancelledException. disconnectInternal is the main
 * teardown step, shared by connect failures, disconnect, the watchdog, shutdown and a JVM shutdown
 * hook.
 */
package ru.zalsarel.dragonvpn.core.vpn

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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.roundToLong
import ru.zalsarel.dragonvpn.core.logging.AppLogger
import ru.zalsarel.dragonvpn.core.logging.SafeAppLogger

/**
 * Every collaborator has a default implementation, so callers can substitute the process starter,
 * verifiers, sampler, privilege checker and controllers. appDirOverride replaces the per-user
 * directory that holds configs, logs and fallback binaries. manageLegacyProxyRecovery turns on the
 * extra SystemProxyController recovery call in init, shutdown() and the shutdown hook.
 */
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
) {

    companion object {
        private const val TAG = "VpnService"

        /**
         * Startup timing: sing-box must stay alive for 900 ms and then pass a direct connectivity
         * check within 12 s. Xray gets 6 s for its check through the local proxy.
         */
        private const val SINGBOX_PROCESS_STABILITY_TIMEOUT_MS = 900L
        private const val SINGBOX_STARTUP_CONNECTIVITY_TIMEOUT_MS = 12_000L
        private const val SINGBOX_STARTUP_REQUIRED_SUCCESSES = 1
        private const val XRAY_STARTUP_PROXY_CONNECTIVITY_TIMEOUT_MS = 6_000L
        /**
         * The watchdog polls every 5 s during the first 30 s after connecting, then every 15 s.
         */
        private const val TUNNEL_HEALTH_WARMUP_WINDOW_MS = 30_000L
        private const val TUNNEL_HEALTH_WARMUP_INTERVAL_MS = 5_000L
        private const val TUNNEL_HEALTH_STEADY_INTERVAL_MS = 15_000L
        /**
         * Tunnel activity is judged from at most the last 24 log lines, and only when the log file
         * was modified within the last 20 s.
         */
        private const val TUNNEL_ACTIVITY_LOG_MAX_LINES = 24
        private const val TUNNEL_ACTIVITY_FRESHNESS_MS = 20_000L
    }

    /**
     * Thrown by ensureAttemptActive and markConnected when the attempt has been superseded or
     * cancelled. connect() catches it, tears down and reports a cancellation instead of an engine
     * error.
     */
    private class ConnectCancelledException : RuntimeException()

    /**
     * Only setStatus writes this after construction, so every change is also mirrored into
     * VpnRuntimeState.
     */
    private val _status = MutableStateFlow<VpnStatus>(VpnStatus.Disconnected)
    val status: StateFlow<VpnStatus> = _status.asStateFlow()

    /**
     * Written only by publishTrafficSnapshot and resetTrafficState, and both also push the value
     * to VpnRuntimeState.
     */
    private val _traffic = MutableStateFlow(VpnTraffic())
    val traffic: StateFlow<VpnTraffic> = _traffic.asStateFlow()

    private val _featureSettings = MutableStateFlow(VpnFeatureSettings())
    val featureSettings: StateFlow<VpnFeatureSettings> = _featureSettings.asStateFlow()

    /**
     * The single running engine, either sing-box or Xray. Its liveness tells connect() and
     * disconnect() whether a session is up, and the watchdog compares against it by identity to
     * notice a replaced process.
     */
    private var engineProcess: Process? = null
    private var stdoutJob: Job? = null
    private var processWatchJob: Job? = null
    private var trafficMonitorJob: Job? = null
    /**
     * Cleared when an attempt starts and on disconnect. It is set by failed connects, rejected
     * settings and the watchdog when the engine dies.
     */
    var lastError: String? = null
        private set
    /**
     * Chosen by findFreePort for the Xray path only. httpPort also becomes the port the Windows
     * system proxy points at.
     */
    private var socksPort: Int = 0
    private var httpPort: Int = 0
    /**
     * These point at the files of the engine in use. activeConfigPath doubles as the mode flag the
     * watchdog compares with singboxConfigPath, and processOutputLogPath receives the copied
     * stdout. All three are nulled by disconnectInternal.
     */
    private var activeConfigPath: Path? = null
    private var activeLogPath: Path? = null
    private var processOutputLogPath: Path? = null
    /**
     * connectAttemptSeq hands out increasing ids, and activeAttemptId holds the one attempt
     * allowed to continue. disconnect() stores a fresh id that no attempt owns. Example: connect
     * takes id 3; disconnect bumps the value to 4; attempt 3 then fails its next check because 4
     * != 3 and throws ConnectCancelledException.
     */
    private val connectAttemptSeq = AtomicLong(0L)
    @Volatile private var activeAttemptId: Long = 0L
    @Volatile private var cancelRequested = false
    /**
     * These flags tell disconnectInternal which system changes to undo. Each is set only after the
     * change succeeded and reset once the undo has been tried.
     */
    @Volatile private var proxyApplied = false
    @Volatile private var killSwitchApplied = false
    /**
     * Wall-clock time of markConnected, or 0 when not connected. The watchdog uses it to choose
     * between its warm-up and steady intervals.
     */
    @Volatile private var connectedAtMs: Long = 0

    /**
     * trafficLock guards the baseline sample and the session totals. Both the public
     * refreshTrafficSnapshot and the monitor coroutine update them, and they may run on different
     * threads.
     */
    private val trafficLock = Any()
    @Volatile private var trafficPrevious: TrafficSample? = null
    @Volatile private var trafficSessionRxTotal: Long = 0L
    @Volatile private var trafficSessionTxTotal: Long = 0L

    /**
     * Defaults to a folder under the user's AppData\Local. Every config, log and fallback binary
     * path below resolves inside it.
     */
    private val appDir: Path = appDirOverride
        ?: Paths.get(System.getProperty("user.home"), "AppData", "Local", "DraconVPN")
    /**
     * These are computed on each access, so they always follow appDir. Both config files are
     * deleted on every teardown, whichever engine ran.
     */
    private val xrayConfigPath: Path get() = appDir.resolve("xray-client.json")
    private val singboxConfigPath: Path get() = appDir.resolve("sing-box-client.json")
    private val xrayLogPath: Path get() = appDir.resolve("xray.log")
    private val singboxLogPath: Path get() = appDir.resolve("sing-box.log")
    private val xrayProcessLogPath: Path get() = appDir.resolve("xray-process.log")
    private val singboxProcessLogPath: Path get() = appDir.resolve("sing-box-process.log")
    private val appDataXrayPath: Path get() = appDir.resolve("xray.exe")
    private val appDataSingboxPath: Path get() = appDir.resolve("sing-box.exe")
    private val featureSettingsStorage = VpnFeatureSettingsStorage(appDir.toFile())
    /**
     * Runs on JVM exit if shutdown() did not remove it. It stops the engine, undoes the kill
     * switch and proxy, and then runs the optional proxy recovery. The teardown error is caught so
     * that the recovery step still runs.
     */
    private val shutdownHook = Thread {
        runCatching { disconnectInternal() }
        if (manageLegacyProxyRecovery) {
            runCatching { SystemProxyController.restoreDeadLoopbackProxyIfNeeded() }
        }
    }

    /**
     * Persisted settings are loaded before anything reads featureSettings. The exit hook is then
     * registered, and the optional SystemProxyController recovery step runs once.
     */
    init {
        _featureSettings.value = featureSettingsStorage.load()
        logger.info(TAG, "VPN service initialized; appDir=$appDir")
        logFeatureSettings("Loaded VPN feature settings", _featureSettings.value)
        // addShutdownHook throws if the JVM is already shutting down or the hook is already
        // registered; that failure is ignored.
        runCatching { Runtime.getRuntime().addShutdownHook(shutdownHook) }
        if (manageLegacyProxyRecovery) {
            runCatching { SystemProxyController.restoreDeadLoopbackProxyIfNeeded() }
        }
    }

    /**
     * Returns 0 whenever no session is connected, because disconnectInternal resets the timestamp.
     */
    fun connectedSinceMs(): Long = connectedAtMs

    /**
     * On-demand sample. It does nothing unless the status is Connected and the sampler returns a
     * value. With no baseline, the sample only seeds it. Otherwise rates are published relative to
     * the stored baseline, under the same lock the monitor coroutine uses, so the two share one
     * baseline.
     */
    fun refreshTrafficSnapshot() {
        if (_status.value != VpnStatus.Connected) return
        val sample = trafficSampler.sample() ?: return
        synchronized(trafficLock) {
            val previous = trafficPrevious
            if (previous == null) {
                trafficPrevious = sample
            } else {
                publishTrafficSnapshot(previous = previous, current = sample)
            }
        }
    }

    /**
     * Reads storage and publishes the result. connectWithSingbox calls this, so each attempt runs
     * with the latest saved settings.
     */
    fun reloadFeatureSettings(): VpnFeatureSettings {
        val settings = featureSettingsStorage.load()
        _featureSettings.value = settings
        logFeatureSettings("Reloaded VPN feature settings", settings)
        return settings
    }

    /**
     * Returns success(false) when not connected, after only reloading settings. Returns
     * success(true) after a successful reconnect, and failure if validation or the reconnect
     * fails. Validation runs before disconnect, so rejected settings leave the current tunnel
     * running.
     */
    suspend fun applyUpdatedFeatureSettings(): Result<Boolean> = withContext(Dispatchers.IO) {
        if (_status.value != VpnStatus.Connected) {
            reloadFeatureSettings()
            return@withContext Result.success(false)
        }

        // Loaded only for validation and not published here. The reconnect below reloads and
        // publishes them inside connectWithSingbox.
        val updated = featureSettingsStorage.load()
        val validation = validateFeatureSettingsForReconnect(updated)
        if (validation.isFailure) {
            val message = validation.exceptionOrNull()?.message
                ?: "Не удалось применить новые настройки VPN."
            lastError = message
            logger.warn(TAG, "Updated VPN feature settings rejected before reconnect: $message")
            return@withContext Result.failure(Exception(message))
        }

        logger.info(TAG, "Applying updated VPN feature settings via reconnect")
        // A full disconnect then connect, so the new settings take effect only through a fresh
        // engine start. If connect fails, the VPN stays down.
        disconnect()
        return@withContext connect().map { true }
    }

    /**
     * Synchronous teardown for app exit. The hook is removed first so the same teardown does not
     * run again when the JVM exits. Unlike in the hook, an exception from the recovery call
     * propagates to the caller.
     */
    fun shutdown() {
        runCatching { Runtime.getRuntime().removeShutdownHook(shutdownHook) }
        disconnectInternal()
        setStatus(VpnStatus.Disconnected)
        resetTrafficState()
        if (manageLegacyProxyRecovery) {
            SystemProxyController.restoreDeadLoopbackProxyIfNeeded()
        }
    }

    /**
     * Runs on the IO dispatcher because engine startup blocks on Thread.sleep polling loops and
     * process waits. The result is success when a tunnel is up or already up; otherwise it is a
     * failure carrying a user-facing message.
     */
    suspend fun connect(): Result<Unit> = withContext(Dispatchers.IO) {
        logger.info(TAG, "VPN connect requested")

        // Prevents two attempts from overlapping. A second caller gets a failure instead of
        // waiting.
        if (_status.value == VpnStatus.Connecting) {
            logger.warn(TAG, "Connect request ignored because connection is already in progress")
            return@withContext Result.failure(Exception("VPN уже подключается"))
        }

        // A live engine with Connected status counts as already done. A live engine in any other
        // status yields a failure, so a second engine is never started.
        if (engineProcess?.isAlive == true) {
            logger.warn(TAG, "Connect request ignored because engine process is already alive")
            return@withContext if (_status.value == VpnStatus.Connected) {
                Result.success(Unit)
            } else {
                Result.failure(Exception("VPN-движок уже запущен"))
            }
        }

        // Claims a new attempt id. A later disconnect() replaces activeAttemptId, which cancels
        // this attempt at its next ownership check.
        val attemptId = connectAttemptSeq.incrementAndGet()
        activeAttemptId = attemptId
        cancelRequested = false
        setStatus(VpnStatus.Connecting)
        lastError = null

        try {
            Files.createDirectories(appDir)
            // Clears leftovers from a previous session, such as stale config files, the proxy, the
            // kill switch or a process, before either engine starts.
            disconnectInternal()
            ensureAttemptActive(attemptId)

            val singboxResult = connectWithSingbox(attemptId)
            if (singboxResult.isSuccess) {
                return@withContext singboxResult
            }

            val singboxError = singboxResult.exceptionOrNull()
            logger.warn(TAG, "Sing-box connect attempt failed: ${singboxError?.message}")

            // sing-box failed: fall back to Xray with the Windows system proxy
            val xrayResult = connectWithXray(attemptId)
            if (xrayResult.isSuccess) {
                logger.warn(TAG, "Desktop switched to Xray compatibility mode after sing-box failure")
                return@withContext xrayResult
            }

            val xrayError = xrayResult.exceptionOrNull()
            logger.warn(TAG, "Xray compatibility attempt failed: ${xrayError?.message}")

            // The user-facing message is taken from the sing-box error, not the Xray one. The
            // status also looks at the Xray error for a missing binary. Changing the wording of
            // the engine error strings changes which status is reported below.
            val message = singboxError?.message
                ?: "Не удалось запустить VPN-движок"
            // An absent Xray error becomes an empty string, so the contains checks below do not
            // need null handling.
            val xrayMessage = xrayError?.message.orEmpty()
            lastError = message
            // The status changes only if this attempt still owns it. A concurrent disconnect may
            // already have moved it to Disconnected.
            if (_status.value == VpnStatus.Connecting && isAttemptActive(attemptId)) {
                setStatus(
                    when {
                        // Example: sing-box fails with its missing-binary message and xray.exe is
                        // also absent. The Xray message then matches here, and the status becomes
                        // MissingDependency.
                        message.contains("не найден xray.exe", ignoreCase = true) ||
                            xrayMessage.contains("не найден xray.exe", ignoreCase = true) ->
                            VpnStatus.MissingDependency
                        // Only the sing-box message is checked here. Its TUN and Kill Switch
                        // elevation messages both contain "права администратора", and its
                        // SecurityException message contains "запретил запуск".
                        message.contains("запретил запуск", ignoreCase = true) ||
                            message.contains("права администратора", ignoreCase = true) ||
                            message.contains("access is denied", ignoreCase = true) ||
                            message.contains("kill switch", ignoreCase = true) ->
                            VpnStatus.PermissionRequired
                        else -> VpnStatus.Error
                    },
                )
            }
            logger.warn(TAG, "VPN connect failed: $message")
            Result.failure(Exception(message))
        } catch (e: ConnectCancelledException) {
            logger.info(TAG, "VPN connect attempt cancelled")
            disconnectInternal()
            setStatus(VpnStatus.Disconnected)
            Result.failure(Exception("Подключение отменено"))
        } catch (e: Exception) {
            if (lastError == null) {
                lastError = e.message ?: "Unknown VPN error"
            }
            logger.error(TAG, "Unexpected VPN connect error", e)
            if (_status.value == VpnStatus.Connecting && isAttemptActive(attemptId)) {
                setStatus(VpnStatus.Error)
            }
            Result.failure(Exception(lastError))
        } finally {
            // Releases the id when this attempt did not connect, so a stale id cannot match later.
            // If another call already replaced the id, it is left alone. A connected session keeps
            // its id.
            if (isAttemptActive(attemptId) && _status.value != VpnStatus.Connected) {
                activeAttemptId = 0L
            }
        }
    }

    /**
     * Idempotent. When the status is already Disconnected and no engine is alive, it only clears
     * the error and traffic. Otherwise it sets cancelRequested and stores a fresh attempt id,
     * which cancels any attempt in flight, then tears down.
     */
    suspend fun disconnect() = withContext(Dispatchers.IO) {
        if (_status.value == VpnStatus.Disconnected && engineProcess?.isAlive != true) {
            logger.info(TAG, "Disconnect requested while VPN already disconnected")
            lastError = null
            resetTrafficState()
            return@withContext
        }

        logger.info(TAG, "VPN disconnect requested")
        cancelRequested = true
        activeAttemptId = connectAttemptSeq.incrementAndGet()
        setStatus(VpnStatus.Disconnecting)
        disconnectInternal()
        lastError = null
        setStatus(VpnStatus.Disconnected)
        resetTrafficState()
    }

    /**
     * Logs only real transitions, but always republishes to VpnRuntimeState.
     */
    private fun setStatus(newStatus: VpnStatus) {
        if (_status.value != newStatus) {
            logger.info(TAG, "VPN status -> ${newStatus.name}")
        }
        _status.value = newStatus
        VpnRuntimeState.setStatus(newStatus)
    }

    // ─── Connect implementations ──────────────────────────────────────────────

    private suspend fun connectWithSingbox(attemptId: Long): Result<Unit> {
        // Steps in order: fetch config, privilege checks, locate binary, write runtime config,
        // launch, stability wait, connectivity wait, optional kill switch, markConnected. Every
        // failure after launch calls disconnectInternal before returning. Failures before launch
        // return with no process started.
        val remoteConfigResult = configProvider.getSingboxConfig()
        val remoteConfigError = remoteConfigResult.exceptionOrNull()
        if (remoteConfigError != null) {
            val message = remoteConfigError.message?.takeIf { it.isNotBlank() }
                ?: "Не удалось запросить desktop-конфиг sing-box."
            logger.warn(TAG, "Desktop sing-box config request failed: $message")
            return Result.failure(Exception(message))
        }

        val remoteConfig = remoteConfigResult.getOrThrow()
        // A null or blank config stops the sing-box path here, and connect() then tries the Xray
        // path.
        if (remoteConfig.isNullOrBlank()) {
            logger.warn(TAG, "Desktop sing-box config is missing")
            return Result.failure(
                Exception(
                    "Сервер не выдал desktop-конфиг sing-box. " +
                        "Подключение остановлено, небезопасный proxy fallback отключён.",
                ),
            )
        }

        // Fetching the config can take time, so ownership is checked again before anything local
        // is touched.
        ensureAttemptActive(attemptId)

        // Reloaded here so the privilege checks and the generated runtime config both use the
        // current saved settings.
        val featureSettings = reloadFeatureSettings()

        // The TUN check runs on the raw server config, before any local file is written. See
        // configRequiresTun for the match rule.
        if (configRequiresTun(remoteConfig) && !privilegeChecker.isElevated()) {
            logger.warn(TAG, "TUN-based sing-box config requires administrator rights; start blocked")
            return Result.failure(
                Exception(
                    "Для запуска VPN-туннеля нужны права администратора Windows. " +
                        "Запустите Dracon VPN от имени администратора.",
                ),
            )
        }

        if (featureSettings.killSwitchEnabled && !privilegeChecker.isElevated()) {
            logger.warn(TAG, "Kill Switch requires administrator rights; sing-box start blocked")
            return Result.failure(
                Exception(
                    "Для Kill Switch нужны права администратора Windows. " +
                        "Запустите Dracon VPN от имени администратора.",
                ),
            )
        }

        val binary = resolveSingboxPath()
        // A null result means neither a bundled copy nor the app-directory copy was found. The
        // existence check covers a file that vanished after resolution.
        if (binary == null || !Files.exists(binary)) {
            logger.warn(TAG, "sing-box.exe was not found")
            return Result.failure(Exception("sing-box.exe is missing"))
        }

        // Set before the config is built, so failure messages and stdout copying point at the
        // sing-box files. The logs are truncated first, so log tails and freshness checks only see
        // output from this run.
        activeConfigPath = singboxConfigPath
        activeLogPath = singboxLogPath
        processOutputLogPath = singboxProcessLogPath
        prepareRuntimeLogFiles(singboxLogPath, singboxProcessLogPath)

        // Backslashes in the log path become forward slashes before it enters the config. For
        // example, C:\x\sing-box.log becomes C:/x/sing-box.log.
        val localConfig = try {
            SingboxConfigBuilder.buildDesktopRuntimeConfig(
                sourceJson = remoteConfig,
                logOutputPath = singboxLogPath.toString().replace('\\', '/'),
                featureSettings = featureSettings,
            )
        } catch (e: Exception) {
            logger.error(TAG, "Failed to build sing-box runtime config", e)
            return Result.failure(
                Exception("Не удалось подготовить sing-box конфиг: ${e.message}"),
            )
        }

        // Overwrites any previous runtime config. A write failure throws out of this method and
        // ends in connect()'s generic error handler.
        Files.writeString(
            singboxConfigPath,
            localConfig,
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING,
        )
        logger.info(
            TAG,
            "Prepared sing-box runtime config; " +
                "killSwitch=${featureSettings.killSwitchEnabled}; " +
                "directApps=${featureSettings.directProcessPaths.size}",
        )
        ensureAttemptActive(attemptId)

        // SecurityException and IOException from the launch become user messages. The
        // SecurityException wording is what connect() maps to PermissionRequired.
        val process = try {
            processStarter.start(
                command = listOf(binary.toString(), "run", "-c", singboxConfigPath.toString()),
                workingDir = appDir,
            )
        } catch (e: SecurityException) {
            logger.error(TAG, "Windows blocked sing-box.exe startup", e)
            return Result.failure(
                Exception(
                    "Windows запретил запуск sing-box.exe. " +
                        "Проверьте права и антивирус.",
                ),
            )
        } catch (e: IOException) {
            logger.error(TAG, "Failed to start sing-box.exe", e)
            return Result.failure(
                Exception("Не удалось запустить sing-box.exe: ${e.message}"),
            )
        }

        // Stored before the waits, because the stability and connectivity loops and
        // disconnectInternal all read engineProcess.
        engineProcess = process
        logger.info(TAG, "sing-box process started")
        startStdoutLogger()

        // Blocks for about 900 ms. The liveness check below reports an early exit with its own
        // prefix; a non-stable result while the process is still alive gets the second prefix.
        val processStable = waitForProcessStability(SINGBOX_PROCESS_STABILITY_TIMEOUT_MS)
        ensureAttemptActive(attemptId)
        if (engineProcess?.isAlive != true) {
            val error = composeEngineFailureMessage(
                prefix = "Sing-box завершился сразу после запуска",
                logPath = singboxLogPath,
            )
            disconnectInternal()
            return Result.failure(Exception(error))
        }

        if (!processStable) {
            val error = composeEngineFailureMessage(
                prefix = "Sing-box не удержал tunnel после запуска",
                logPath = singboxLogPath,
            )
            disconnectInternal()
            return Result.failure(Exception(error))
        }

        ensureAttemptActive(attemptId)
        // One passing probe is enough at startup; see waitForDirectConnectivity for how a recent
        // log signal also counts.
        val connectivityOk = waitForDirectConnectivity(
            timeoutMs = SINGBOX_STARTUP_CONNECTIVITY_TIMEOUT_MS,
            requiredConsecutiveSuccesses = SINGBOX_STARTUP_REQUIRED_SUCCESSES,
        )
        if (!connectivityOk) {
            logger.warn(TAG, "Tunnel started but direct connectivity check did not pass")
            val error = composeEngineFailureMessage(
                prefix = "Tunnel поднялся, но внешний трафик через VPN не проходит",
                logPath = singboxLogPath,
            )
            disconnectInternal()
            return Result.failure(Exception(error))
        }
        logger.info(TAG, "Direct connectivity check passed")

        // Applied only after the tunnel has passed its checks. The firewall targets come from the
        // generated runtime config, and the session also carries the sing-box binary path.
        if (featureSettings.killSwitchEnabled) {
            val firewallTargets = SingboxConfigBuilder.extractFirewallTargets(localConfig)
            val killSwitchResult = killSwitchManager.enable(
                KillSwitchSession(
                    executablePath = binary,
                    targets = firewallTargets,
                ),
            )
            // On failure the engine is stopped before returning. killSwitchApplied is still false,
            // so teardown does not call disable.
            if (killSwitchResult.isFailure) {
                disconnectInternal()
                val killSwitchMessage = killSwitchResult.exceptionOrNull()?.message
                    ?.takeIf { it.isNotBlank() }
                logger.warn(TAG, "Kill Switch enable failed: ${killSwitchMessage ?: "unknown error"}")
                return Result.failure(
                    Exception(killSwitchMessage ?: "Не удалось включить Kill Switch Windows Firewall."),
                )
            }

            // Set only after enable succeeded, so that disconnectInternal and the shutdown hook
            // know to call disable.
            killSwitchApplied = true
            logger.info(TAG, "Kill Switch enabled")
        }

        ensureAttemptActive(attemptId)
        markConnected(attemptId)
        return Result.success(Unit)
    }

    private suspend fun connectWithXray(attemptId: Long): Result<Unit> {
        // Xray fallback: get a VLESS link, parse it, run xray with a config built for two freshly
        // chosen local ports, confirm that the HTTP port accepts connections and carries traffic,
        // then point the Windows system proxy at it.
        val vlessLink = configProvider.getVlessLink()
        if (vlessLink.isNullOrBlank()) {
            logger.warn(TAG, "VLESS link was not returned by backend")
            return Result.failure(
                Exception("VLESS-конфигурация не получена. Проверьте активную подписку и выбранный сервер."),
            )
        }

        ensureAttemptActive(attemptId)

        val config = try {
            // Any parse error becomes one generic message; the details go only to the log.
            VlessLinkParser.parse(vlessLink)
        } catch (e: Exception) {
            logger.error(TAG, "Failed to parse VLESS link", e)
            return Result.failure(
                Exception("Сервер вернул некорректную VLESS-конфигурацию."),
            )
        }

        val binary = resolveXrayPath()
        if (binary == null || !Files.exists(binary)) {
            logger.warn(TAG, "xray.exe was not found")
            return Result.failure(
                Exception(
                    "Не найден xray.exe. Автозагрузка runtime отключена из соображений " +
                        "безопасности. Используйте только заранее проверенный bundled runtime.",
                ),
            )
        }

        // Each port comes from binding port 0 and closing the socket at once; xray binds the
        // numbers afterwards.
        socksPort = findFreePort()
        httpPort = findFreePort()
        activeConfigPath = xrayConfigPath
        activeLogPath = xrayLogPath
        processOutputLogPath = xrayProcessLogPath
        prepareRuntimeLogFiles(xrayLogPath, xrayProcessLogPath)

        val configJson = XrayConfigBuilder.build(config, socksPort, httpPort)
        Files.writeString(
            xrayConfigPath,
            configJson,
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING,
        )
        ensureAttemptActive(attemptId)

        val process = try {
            processStarter.start(
                command = listOf(binary.toString(), "run", "-config", xrayConfigPath.toString()),
                workingDir = appDir,
            )
        } catch (e: SecurityException) {
            logger.error(TAG, "Windows blocked xray.exe startup", e)
            return Result.failure(
                Exception(
                    "Windows запретил запуск xray.exe. Проверьте права и антивирус.",
                ),
            )
        } catch (e: IOException) {
            logger.error(TAG, "Failed to start xray.exe", e)
            return Result.failure(
                Exception("Не удалось запустить xray.exe: ${e.message}"),
            )
        }

        engineProcess = process
        logger.info(TAG, "xray process started")
        startStdoutLogger()

        // Polls the HTTP port for up to 5 s. The liveness check comes first, so an exited process
        // is reported with its own prefix rather than as a port timeout.
        val ready = waitForLocalPort(httpPort, 5_000L)
        ensureAttemptActive(attemptId)
        if (engineProcess?.isAlive != true) {
            val error = composeEngineFailureMessage(
                prefix = "Xray завершился сразу после запуска",
                logPath = xrayLogPath,
            )
            disconnectInternal()
            return Result.failure(Exception(error))
        }

        if (!ready) {
            val error = composeEngineFailureMessage(
                prefix = "Xray запущен, но локальный proxy не поднялся за 12 секунд",
                logPath = xrayLogPath,
            )
            disconnectInternal()
            return Result.failure(Exception(error))
        }

        ensureAttemptActive(attemptId)
        // An accepting port alone is not enough. The verifier must also reach outside through the
        // proxy within 6 s.
        val connectivityOk = waitForProxyConnectivity(httpPort, XRAY_STARTUP_PROXY_CONNECTIVITY_TIMEOUT_MS)
        if (!connectivityOk) {
            logger.warn(TAG, "Xray local proxy accepted connections but external connectivity did not pass")
            val error = composeEngineFailureMessage(
                prefix = "Xray local proxy became ready, but external traffic still does not pass through it",
                logPath = xrayLogPath,
            )
            disconnectInternal()
            return Result.failure(Exception(error))
        }

        ensureAttemptActive(attemptId)
        // proxyEnabled records whether enable() returned. A cancellation after that point must
        // undo the proxy here, because the rethrown exception goes to connect(), which then runs
        // full teardown.
        var proxyEnabled = false
        try {
            proxyController.enable(httpPort)
            proxyApplied = true
            proxyEnabled = true
            logger.info(TAG, "Windows system proxy enabled on port $httpPort")
            // Checked after enabling, so a disconnect that arrived during enable() still has the
            // proxy restored by the cancel branch below.
            ensureAttemptActive(attemptId)
        } catch (e: ConnectCancelledException) {
            if (proxyEnabled) {
                restoreProxyAfterCancelledConnect()
            }
            throw ConnectCancelledException()
        } catch (e: Exception) {
            // Any non-cancel failure from enable() tears down the engine. If the failure happened
            // before proxyApplied was set, teardown does not try to restore the proxy.
            logger.error(TAG, "Failed to enable Windows system proxy", e)
            disconnectInternal()
            return Result.failure(
                Exception("Не удалось включить системный proxy Windows: ${e.message}"),
            )
        }

        logger.info(TAG, "Xray compatibility mode is active; local proxy is ready")
        logger.info(TAG, "Xray connected via ${config.safeSummary()}")
        markConnected(attemptId)
        return Result.success(Unit)
    }

    /**
     * Runs a final ownership check, resets the counters, publishes Connected, stamps connectedAtMs
     * and starts both coroutines. connectedAtMs is set before the watchdog starts, so its first
     * interval uses the fresh timestamp.
     */
    private fun markConnected(attemptId: Long) {
        if (!isAttemptActive(attemptId)) throw ConnectCancelledException()
        resetTrafficState()
        setStatus(VpnStatus.Connected)
        connectedAtMs = System.currentTimeMillis()
        startTrafficMonitor()
        logger.info(TAG, "VPN marked as connected")
        // Re-stores the id and clears cancelRequested. Because the status is now Connected, the
        // finally block in connect() keeps them.
        activeAttemptId = attemptId
        cancelRequested = false
        startProcessWatchdog()
    }

    // ─── Cleanup ─────────────────────────────────────────────────────────────

    private fun disconnectInternal() {
        // Coroutines stop first, so the watchdog cannot react to the engine being killed. Then the
        // kill switch and proxy are undone, the engine is stopped, and both config files are
        // deleted. Each step catches its own errors so the later steps still run.
        logger.info(TAG, "Disconnecting VPN internals")
        processWatchJob?.cancel()
        processWatchJob = null
        trafficMonitorJob?.cancel()
        trafficMonitorJob = null
        stdoutJob?.cancel()
        stdoutJob = null

        if (killSwitchApplied) {
            runCatching { killSwitchManager.disable() }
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
                // Graceful destroy with a 5-second grace period, then a forced kill. If waiting
                // throws, for example on interrupt, it goes straight to the forced kill.
                process.destroy()
                if (!process.waitFor(5, TimeUnit.SECONDS)) {
                    process.destroyForcibly()
                }
            } catch (e: Exception) {
                runCatching { process.destroyForcibly() }
            }
        }

        engineProcess = null
        runCatching { Files.deleteIfExists(xrayConfigPath) }
        runCatching { Files.deleteIfExists(singboxConfigPath) }
        activeConfigPath = null
        activeLogPath = null
        processOutputLogPath = null
        connectedAtMs = 0
        resetTrafficState()
    }

    // ─── Traffic monitor ─────────────────────────────────────────────────────

    private fun startTrafficMonitor() {
        trafficMonitorJob?.cancel()
        // The first loop retries once per second until a sample arrives, to seed the baseline; if
        // the status leaves Connected first, the job ends. After that it publishes every second. A
        // null sample skips a tick, so the next delta covers about two seconds and is divided by
        // the real elapsed time.
        trafficMonitorJob = CoroutineScope(Dispatchers.IO).launch {
            var firstSample: TrafficSample? = null
            while (isActive && _status.value == VpnStatus.Connected && firstSample == null) {
                firstSample = trafficSampler.sample()
                if (firstSample == null) {
                    delay(1000)
                }
            }
            val initialSample = firstSample ?: return@launch
            synchronized(trafficLock) { trafficPrevious = initialSample }

            while (isActive && _status.value == VpnStatus.Connected) {
                delay(1000)
                val current = trafficSampler.sample() ?: continue
                synchronized(trafficLock) {
                    // resetTrafficState may have nulled trafficPrevious meanwhile. In that case
                    // the seed sample from this run serves as the baseline.
                    publishTrafficSnapshot(
                        previous = trafficPrevious ?: initialSample,
                        current = current,
                    )
                }
            }
        }
    }

    /**
     * Callers must hold trafficLock. Example: previous rx 10,000 at 1,000 ms and current rx 16,000
     * at 2,500 ms give a delta of 6,000 over 1,500 ms, so rxBytesPerSec = 6,000*1000/1,500 =
     * 4,000. Elapsed time is clamped to at least 1 ms, so equal timestamps do not divide by zero.
     */
    private fun publishTrafficSnapshot(previous: TrafficSample, current: TrafficSample) {
        val elapsedMs = (current.timestampMs - previous.timestampMs).coerceAtLeast(1L)
        val rxDelta = positiveTrafficDelta(previous.rxBytes, current.rxBytes)
        val txDelta = positiveTrafficDelta(previous.txBytes, current.txBytes)
        val rxPerSec = (rxDelta * 1000.0 / elapsedMs).roundToLong()
        val txPerSec = (txDelta * 1000.0 / elapsedMs).roundToLong()
        trafficSessionRxTotal += rxDelta
        trafficSessionTxTotal += txDelta

        // rxBytes and txBytes are the sampler's raw counters. The session fields add up only the
        // non-negative deltas since the last reset.
        val updated = VpnTraffic(
            rxBytes = current.rxBytes,
            txBytes = current.txBytes,
            rxBytesPerSec = rxPerSec,
            txBytesPerSec = txPerSec,
            sessionRxBytes = trafficSessionRxTotal,
            sessionTxBytes = trafficSessionTxTotal,
        )
        trafficPrevious = current
        _traffic.value = updated
        VpnRuntimeState.setTraffic(updated)
    }

    /**
     * Clears the baseline and totals under the lock and publishes an empty snapshot. The next
     * sample after a reset only seeds the baseline.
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

    // Counter resets (e.g. adapter restart) are treated as zero traffic
    private fun positiveTrafficDelta(previousValue: Long, currentValue: Long): Long {
        // Example: a previous value of 5,000 and a current value of 200 give 0, not -4,800.
        return (currentValue - previousValue).coerceAtLeast(0L)
    }

    // ─── Stdout logger ───────────────────────────────────────────────────────

    private fun startStdoutLogger() {
        // Copies the engine's stdout line by line into processOutputLogPath, appending and
        // flushing each line so failure messages can read a current tail. Reading blocks until the
        // stream yields a line or closes, so cancellation is noticed only between lines. Errors,
        // such as the stream closing when the process is killed, are swallowed.
        val process = engineProcess ?: return
        val logPath = processOutputLogPath ?: return
        stdoutJob = CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                Files.newBufferedWriter(
                    logPath,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND,
                ).use { writer ->
                    process.inputStream.bufferedReader().useLines { lines ->
                        lines.forEach { line ->
                            if (!isActive) return@launch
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
     * Bound to the process present at start. It exits once a disconnect is requested or
     * engineProcess is no longer that same object. Example intervals: 10 s after connecting it
     * waits 5 s; at 40 s it waits 15 s.
     */
    private fun startProcessWatchdog() {
        processWatchJob?.cancel()
        val process = engineProcess ?: return
        processWatchJob = CoroutineScope(Dispatchers.IO).launch {
            while (isActive) {
                // Check more often right after connecting, then settle to a steady interval
                val connectedForMs = System.currentTimeMillis() - connectedAtMs
                val interval = if (connectedForMs < TUNNEL_HEALTH_WARMUP_WINDOW_MS) {
                    TUNNEL_HEALTH_WARMUP_INTERVAL_MS
                } else {
                    TUNNEL_HEALTH_STEADY_INTERVAL_MS
                }
                delay(interval)
                if (cancelRequested || engineProcess !== process) return@launch

                val singboxMode = activeConfigPath == singboxConfigPath
                // A dead engine becomes an Error status with a message built from the log of the
                // active mode.
                if (!process.isAlive) {
                    val message = composeEngineFailureMessage(
                        prefix = "VPN-движок неожиданно завершился",
                        logPath = if (singboxMode) singboxLogPath else xrayLogPath,
                    )
                    logger.warn(TAG, "VPN engine process exited unexpectedly")
                    // disconnectInternal cancels processWatchJob, which is this coroutine. The
                    // following lines do not suspend, so the error and status are still set before
                    // the return.
                    disconnectInternal()
                    lastError = message
                    setStatus(VpnStatus.Error)
                    return@launch
                }

                // The cheap log freshness check runs first, and the active probe runs only if it
                // fails. A failed health check only logs a warning; nothing is torn down and
                // polling continues.
                if (singboxMode &&
                    !hasRecentSuccessfulTunnelActivity(activeLogPath) &&
                    !runCatching { connectivityVerifier.verifyDirect() }.getOrDefault(false)
                ) {
                    logger.warn(TAG, "Tunnel health check did not pass")
                }
            }
        }
    }

    // ─── Path / port helpers ─────────────────────────────────────────────────

    private fun resolveXrayPath(): Path? {
        // Bundled locations win; the app-directory copy is used only if it exists.
        val bundled = bundledBinaryPath("xray.exe")
        if (bundled != null) return bundled
        return appDataXrayPath.takeIf { Files.exists(it) }
    }

    private fun resolveSingboxPath(): Path? {
        val bundled = bundledBinaryPath("sing-box.exe")
        if (bundled != null) return bundled
        return appDataSingboxPath.takeIf { Files.exists(it) }
    }

    /**
     * Candidates in order: next to the current process's executable, installer/bundled under the
     * working directory, then installer/bundled under its parent. The first that exists is
     * returned. Any exception, such as a malformed path, yields null, so resolution falls back to
     * the app directory.
     */
    private fun bundledBinaryPath(name: String): Path? {
        return try {
            val cwd = Paths.get(System.getProperty("user.dir")).toAbsolutePath()
            // Рядом с исполняемым файлом текущего процесса
            val exeParent = ProcessHandle.current().info().command()
                .orElse(null)
                ?.let { Paths.get(it).parent?.resolve(name) }
            // installer/bundled в родительском каталоге рабочей директории
            val devFallback = cwd.parent?.resolve("installer")?.resolve("bundled")?.resolve(name)
            listOfNotNull(exeParent, cwd.resolve("installer").resolve("bundled").resolve(name), devFallback)
                .firstOrNull { Files.exists(it) }
        } catch (e: Exception) {
            null
        }
    }

    private fun findFreePort(): Int = ServerSocket(0).use { it.localPort }

    /**
     * Polls every 120 ms by opening a TCP connection to 127.0.0.1. The first accepted connection
     * returns true and is closed by use. Refused connections are retried until the deadline.
     */
    private fun waitForLocalPort(port: Int, timeoutMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            try {
                Socket("127.0.0.1", port).use { return true }
            } catch (e: Exception) {
                Thread.sleep(120)
            }
        }
        return false
    }

    /**
     * True only if the process stays alive for the whole window, checked every 120 ms. False when
     * no engine is stored.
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
     * Counts consecutive successful direct probes; a verifier exception counts as a failure. After
     * a failed probe, a recent successful-outbound signal in the sing-box log passes on its own;
     * otherwise the count resets. Example with required=2: success, success returns true after one
     * 500 ms pause; success, fail, success, success also returns true. A dead engine ends the wait
     * with false.
     */
    private fun waitForDirectConnectivity(
        timeoutMs: Long,
        requiredConsecutiveSuccesses: Int = 1,
    ): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        var consecutiveSuccesses = 0
        while (System.currentTimeMillis() < deadline) {
            if (engineProcess?.isAlive != true) return false
            val directHealthy = runCatching { connectivityVerifier.verifyDirect() }.getOrDefault(false)
            if (directHealthy) {
                consecutiveSuccesses++
                if (consecutiveSuccesses >= requiredConsecutiveSuccesses) return true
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
     * Returns false as soon as the engine dies. Unlike the direct check, an exception thrown by
     * verifyViaProxy is not caught here and propagates out of the Xray step.
     */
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
     * Prefers the engine's own log tail. The stdout copy is read only when it is a different file
     * and is used only when the engine log gave nothing. The result reads "reason. prefix. Детали:
     * path", and path names the log that supplied the tail.
     */
    private fun composeEngineFailureMessage(prefix: String, logPath: Path): String {
        val preferredLogPath = logPath
        val processLogPath = processOutputLogPath
        val configLogTail = readRecentLogTail(preferredLogPath)
        val processLogTail = if (processLogPath != null && processLogPath != preferredLogPath) {
            readRecentLogTail(processLogPath)
        } else {
            null
        }

        val rawTail = configLogTail ?: processLogTail
        val readableReason = EngineErrorMapper.humanize(rawTail)
        val detailsPath = when {
            !configLogTail.isNullOrBlank() -> preferredLogPath
            !processLogTail.isNullOrBlank() -> processLogPath ?: preferredLogPath
            else -> preferredLogPath
        }

        return "$readableReason. $prefix. Детали: $detailsPath"
    }

    /**
     * A plain text match, not a JSON parse. For example "type" : "TUN" matches because case is
     * ignored and whitespace is allowed around the colon. Any object anywhere in the config with
     * that type counts.
     */
    private fun configRequiresTun(remoteConfig: String): Boolean {
        return Regex("\"type\"\\s*:\\s*\"tun\"", RegexOption.IGNORE_CASE).containsMatchIn(remoteConfig)
    }

    /**
     * Creates parent directories and truncates each file to empty. Failures are only logged, so a
     * locked log file does not stop startup.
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
                logger.warn(TAG, "Failed to reset runtime log file $path: ${error.message}")
            }
        }
    }

    /**
     * Streams the file while keeping a sliding window of the last maxLines lines, so memory stays
     * bounded. Example: with maxLines=3 and lines a, b, c, d, reading d drops a and the result is
     * "b\nc\nd". Returns null if the file is missing, unreadable or blank.
     */
    private fun readRecentLogTail(path: Path, maxLines: Int = 12): String? {
        return runCatching {
            if (!Files.exists(path)) return@runCatching null
            val lines = ArrayDeque<String>(maxLines)
            Files.newBufferedReader(path).useLines { sequence ->
                sequence.forEach { line ->
                    if (lines.size == maxLines) lines.removeFirst()
                    lines.addLast(line)
                }
            }
            lines.joinToString(separator = "\n").takeIf { it.isNotBlank() }
        }.getOrNull()
    }

    /**
     * Two gates: the log must have been modified within the last 20 s, then its last 24 lines must
     * satisfy TunnelHealthSignals.hasSuccessfulOutbound. Example: a log last written 25 s ago
     * returns false without being read. A null path or any I/O error also gives false.
     */
    private fun hasRecentSuccessfulTunnelActivity(path: Path?): Boolean {
        if (path == null) return false
        return runCatching {
            if (!Files.exists(path)) return@runCatching false

            val lastModified = Files.getLastModifiedTime(path).toMillis()
            val ageMs = System.currentTimeMillis() - lastModified
            if (ageMs > TUNNEL_ACTIVITY_FRESHNESS_MS) {
                return@runCatching false
            }

            TunnelHealthSignals.hasSuccessfulOutbound(
                readRecentLogTail(path, maxLines = TUNNEL_ACTIVITY_LOG_MAX_LINES),
            )
        }.getOrDefault(false)
    }

    // ─── Session state ───────────────────────────────────────────────────────

    private fun isAttemptActive(attemptId: Long): Boolean {
        return activeAttemptId == attemptId && !cancelRequested
    }

    private fun ensureAttemptActive(attemptId: Long) {
        if (!isAttemptActive(attemptId)) {
            throw ConnectCancelledException()
        }
    }

    /**
     * Undoes only the system proxy, for the cancel branch in connectWithXray. The engine is
     * stopped afterwards by connect()'s cancellation handler. proxyApplied is cleared even if
     * restore fails, so teardown does not try again.
     */
    private fun restoreProxyAfterCancelledConnect() {
        runCatching { proxyController.restore() }
            .onSuccess {
                logger.info(TAG, "Windows system proxy restored after cancelled connect")
            }
            .onFailure { error ->
                logger.warn(TAG, "Failed to restore Windows system proxy after cancelled connect: ${error.message}")
            }
        proxyApplied = false
    }

    private fun logFeatureSettings(prefix: String, settings: VpnFeatureSettings) {
        logger.info(
            TAG,
            "$prefix; " +
                "killSwitch=${settings.killSwitchEnabled}; " +
                "splitTunnel=${settings.splitTunnelEnabled}; " +
                "directApps=${settings.directProcessPaths.size}",
        )
    }

    /**
     * Checks only the kill switch, with the same elevation check connectWithSingbox applies before
     * launch. A reconnect that would be refused is therefore never started, and the running tunnel
     * stays up.
     */
    private fun validateFeatureSettingsForReconnect(settings: VpnFeatureSettings): Result<Unit> {
        if (settings.killSwitchEnabled && !privilegeChecker.isElevated()) {
            return Result.failure(
                Exception(
                    "Для Kill Switch нужны права администратора Windows. " +
                        "Запустите Dracon VPN от имени администратора.",
                ),
            )
        }
        return Result.success(Unit)
    }
}
