package ru.zalsarel.dragonvpn.core.vpn

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import ru.zalsarel.dragonvpn.core.logging.AppLogger

class VpnService(
    private val configProvider: VpnConfigProvider,
    private val proxyController: ProxyController,
    private val processStarter: ProcessStarter,
    private val killSwitchManager: KillSwitchManager,
    private val logger: AppLogger,
) {
    private val appDir: Path = IDEProjectPathResolver.getAppDataDirectory()
    private var engineProcess: Process? = null
    private var stdoutJob: Job? = null
    private var processWatchJob: Job? = null
    private var trafficMonitorJob: Job? = null
    private var reconnectJob: Job? = null
    private var lastError: String? = null
    private var socksPort: Int = 0
    private var httpPort: Int = 0
    private var activeConfigPath: Path? = null
    private var activeLogPath: Path? = null
    private var processOutputLogPath: Path? = null
    @Volatile
    private var activeAttemptId: Long = 0L
    @Volatile
    private var cancelRequested: Boolean = false
    @Volatile
    private var proxyApplied: Boolean = false
    @Volatile
    private var killSwitchApplied: Boolean = false
    @Volatile
    private var connectedAtMs: Long = 0L
    @Volatile
    private var reconnectAttempts: Int = 0

    /**
     * Thrown by the attempt checks to unwind a connect that was cancelled or replaced. Callers
     * must treat it as a cancellation, not as a failure.
     */
    private class ConnectCancelledException : RuntimeException()

    private suspend fun connectWithXray(attemptId: Long): Result<Unit> {
        val vlessLink = configProvider.getVlessLink()
        if (vlessLink.isNullOrBlank()) {
            logger.warn(TAG, "VLESS link was not returned by backend")
            return Result.failure(Exception("VLESS-конфигурация не получена. Проверьте активную подписку и выбранный сервер."))
        }

        /**
         * The backend call may take a while, so cancellation is checked again before any port,
         * file or process is set up.
         */
        ensureAttemptActive(attemptId)

        val parsedLink = try {
            VlessLinkParser.parse(vlessLink)
        } catch (e: Exception) {
            logger.error(TAG, "Failed to parse VLESS link", e)
            return Result.failure(Exception("Сервер вернул некорректную VLESS-конфигурацию."))
        }

        val xrayPath = resolveXrayPath()
        if (xrayPath == null || !Files.exists(xrayPath)) {
            logger.warn(TAG, "xray.exe was not found")
            return Result.failure(
                Exception(
                    "Не найден xray.exe. Автозагрузка runtime отключена из соображений безопасности. Используйте только заранее проверенный bundled runtime.",
                ),
            )
        }

        /**
         * Ports are chosen before the config is built because the config embeds them.
         */
        socksPort = findFreePort()
        httpPort = findFreePort()
        activeConfigPath = getXrayConfigPath()
        activeLogPath = getXrayLogPath()
        processOutputLogPath = getXrayProcessLogPath()
        prepareRuntimeLogFiles(getXrayLogPath(), getXrayProcessLogPath())

        val xrayConfig = XrayConfigBuilder.build(
            link = parsedLink,
            socksPort = socksPort,
            httpPort = httpPort,
        )
        /**
         * Truncation overwrites any config left over from an earlier attempt.
         */
        Files.writeString(
            getXrayConfigPath(),
            xrayConfig,
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING,
        )

        ensureAttemptActive(attemptId)

        val process = try {
            processStarter.start(
                command = listOf(
                    xrayPath.toString(),
                    "run",
                    "-config",
                    getXrayConfigPath().toString(),
                ),
                workingDirectory = appDir,
            )
        } catch (e: SecurityException) {
            logger.error(TAG, "Windows blocked xray.exe startup", e)
            return Result.failure(
                Exception("Windows запретил запуск xray.exe. Проверьте права и антивирус."),
            )
        } catch (e: IOException) {
            logger.error(TAG, "Failed to start xray.exe", e)
            return Result.failure(Exception("Не удалось запустить xray.exe: ${e.message}"))
        }

        engineProcess = process
        logger.info(TAG, "xray process started")
        startStdoutLogger()

        val httpListening = waitForLocalPort(httpPort, 5_000)
        ensureAttemptActive(attemptId)
        /**
         * Liveness is checked before the port result. An engine that exits early is then reported
         * as a crash, not as a timeout.
         */
        if (engineProcess?.isAlive != true) {
            val error = composeEngineFailureMessage(
                "Xray завершился сразу после запуска",
                getXrayLogPath(),
            )
            disconnectInternal()
            return Result.failure(Exception(error))
        }
        if (!httpListening) {
            val error = composeEngineFailureMessage(
                "Xray запущен, но локальный proxy не поднялся за 12 секунд",
                getXrayLogPath(),
            )
            disconnectInternal()
            return Result.failure(Exception(error))
        }

        ensureAttemptActive(attemptId)

        /**
         * The listener being up does not prove that the tunnel works. This waits for traffic to
         * actually pass through the local proxy.
         */
        val proxyConnectivityReady = waitForProxyConnectivity(httpPort, 6_000)
        if (!proxyConnectivityReady) {
            logger.warn(TAG, "Xray local proxy accepted connections but external connectivity did not pass")
            val error = composeEngineFailureMessage(
                "Xray local proxy became ready, but external traffic still does not pass through it",
                getXrayLogPath(),
            )
            disconnectInternal()
            return Result.failure(Exception(error))
        }

        ensureAttemptActive(attemptId)

        /**
         * This stays false until enable() returns. A cancel that arrives before then has no system
         * proxy to undo.
         */
        var proxyEnabled = false
        try {
            proxyController.enable(httpPort)
            proxyApplied = true
            proxyEnabled = true
            logger.info(TAG, "Windows system proxy enabled on port $httpPort")
            // This check sits inside the try so that a cancel after enable() still restores the
            // proxy.
            ensureAttemptActive(attemptId)
        } catch (e: ConnectCancelledException) {
            if (proxyEnabled) {
                restoreProxyAfterCancelledConnect()
            }
            // The exception is rethrown so the caller sees a cancellation instead of a Result.
            throw ConnectCancelledException()
        } catch (e: Exception) {
            logger.error(TAG, "Failed to enable Windows system proxy", e)
            disconnectInternal()
            return Result.failure(Exception("Не удалось включить системный proxy Windows: ${e.message}"))
        }

        logger.info(TAG, "Xray compatibility mode is active; local proxy is ready")
        logger.info(TAG, "Xray connected via ${parsedLink.safeSummary()}")
        markConnected(attemptId, verified = true)
        return Result.success(Unit)
    }

    private fun markConnected(attemptId: Long, verified: Boolean = true) {
        // A stale or cancelled attempt must never overwrite the status of a newer attempt.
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

    private fun disconnectInternal() {
        logger.info(TAG, "Disconnecting VPN internals")
        // Background jobs are cancelled first, so none of them reacts to the engine being killed
        // below.
        processWatchJob?.cancel()
        processWatchJob = null
        trafficMonitorJob?.cancel()
        trafficMonitorJob = null
        stdoutJob?.cancel()
        stdoutJob = null

        if (killSwitchApplied) {
            runCatching { killSwitchManager.disable().getOrThrow() }
                .onSuccess {
                    // This flag is cleared only on success, so a later disconnect tries the kill
                    // switch again.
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
            // Unlike the kill switch flag, this is cleared even when restore fails.
            proxyApplied = false
        }

        engineProcess?.let { process ->
            try {
                // The engine first gets a graceful stop. If it has not exited after 5 seconds, it
                // is killed forcibly.
                process.destroy()
                if (!process.waitFor(5, TimeUnit.SECONDS)) {
                    process.destroyForcibly()
                }
            } catch (_: Exception) {
                runCatching { process.destroyForcibly() }
            }
        }
        engineProcess = null
        // Both engine configs are deleted on every disconnect, whichever engine was used. Failures
        // are ignored.
        runCatching { Files.deleteIfExists(getXrayConfigPath()) }
        runCatching { Files.deleteIfExists(getSingboxConfigPath()) }
        activeConfigPath = null
        activeLogPath = null
        processOutputLogPath = null
        connectedAtMs = 0L
        resetTrafficState()
    }

    companion object {
        private const val TAG = "VpnService"
    }
}
