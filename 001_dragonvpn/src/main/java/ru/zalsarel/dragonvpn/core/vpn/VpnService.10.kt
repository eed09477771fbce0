package ru.zalsarel.dragonvpn.core.vpn

import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.roundToLong
import ru.zalsarel.dragonvpn.core.logging.AppLogger

class VpnService(
    private val logger: AppLogger = AppLogger(),
    private val killSwitchManager: KillSwitchManager = KillSwitchManager(logger),
    private val connectivityVerifier: ConnectivityVerifier = ConnectivityVerifier(logger),
    ) {
    /**
     * The sampler gets a pid only while the engine is alive, and null otherwise.
     */
    private val trafficSampler: TrafficSampler = TrafficSampler(logger) {
        engineProcess?.takeIf { it.isAlive }?.pid()
    }
    private val _status = MutableStateFlow<VpnStatus>(VpnStatus.Disconnected)
    private val _traffic = MutableStateFlow(VpnTraffic())
    private val trafficLock = Any()

    private var engineProcess: Process? = null
    private var stdoutJob: Job? = null
    private var processWatchJob: Job? = null
    private var trafficMonitorJob: Job? = null
    private var activeLogPath: Path? = null
    private var processOutputLogPath: Path? = null

    @Volatile private var killSwitchApplied: Boolean = false
    @Volatile private var trafficPrevious: TrafficSample? = null
    @Volatile private var trafficSessionRxTotal: Long = 0L
    @Volatile private var trafficSessionTxTotal: Long = 0L

    /**
     * SupervisorJob keeps one failing job from cancelling its sibling jobs.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    companion object

    private fun startTrafficMonitor() {
        trafficMonitorJob?.cancel()
        trafficMonitorJob = serviceScope.launch {
            var initialSample: TrafficSample? = null
            // A null sample is retried every second until one arrives, or until the status leaves
            // the connected state.
            while (isActive && isConnectedState(_status.value) && initialSample == null) {
                initialSample = trafficSampler.sample()
                if (initialSample == null) {
                    delay(1_000)
                }
            }

            // If the connection ends before any sample arrives, the monitor stops without
            // publishing.
            val sampleStart = initialSample ?: return@launch
            synchronized(trafficLock) {
                trafficPrevious = sampleStart
            }

            while (isActive && isConnectedState(_status.value)) {
                delay(1_000)

                val sample = trafficSampler.sample() ?: continue
                synchronized(trafficLock) {
                    // resetTrafficState may clear trafficPrevious between ticks, so the first
                    // sample of this run serves as the baseline instead.
                    val previous = trafficPrevious ?: sampleStart
                    publishTrafficSnapshot(previous, sample)
                }
            }
        }
    }

    /**
     * Must be called under trafficLock; it reads and then advances the previous sample and the
     * session totals as one step.
     */
    private fun publishTrafficSnapshot(previous: TrafficSample, current: TrafficSample) {
        // Clamped to at least 1 ms so equal or backward timestamps never divide by zero.
        val deltaMs = (current.timestampMs - previous.timestampMs).coerceAtLeast(1L)
        val rxDelta = positiveTrafficDelta(previous.rxBytes, current.rxBytes)
        val txDelta = positiveTrafficDelta(previous.txBytes, current.txBytes)
        // Scaled to a per-second rate: 5000 bytes over 2000 ms gives 2500 B/s.
        val rxPerSecond = ((rxDelta.toDouble() * 1_000.0) / deltaMs.toDouble()).roundToLong()
        val txPerSecond = ((txDelta.toDouble() * 1_000.0) / deltaMs.toDouble()).roundToLong()
        val nextRxTotal = trafficSessionRxTotal + rxDelta
        val nextTxTotal = trafficSessionTxTotal + txDelta

        val snapshot = VpnTraffic(
            rxBytes = current.rxBytes,
            txBytes = current.txBytes,
            rxBytesPerSecond = rxPerSecond,
            txBytesPerSecond = txPerSecond,
            sessionRxBytes = nextRxTotal,
            sessionTxBytes = nextTxTotal,
        )
        trafficPrevious = current
        trafficSessionRxTotal = nextRxTotal
        trafficSessionTxTotal = nextTxTotal
        _traffic.value = snapshot
        VpnRuntimeState.setTraffic(snapshot)
    }

    private fun resetTrafficState() {
        synchronized(trafficLock) {
            trafficPrevious = null
            trafficSessionRxTotal = 0L
            trafficSessionTxTotal = 0L
        }
        _traffic.value = VpnTraffic()
        VpnRuntimeState.setTraffic(_traffic.value)
    }

    private fun positiveTrafficDelta(previousValue: Long, currentValue: Long): Long {
        // A counter that drops, such as after a reset, yields 0 rather than a negative delta, so
        // session totals never shrink.
        return (currentValue - previousValue).coerceAtLeast(0L)
    }

    private fun startStdoutLogger() {
        val process = engineProcess ?: return
        val sessionLogPath = processOutputLogPath ?: return
        stdoutJob = serviceScope.launch {
            streamStdout(process, sessionLogPath)
        }
    }

    private fun startProcessWatchdog() {
        processWatchJob?.cancel()
        val process = engineProcess ?: return
        processWatchJob = serviceScope.launch {
            watchProcess(process)
        }
    }

    private fun disableKillSwitchAfterUnexpectedEngineExit(): Boolean {
        // Returns true when there is nothing to undo. On failure killSwitchApplied stays true, so
        // a later disable can still run.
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
        // A bundled binary takes precedence over the copy in app data.
        bundledBinaryPath("xray.exe")?.let { return it }
        val fallback = getAppDataXrayPath()
        return if (Files.exists(fallback)) fallback else null
    }

    private fun resolveSingboxPath(): Path? {
        bundledBinaryPath("sing-box.exe")?.let { return it }
        val fallback = getAppDataSingboxPath()
        return if (Files.exists(fallback)) fallback else null
    }

    // Candidate locations are checked in order; the first existing regular file wins.
    private fun bundledBinaryPath(name: String): Path? {
        return try {
            val cwd = Paths.get(System.getProperty("user.dir")).toAbsolutePath()
            val resourcesDir = System.getProperty("compose.application.resources.dir")
                ?.takeIf { it.isNotBlank() }
                ?.let { Paths.get(it) }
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
            // Any failure while resolving the candidate paths is treated as "not bundled".
            null
        }
    }

    /**
     * Port 0 lets the OS choose a free port. The socket is closed before the port is returned, so
     * another process could take it before the engine binds.
     */
    private fun findFreePort(): Int = ServerSocket(0).use { it.localPort }

    private fun waitForLocalPort(port: Int, timeoutMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            try {
                // A completed connect only shows that something is listening. The socket is closed
                // at once.
                Socket("127.0.0.1", port).use { return true }
            } catch (_: Exception) {
                Thread.sleep(120)
            }
        }
        return false
    }

    private fun waitForProcessStability(timeoutMs: Long): Boolean {
        val process = engineProcess ?: return false
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (!process.isAlive) return false
            Thread.sleep(120)
        }
        // The process must still be alive after the whole window, not just at its start.
        return process.isAlive
    }

    private fun waitForDirectConnectivity(timeoutMs: Long, requiredConsecutiveSuccesses: Int = 1): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        var consecutiveSuccesses = 0
        while (System.currentTimeMillis() < deadline) {
            // The wait ends early with false as soon as the engine process has exited.
            if (engineProcess?.isAlive != true) return false
            val directOk = runCatching { connectivityVerifier.verifyDirect() }.getOrDefault(false)
            if (directOk) {
                // Each success is spaced 500 ms from the next, and any failed probe below resets
                // the count to zero.
                if (++consecutiveSuccesses >= requiredConsecutiveSuccesses) return true
                Thread.sleep(500)
                continue
            }
            // Recent tunnel activity in the engine log is accepted as proof of connectivity even
            // when the probes fail.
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

    private fun composeEngineFailureMessage(prefix: String, logPath: Path): String {
        val engineLogTail = readRecentLogTail(logPath)
        val processLogPath = processOutputLogPath
        // The process output log is read only when it is a different file from logPath, so one log
        // is never shown twice.
        val processLogTail = processLogPath
            ?.takeIf { path -> path != logPath }
            ?.let(::readRecentLogTail)

        // The details path points to the log that had content, with the engine log preferred.
        val detailsPath = when {
            !engineLogTail.isNullOrBlank() -> logPath
            !processLogTail.isNullOrBlank() -> processLogPath ?: logPath
            else -> logPath
        }
        return EngineErrorMapper.humanize(engineLogTail ?: processLogTail) +
            ". $prefix. Детали: $detailsPath"
    }

}
